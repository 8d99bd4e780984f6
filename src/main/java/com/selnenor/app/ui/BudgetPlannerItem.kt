package com.selnenor.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnenor.app.data.BuildPlanStore
import com.selnenor.app.data.GearSnapshot
import com.selnenor.app.data.GearStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top bar whose refresh action reloads build plans and gear, keeping the old data when a refresh comes back empty.
@Composable
internal fun LazyItemScope.BudgetPlannerTopBarItem(colors: DFColors, onBack: () -> Unit, scope: CoroutineScope, context: Context, refreshingState: MutableState<Boolean>, snapshotState: MutableState<BuildPlanStore.Snapshot>, gearSnapState: MutableState<GearSnapshot?>, toastState: MutableState<String?>) {
    TopBar(colors, onBack, refreshingState.value, {
        scope.launch {
            refreshingState.value = true
            val snapshot = BuildPlanStore.refresh(context)
            // A null or empty result keeps the current plans, so a failed refresh does not blank
            // the list.
            if (snapshot != null && snapshot.plans.isNotEmpty()) {
                snapshotState.value = snapshot
            }
            val gearSnap = GearStore.refresh(context)
            // Gear follows the same rule, independent of the plan result.
            if (gearSnap != null && gearSnap.items.isNotEmpty()) {
                gearSnapState.value = gearSnap
            }
            refreshingState.value = false
            // Shows the timestamp of the snapshot now held, which is the previous one when the
            // refresh was discarded.
            toastState.value = "已更新到 " + snapshotState.value.updated
        }
    })
}
