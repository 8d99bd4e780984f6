/*
 * Sends a like request for the post, shows whether it ended up liked or unliked, then reloads the
 * detail state for postId.
 */
package com.selnenor.app.ui

import androidx.compose.runtime.MutableState
import com.selnenor.app.data.Api
import com.selnenor.app.data.ForumPost

internal suspend fun likePost(
    t: String,
    toast: MutableState<String?>,
    post: ForumPost,
    postId: Int,
    postState: MutableState<ForumPost?>,
    errorState: MutableState<String?>,
) {
    // The call always passes true, and the returned flag decides which toast appears.
    runCatching { Api.like(true, post.id, t) }
        .onSuccess { (liked, _) ->
            toast.value = if (liked) "已点赞" else "已取消点赞"
            reload(postId, postState, errorState)
        }
        .onFailure { toast.value = it.message ?: "失败" }
}
