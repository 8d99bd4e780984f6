/*
 * Renders one favorites entry card in a lazy list; tapping it sets AppNav.showFavorites to true.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** [PlanScreen] 收藏入口项（单卡片跳转，与预算入口同款）。 */
internal class FavoritesItem(private val colors: DFColors) {
    @Composable
    fun LazyItemScope.Content() {
        FavoritesEntry(colors) { AppNav.showFavorites = true }
    }
}
