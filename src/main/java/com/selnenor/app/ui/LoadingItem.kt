/*
 * Renders a LoadingCard with the given colors as a placeholder item in a lazy list.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** [PlanScreen] 加载中占位项。 */
internal class LoadingItem(private val colors: DFColors) {
    @Composable
    fun LazyItemScope.Content() { LoadingCard(colors) }
}
