/*
 * Blocks the post's author through Api.block and reports the result in toast; onBack runs only
 * after a successful call.
 */
package com.selnenor.app.ui

import androidx.compose.runtime.MutableState
import com.selnenor.app.data.Api
import com.selnenor.app.data.ForumPost
import kotlinx.coroutines.delay

internal suspend fun blockUser(
    t: String,
    onBack: () -> Unit,
    toast: MutableState<String?>,
    post: ForumPost,
) {
    runCatching { Api.block(post.userId, t) }
        .onSuccess {
            toast.value = "已拉黑 " + post.username
            // The 700 ms pause keeps the toast visible before leaving; delay can be called here
            // because onSuccess is inline.
            delay(700)
            onBack()
        }
        .onFailure { toast.value = it.message ?: "失败" }
}
