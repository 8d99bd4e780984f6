/*
 * Renders one budget entry card in a lazy list; tapping it sets AppNav.showBudgetPlanner to true.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** [PlanScreen] 预算入口项（单卡片跳转）。 */
internal class BudgetPlannerEntryItem(private val colors: DFColors) {
    @Composable
    fun LazyItemScope.Content() {
        BudgetPlannerEntry(colors) { AppNav.showBudgetPlanner = true }
    }
}
