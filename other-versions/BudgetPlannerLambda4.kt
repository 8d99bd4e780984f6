/*
 * Builds the budget planner's lazy-list items from a list of plans. It adds one item for the top
 * bar and at most one more item: a card with dungeon advice and per-character notes. The top bar
 * gets the shared refresh, snapshot, gear and toast states and writes to them itself. This
 * function only reads each plan's dungeonNotes and characters, and passes note texts through
 * withBudgetPlanSeedTier before showing them.
 */
package com.selnenor.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.BuildPlanStore
import com.selnenor.app.data.GearSnapshot
import kotlinx.coroutines.CoroutineScope

// List content of the budget planner: the top bar with refresh, then the dungeon and character notes of the first plan that has any.
internal fun androidx.compose.foundation.lazy.LazyListScope.budgetPlannerContent(plans: List<BudgetPlanSeedBlessedSetTiers>, colors: DFColors, onBack: () -> Unit, scope: CoroutineScope, context: Context, refreshingState: MutableState<Boolean>, snapshotState: MutableState<BuildPlanStore.Snapshot>, gearSnapState: MutableState<GearSnapshot?>, toastState: MutableState<String?>, editState: MutableState<BudgetPlanSeedBlessedSetTiers?>, items: List<BudgetPlanSeedBlessedSetTiers>, clipboard: ClipboardManager, expandedState: MutableState<Pair<String, String>?>, text: String) {
    // The top-bar item is always added first, so it is present even when plans is empty or no plan
    // has notes.
    item {
        BudgetPlannerTopBarItem(colors, onBack, scope, context, refreshingState, snapshotState, gearSnapState, toastState)
    }
    // Plans are scanned in list order, and a plan with neither dungeon notes nor characters is
    // skipped. For example, with plans A (nothing), B (notes) and C (notes), only B produces a
    // card.
    for (plan in plans) {
        if (plan.dungeonNotes != null || plan.characters.isNotEmpty()) {
            item {
                SectionHeader("副本建议", colors)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = with(CardDefaults) { cardColors(containerColor = colors.bgSurface, contentColor = colors.inkSecondary) },
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // The advice block is shown only for a non-null dungeonNotes. A plan that
                        // has characters but no advice starts directly with the character list.
                        if (plan.dungeonNotes != null) {
                            Text("副本建议", style = TextStyle(color = colors.warnText, fontWeight = FontWeight.Bold, fontSize = 11.sp))
                            Spacer(modifier = Modifier.height(2.dp))
                            // Long advice is clipped to two lines and ends with an ellipsis.
                            Text(
                                withBudgetPlanSeedTier(plan.dungeonNotes), style = TextStyle(color = colors.inkPrimary, lineHeight = 15.sp, fontSize = 10.sp),
                                maxLines = 2, overflow = TextOverflow.Ellipsis
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        // With an empty characters list the card holds only the advice block,
                        // which the outer check guarantees is present in that case.
                        if (plan.characters.isNotEmpty()) {
                            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                for (note in plan.characters) {
                                    // Each character note gets its own rounded tile on the
                                    // alternate background, in the order of plan.characters.
                                    Column(modifier = Modifier.fillMaxWidth().background(colors.bgAlt, RoundedCornerShape(8.dp)).padding(10.dp)) {
                                        Text(note.character, style = TextStyle(color = colors.inkPrimary, fontWeight = FontWeight.Bold, fontSize = 11.sp))
                                        Spacer(modifier = Modifier.height(2.dp))
                                        Text(
                                            withBudgetPlanSeedTier(note.note), style = TextStyle(color = colors.inkSecondary, lineHeight = 15.sp, fontSize = 10.sp),
                                            maxLines = 2, overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This return ends the whole extension function after the first qualifying plan, so
            // later plans never add items.
            return
        }
    }
}
