/*
 * Two suspend helpers send feedback through Api.sendFeedback with the app's version name and
 * trimmed text. One writes results into Compose state and leaves the screen on success. The other
 * adds a token and a fixed "general" type and reports through callbacks.
 */
package com.selnenor.app.ui

import androidx.compose.runtime.MutableState
import com.selnenor.app.BuildConfig
import com.selnenor.app.data.Api
import kotlinx.coroutines.delay

internal suspend fun submitFeedback(
    feedbackType: String,
    onBack: () -> Unit,
    content: MutableState<String>,
    contact: MutableState<String>,
    toast: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        val msg = content.value.trim()
        val contactText = contact.value.trim()
        Api.sendFeedback(
            msg,
            contactText,
            BuildConfig.VERSION_NAME,
            feedbackType,
        )
        toast.value = "提交成功，感谢你的反馈！"
        // Let the success toast show briefly before leaving the screen
        delay(900)
        onBack()
    } catch (e: Exception) {
        // An exception without a message still shows the generic failure text.
        toast.value = e.message ?: "提交失败"
    }
    // Reached after both success and failure, so the sending flag is cleared either way.
    sending.value = false
}

/** 提交反馈（带登录 token）；成功回调 onDone，失败把错误文本交给 onError。 */
internal suspend fun sendFeedback(
    token: String,
    content: String,
    contact: String,
    onDone: () -> Unit,
    onError: (String) -> Unit,
) {
    // A failure with a null message passes an empty string to onError.
    runCatching { Api.sendFeedback(content.trim(), contact.trim(), BuildConfig.VERSION_NAME, "general", token) }
        .onSuccess { onDone() }
        .onFailure { onError(it.message.orEmpty()) }
}
