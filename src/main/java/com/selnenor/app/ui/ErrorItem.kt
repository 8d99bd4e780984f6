/*
 * Renders the current error message as a card; its retry callback launches load on the supplied
 * scope, passing the shared loading, error, plans and pwds states with true.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnenor.app.data.PasswordEntry
import com.selnenor.app.data.PlansResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [PlanScreen] 错误信息项；仅在 error 非空时显示，点击重试会重新加载。
 */
internal class ErrorItem(
    private val colors: DFColors,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val plans: MutableState<PlansResponse?>,
    private val pwds: MutableState<List<PasswordEntry>>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Compose this only while error.value is non-null, because the !! throws otherwise.
        val s = error.value!!
        ErrorCard(s, colors) {
            scope.launch {
                load(loading, error, plans, pwds, true)
            }
        }
    }
}
