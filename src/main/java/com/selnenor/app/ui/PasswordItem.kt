/*
 * Renders a PasswordDoorCard from the current pwds list and writes any message it reports into the
 * shared toast state.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnenor.app.data.PasswordEntry

/** [PlanScreen] 口令卡片项（结果经 Toast 反馈）。 */
internal class PasswordItem(
    private val colors: DFColors,
    private val pwds: MutableState<List<PasswordEntry>>,
    private val toast: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading pwds.value here makes this item recompose when the list changes.
        val list = pwds.value
        PasswordDoorCard(list, colors) { toast.value = it }
    }
}
