package com.selnenor.app.ui

import androidx.compose.runtime.MutableState
import com.selnenor.app.data.ForumPost
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the captured state in one object, so each call passes the same values to deletePost.
 */
internal class PostDetailDeleteClick(
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val post: ForumPost,
    private val toast: MutableState<String?>,
    private val postId: Int,
    private val postState: MutableState<ForumPost?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deletePost(onBack, scope, post, toast, postId, postState, errorState)
    }
}
