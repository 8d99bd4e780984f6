package com.selnenor.app.ui

import com.selnenor.app.data.ForumComment

// Maps a list index to the content type of the comment at that position.
class PostDetailItemContentType(private val contentType: (ForumComment) -> Any?, private val items: List<ForumComment>) : (Int) -> Any? {
    /**
     * Index must be within items; the returned content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
