/*
 * Renders a ReminderEntry card and writes each message it reports into the shared toast state,
 * replacing the previous text.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** [PlanScreen] 提醒入口项（结果经 Toast 反馈）。 */
internal class ReminderItem(
    private val colors: DFColors,
    private val toast: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        ReminderEntry(colors) { msg -> toast.value = msg }
    }
}
