/*
 * Lets the player pick a budget, in units of ten thousand, and shows the recommended weapon build
 * plans for it. Each plan's card spends what is left of the budget on a head, armor and rig set.
 * The plan and gear snapshots start from the local cache and are replaced by a background refresh
 * on entry or by the refresh button, but only when that refresh returns non-empty data. Budget,
 * snapshots, expanded cards and the toast are screen-level state, so the cards themselves stay
 * stateless. Cards receive the budget in plain price units (budgetW × 10000), and all pricing math
 * uses those units.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.BuildPlan
import com.selnenor.app.data.BuildPlanStore
import com.selnenor.app.data.FavoritePlan
import com.selnenor.app.data.Favorites
import com.selnenor.app.data.GearItem
import com.selnenor.app.data.GearStore
import kotlinx.coroutines.launch

/**
 * 按预算出方案：按所选预算从方案库里挑出推荐的改装方案，并用剩余预算配上头、甲、挂；
 * 每个方案可一键复制方案码。
 */
@Composable
fun BudgetPlannerScreen(c: DFColors, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Only the preset chips change this value. It starts at 30, which is not one of the presets,
    // so no chip is highlighted until the user taps one.
    var budgetW by remember { mutableStateOf(30) }   // 预算，万
    var toast by remember { mutableStateOf<String?>(null) }
    // Kept here rather than inside each card, so expansion is keyed by plan code and is not lost
    // when a card scrolls out of the lazy list and is disposed.
    var expandedCodes by remember { mutableStateOf(emptySet<String>()) } // 展开配件清单的方案 code
    // The remember block runs only on first composition, so the cached snapshot is shown
    // immediately and is later swapped out only by assignment.
    var snapshot by remember { mutableStateOf(BuildPlanStore.local(ctx)) }
    var gearSnap by remember { mutableStateOf(GearStore.local(ctx)) }
    var refreshing by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition. Plans refresh
    // first and gear second, one after the other, and each keeps its cached snapshot if its result
    // is null or has no entries.
    LaunchedEffect(Unit) {
        // 进页时后台刷新一次；只有拿到非空结果才替换本地缓存。
        refreshing = true
        val snap = BuildPlanStore.refresh(ctx)
        if (snap != null && snap.plans.isNotEmpty()) snapshot = snap
        val gs = GearStore.refresh(ctx)
        if (gs != null && gs.items.isNotEmpty()) gearSnap = gs
        refreshing = false
    }
    // 按预算筛出推荐方案
    val plans = remember(snapshot, budgetW) { BuildPlanStore.recommend(snapshot.plans, budgetW * 10000) }
    val updated = snapshot.updated
    val presets = listOf(15, 25, 40, 60, 80)

    Box(Modifier.fillMaxSize().background(c.background)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                TopBar(c, onBack, refreshing) {
                    // Repeats the entry refresh on the composition's coroutine scope. The toast is
                    // decided by the plan result alone: a non-null result reports success even if
                    // it was empty and not applied, and the gear outcome is not reported.
                    scope.launch {
                        refreshing = true
                        val snap = BuildPlanStore.refresh(ctx)
                        if (snap != null && snap.plans.isNotEmpty()) snapshot = snap
                        val gs = GearStore.refresh(ctx)
                        if (gs != null && gs.items.isNotEmpty()) gearSnap = gs
                        refreshing = false
                        toast = if (snap != null) "已更新" else "更新失败，先用缓存"
                    }
                }
            }
            // 预算 + 常用档位
            item {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card)
                        .border(1.dp, c.border.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("预算", color = c.textSecondary, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Text("${budgetW}W", color = c.amber, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    }
                    // 常用档位快捷按钮
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (p in presets) {
                            // A chip counts as selected only when it exactly equals the current
                            // budget.
                            val sel = p == budgetW
                            Text(
                                "${p}W",
                                modifier = Modifier.clip(RoundedCornerShape(9.dp))
                                    .background(if (sel) c.amber.copy(alpha = 0.18f) else c.border.copy(alpha = 0.25f))
                                    .border(1.dp, if (sel) c.amber else c.border, RoundedCornerShape(9.dp))
                                    .clickable { budgetW = p }
                                    .padding(horizontal = 12.dp, vertical = 7.dp),
                                color = if (sel) c.amber else c.textSecondary,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
            // When nothing fits the budget, this card takes the place of the plan cards, and the
            // items call below emits nothing.
            if (plans.isEmpty()) {
                item {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.amber.copy(alpha = 0.06f))
                            .border(1.dp, c.amber.copy(alpha = 0.3f), RoundedCornerShape(14.dp)).padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "这个预算下没有能打的枪",
                            color = c.amber, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "把预算调高一点就能覆盖更多枪。",
                            color = c.textSecondary, fontSize = 12.sp,
                        )
                    }
                }
            }
            // Plan codes serve as lazy-list keys and must be unique, because Compose rejects
            // duplicate keys. The budget passed to each card is in plain price units, not W.
            items(plans, key = { it.code }) { p ->
                PlanCard(
                    plan = p,
                    c = c,
                    list = gearSnap.items,
                    budget = budgetW * 10000,
                    expanded = p.code in expandedCodes,
                    onToggleMods = {
                        expandedCodes = if (p.code in expandedCodes) expandedCodes - p.code else expandedCodes + p.code
                    },
                    onCopy = {
                        clipboard.setText(AnnotatedString("[方案#1[${p.code}]"))
                        toast = "已复制，游戏里粘贴下单"
                    },
                    starred = Favorites.contains(p.code),
                    onStar = {
                        val g = GearStore.pickLoadout(gearSnap.items, budgetW * 10000 - p.price)
                        val starredNow = Favorites.toggle(FavoritePlan(p.code, p.weapon, p.desc, p.price, g?.first?.name, g?.second?.name, g?.third?.name, System.currentTimeMillis()))
                        toast = if (starredNow) "已收藏 ★" else "已取消收藏"
                    },
                    onOpen = { openUrl(ctx, gunViewUrl(itemCodeOfPlan(p))) },
                )
            }
            item {
                // A blank update time shows as a dash. While a refresh is running, the in-progress
                // text replaces the whole line.
                val upd = updated.ifBlank { "—" }
                Text(
                    if (refreshing) "改装方案理想表更新中…"
                    else "改装方案理想表抓取更新于 $upd。数据来源：游戏内界面摄影 OCR，非启动拍摄。",
                    color = c.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }
        // Drawn over the list inside the Box. Dismissing it sets toast to null, and any later
        // message replaces the one showing.
        toast?.let { msg ->
            DFToastHost(msg) { toast = null }
        }
    }
}

/**
 * The refresh action is disabled while refreshing is true, so repeated taps cannot start
 * overlapping refresh coroutines.
 */
@Composable
internal fun TopBar(c: DFColors, onBack: () -> Unit, refreshing: Boolean, onRefresh: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹ 返回", color = c.amber, fontSize = 15.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(horizontal = 8.dp, vertical = 6.dp))
        Spacer(Modifier.weight(1f))
        Text("按预算出方案", color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        Text(
            if (refreshing) "更新中" else "刷新",
            color = if (refreshing) c.textSecondary else c.amber, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = !refreshing, onClick = onRefresh).padding(horizontal = 8.dp, vertical = 6.dp),
        )
    }
}

/**
 * Renders one plan, its matching gear loadout and its collapsible mod list. budget is in plain
 * price units, while plan.priceW is used only for the headline price and plan.price for all
 * arithmetic.
 */
@Composable
private fun PlanCard(
    plan: BuildPlan, c: DFColors,
    list: List<GearItem>, budget: Int,
    expanded: Boolean,
    onToggleMods: () -> Unit, onCopy: () -> Unit,
    starred: Boolean, onStar: () -> Unit, onOpen: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card)
            .border(1.dp, c.border.copy(alpha = 0.6f), RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 顶行：枪名 + 描述 | 参考价(琥珀) + 收藏星 + 打开
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(plan.weapon, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (plan.desc.isNotBlank()) Text(plan.desc, color = c.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${plan.priceW}W", color = c.amber, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                Text(
                    if (starred) "★" else "☆",
                    color = if (starred) c.amber else c.textSecondary, fontSize = 19.sp,
                    modifier = Modifier.clickable(onClick = onStar).padding(horizontal = 2.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text("⤴", color = c.textSecondary, fontSize = 18.sp, modifier = Modifier.clickable(onClick = onOpen).padding(horizontal = 2.dp))
            }
        }
        // 复制行：方案码 + 一键复制
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.code, color = c.textSecondary, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(
                "复制", color = c.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(c.amber.copy(alpha = 0.16f))
                    .border(1.dp, c.amber.copy(alpha = 0.45f), RoundedCornerShape(7.dp)).clickable(onClick = onCopy).padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
        // 配套：用买完枪剩下的预算挑头、甲、挂
        val restW = budget - plan.price
        // The result is null when no loadout fits. Otherwise first is the head, second is the
        // armor, and third is an optional rig that may be null.
        val gear = GearStore.pickLoadout(list, restW)
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border.copy(alpha = 0.25f)))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("配套头甲挂", color = c.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            if (gear != null) {
                // A missing rig adds 0. The total is plan price plus gear, so 220000 + 45000 +
                // 30000 gives 295000, shown as "29.5W" beside the budget converted back to W.
                val gearCost = gear.first.price + gear.second.price + (gear.third?.price ?: 0)
                Text("合计 ${wText(plan.price + gearCost)}", color = c.amber, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Text(" / 预算 ${budget / 10000}W", color = c.textSecondary, fontSize = 11.sp)
            } else {
                // Shown when pickLoadout returns null. restW is formatted through wText, so it
                // appears in K or W.
                Text("剩余 ${wText(restW)} 不够配头甲", color = c.textSecondary, fontSize = 11.sp)
            }
        }
        if (gear != null) {
            GearRow("头", gear.first, c)
            GearRow("甲", gear.second, c)
            // When the rig slot is empty, a dimmed placeholder row keeps the three-slot layout.
            if (gear.third != null) GearRow("挂", gear.third!!, c)
            else Row(verticalAlignment = Alignment.CenterVertically) {
                Text("挂", color = c.amber.copy(alpha = 0.5f), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(16.dp))
                Text("剩余预算不够配胸挂", color = c.textSecondary.copy(alpha = 0.8f), fontSize = 11.sp)
            }
        }
        // 配件清单——可折叠
        if (plan.hasMods) {
            Text(
                (if (expanded) "▾ " else "▸ ") + "配件清单 ${plan.mods.size} 项",
                color = c.textSecondary, fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onToggleMods),
            )
            if (expanded) {
                Column {
                    // forEachIndexed supplies the index so a divider goes between rows but not
                    // after the last one.
                    plan.mods.forEachIndexed { i, m ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 5.dp)) {
                            Text(m.slot, color = c.textSecondary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(76.dp))
                            Text(m.name, color = c.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            Text("${m.grade}级", color = c.textSecondary, fontSize = 10.sp)
                            Spacer(Modifier.width(8.dp))
                            // Uses the same rule as wText: 12300 becomes "1.2W", and 8500 becomes
                            // "8K" because integer division drops the remainder.
                            Text(if (m.price >= 10000) "%.1fW".format(m.price / 10000.0) else "${m.price / 1000}K", color = c.textSecondary, fontSize = 11.sp)
                        }
                        if (i != plan.mods.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(c.border.copy(alpha = 0.25f)))
                    }
                }
            }
        } else {
            Text("该方案暂无公开配件清单", color = c.textSecondary, fontSize = 11.sp)
        }
        // 页脚：热度——赞 / 用
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("赞 ${plan.likes}", color = c.textSecondary.copy(alpha = 0.8f), fontSize = 10.sp)
            // The usage count appears only when positive, and from 10000 up it is shown in 万 with
            // one decimal, so 15300 shows as "1.5万".
            if (plan.uses > 0) Text("用 ${if (plan.uses >= 10000) "%.1f万".format(plan.uses / 10000.0) else plan.uses}", color = c.textSecondary.copy(alpha = 0.8f), fontSize = 10.sp)
        }
    }
}

/**
 * 配套装备的一行：槽位 + 等级 + 名称 + 拾音加成（非 0 时）+ 买价。
 */
@Composable
private fun GearRow(slot: String, g: GearItem, c: DFColors) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(slot, color = c.amber, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(14.dp))
        Text("${g.lv}级", color = c.textSecondary, fontSize = 10.sp)
        Spacer(Modifier.width(6.dp))
        Text(g.name, color = c.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The pickup bonus is hidden when it is zero. Positive values get an explicit plus sign,
        // and negative ones already carry their own minus.
        if (g.snd != 0) {
            Text("拾音${if (g.snd > 0) "+" else ""}${g.snd}%", color = c.textSecondary.copy(alpha = 0.85f), fontSize = 9.sp)
            Spacer(Modifier.width(6.dp))
        }
        Text(wText(g.price), color = c.textSecondary, fontSize = 11.sp)
    }
}

/**
 * Formats plain price units for display. Values of 10000 and above become W with one decimal, so
 * 123456 gives "12.3W". Anything lower becomes whole thousands truncated toward zero, so 999 gives
 * "0K" and -25000 gives "-25K".
 */
private fun wText(yuan: Int): String =
    if (yuan >= 10000) "%.1fW".format(yuan / 10000.0) else "${yuan / 1000}K"

/** 方案对应的物品码：即方案的分享码。 */
internal fun itemCodeOfPlan(plan: BuildPlan): String = plan.code

/** 站内查看该改枪方案的网页。 */
internal fun gunViewUrl(code: String): String = com.selnenor.app.data.fullUrl("/gun/" + android.net.Uri.encode(code))
