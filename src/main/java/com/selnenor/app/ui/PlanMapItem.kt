/*
 * Renders the GameMap at a given index of a lazy list as a MapCard, passing a callback that writes
 * toast messages into the shared toast state.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selnenor.app.data.GameMap

internal class PlanMapItem(
    private val items: List<GameMap>,
    private val colors: DFColors,
    private val toastState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise this access throws.
        val map = items[index]
        // Remembered so the callback keeps its identity across recompositions
        val onToast: (String) -> Unit = remember { { message -> toastState.value = message } }
        MapCard(map, colors, onToast)
    }
}
