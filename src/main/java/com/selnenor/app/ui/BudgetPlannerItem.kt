/*
 * Provides two pieces of the budget planner list. The first is a top-bar item whose refresh runs
 * in the caller's coroutine scope and updates shared Compose states. The second is a card that
 * edits an integer budget with a slider and preset chips. Both work only through MutableState
 * objects handed in by the caller, so the surrounding screen owns the data and recomposes when
 * these composables write to it.
 */
package com.selnenor.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.BuildPlanStore
import com.selnenor.app.data.GearSnapshot
import com.selnenor.app.data.GearStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top bar whose refresh action reloads build plans and gear, keeping the old data when a refresh comes back empty.
@Composable
internal fun LazyItemScope.BudgetPlannerTopBarItem(colors: DFColors, onBack: () -> Unit, scope: CoroutineScope, context: Context, refreshingState: MutableState<Boolean>, snapshotState: MutableState<BuildPlanStore.Snapshot>, gearSnapState: MutableState<GearSnapshot?>, toastState: MutableState<String?>) {
    // The current refreshing flag is passed to TopBar for display, and the lambda is the refresh
    // action. Because launch returns at once, the click handler does not wait for the refresh to
    // finish.
    TopBar(colors, onBack, refreshingState.value, {
        scope.launch {
            // The flag is set before either store call, so the bar shows an in-progress refresh
            // for the whole sequence.
            refreshingState.value = true
            val snapshot = BuildPlanStore.refresh(context)
            // A null result, or a snapshot with no plans, is dropped and the previous snapshot
            // stays on screen.
            if (snapshot != null && snapshot.plans.isNotEmpty()) {
                snapshotState.value = snapshot
            }
            // Gear is refreshed only after plans, in the same coroutine, and follows the same rule
            // of keeping the old data when the result is empty.
            val gearSnap = GearStore.refresh(context)
            if (gearSnap != null && gearSnap.items.isNotEmpty()) {
                gearSnapState.value = gearSnap
            }
            // The flag is cleared only after both stores have been asked.
            refreshingState.value = false
            // The toast reads snapshotState after the possible update. When the plan refresh came
            // back empty, it reports the older snapshot's updated value.
            toastState.value = "已更新到 " + snapshotState.value.updated
        }
    })
}

/** 预算规划卡片：预算滑块加预设档位，颜色和预算状态由外部传入。 */
class BudgetPlannerItem(
    private val c: DFColors,
    private val budget: MutableState<Int>,
    private val presets: List<Int>,
) {
    /**
     * Content is a member extension on LazyItemScope, so it can be called only inside a lazy item
     * with a BudgetPlannerItem in scope.
     */
    @Composable
    fun LazyItemScope.Content() {
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(c.card)
                        .border(1.dp, c.border.copy(alpha=0.6f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("今天想花多少", color=c.textPrimary, fontSize=15.sp, fontWeight=FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // Shows the raw budget integer with a W suffix; for example, a budget of
                        // 40 shows as 40W.
                        Text("${budget.value}W", color=c.amber, fontSize=24.sp, fontWeight=FontWeight.Bold)
                    }
                    Slider(
                        value = budget.value.toFloat(),
                        onValueChange = { budget.value = it.toInt() },
                        valueRange = 5f..120f,
                        colors = SliderDefaults.colors(
                            thumbColor = c.amber,
                            activeTrackColor = c.amber,
                            inactiveTrackColor = c.border,
                        ),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
                        presets.forEach { w ->
                            val selected = budget.value == w
                            Text("${w}W",
                                color = if (selected) c.amber else c.textSecondary,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) c.amber.copy(alpha=0.18f) else c.border.copy(alpha=0.25f))
                                    .border(1.dp, if (selected) c.amber.copy(alpha=0.7f) else Color.Transparent, RoundedCornerShape(8.dp))
                                    .clickable { budget.value = w }
                                    .padding(horizontal=0.dp, vertical=7.dp)
                            )
                        }
                    }
                    // This is fixed hint text; nothing in this card computes the 85% figure.
                    Text("推荐价会落在预算的 85% 左右，剩下的钱留给子弹和护甲。",
                        color=c.textSecondary, fontSize=11.sp)
                }
    }
}
