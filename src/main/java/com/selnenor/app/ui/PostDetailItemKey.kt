package com.selnenor.app.ui

import com.selnenor.app.data.ForumComment

// Maps a list index to the stable key of the comment at that position.
class PostDetailItemKey(private val key: (ForumComment) -> Any, private val items: List<ForumComment>) : (Int) -> Any {
    /**
     * Index must be within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
