/*
 * Sends a direct message through DMApi while a sending flag is raised. On success it clears the
 * input, appends the returned message and gives haptic feedback. On failure it stores the error
 * text.
 */
package com.selnenor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selnenor.app.data.DMApi
import com.selnenor.app.data.DMMessage

/**
 * A null token makes token!! throw inside runCatching, so the onFailure branch handles it. Because
 * runCatching catches the throw, the final line still resets sending to false.
 */
internal suspend fun sendDirectMessage(sending: MutableState<Boolean>, userId: Int, content: String, token: String?, haptic: HapticFeedback, input: MutableState<String>, msgs: MutableState<List<DMMessage>>, error: MutableState<String>) { sending.value=true; runCatching{ DMApi.send(userId,token!!,content) }.onSuccess{ input.value=""; msgs.value=msgs.value+it; haptic.performHapticFeedback(HapticFeedbackType.LongPress) }.onFailure{ error.value=it.message?:"发送失败" }; sending.value=false }
