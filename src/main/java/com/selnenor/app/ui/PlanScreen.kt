/*
 * Plan tab. PlanScreen keeps loading, error, plans, passwords and toast as MutableState objects
 * and passes them to item classes that each draw one LazyColumn entry. load fills that state from
 * Api.plans and Api.passwords, and ErrorItem receives the same state objects. The card composables
 * below share PlanCardBox for their frame. Copy and calendar actions report through a string
 * callback that PlanScreen shows with DFToastHost, where an empty string means no toast.
 */
package com.selnenor.app.ui

import android.content.Intent
import android.provider.CalendarContract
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.Api
import com.selnenor.app.data.GameMap
import com.selnenor.app.data.PasswordEntry
import com.selnenor.app.data.PlansResponse

/** 卡战备页：同步时间、密码门、提醒/预算/收藏入口、各地图的卡战备方案。 */
@Composable
fun PlanScreen() {
    val c = dfc
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val plans = remember { mutableStateOf<PlansResponse?>(null) }
    val pwds = remember { mutableStateOf<List<PasswordEntry>>(emptyList()) }
    // An empty string, not null, means no toast here, unlike the forum screens.
    val toast = remember { mutableStateOf("") }
    // Runs once per entry into composition, without forcing.
    LaunchedEffect(Unit) { load(loading, error, plans, pwds, false) }

    Box(Modifier.fillMaxSize().background(c.background)) {
        LazyColumn(
            contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Loading wins over error, so at most one of the two cards appears. Plans from an
            // earlier success stay listed below either of them.
            when {
                loading.value -> item { with(LoadingItem(c)) { Content() } }
                error.value != null -> item { with(ErrorItem(c, scope, error, loading, plans, pwds)) { Content() } }
            }
            // Shown whenever plans exist, including while a reload is running.
            plans.value?.let { resp -> item { with(SyncedAtItem(resp, c)) { Content() } } }
            if (pwds.value.isNotEmpty()) item { with(PasswordItem(c, pwds, toast)) { Content() } }
            item { with(ReminderItem(c, toast)) { Content() } }
            item { with(BudgetPlannerEntryItem(c)) { Content() } }
            item { with(FavoritesItem(c)) { Content() } }
            val maps = plans.value?.maps.orEmpty()
            // PlanMapItem is invoked with this LazyItemScope and the row index.
            items(maps.size) { i -> PlanMapItem(maps, c, toast)(this, i) }
        }
        // Drawn after the LazyColumn, so the toast appears on top of it.
        if (toast.value.isNotEmpty()) DFToastHost(toast.value) { toast.value = "" }
    }
}

/** 拉取卡战备方案与密码门口令；force 时先回到加载态。 */
internal suspend fun load(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    plans: MutableState<PlansResponse?>,
    pwds: MutableState<List<PasswordEntry>>,
    force: Boolean,
) {
    // The spinner shows only on the first load or when forced. A non-forced reload with plans
    // already present keeps the content as it is.
    if (force || plans.value == null) loading.value = true
    error.value = null
    try {
        // Plans are written before passwords are requested. If passwords then fail, the new plans
        // stay, pwds keeps its old list and error is set.
        plans.value = Api.plans()
        pwds.value = Api.passwords()
    } catch (e: Exception) {
        error.value = e.message ?: "加载失败"
    }
    // Cleared after both success and failure.
    loading.value = false
}

@Composable
private fun PlanCardBox(c: DFColors, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Only cards with an onClick become clickable. clickable sits before padding, so the padded
    // area also reacts and the ripple is clipped to the rounded shape.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.card)
            .border(1.dp, c.border.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
internal fun LoadingCard(colors: DFColors) {
    PlanCardBox(colors) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), color = colors.olive, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text("正在加载卡战备数据…", color = colors.textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun ErrorCard(message: String, colors: DFColors, onRetry: () -> Unit) {
    PlanCardBox(colors) {
        Text("加载失败", color = colors.red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(message, color = colors.textSecondary, fontSize = 12.sp)
        Text("重试", color = colors.amber, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onRetry).padding(vertical = 4.dp))
    }
}

/** 今日密码门：点一行复制口令。 */
@Composable
internal fun PasswordDoorCard(list: List<PasswordEntry>, colors: DFColors, onToast: (String) -> Unit) {
    // The clipboard is read from composition and captured by each row's click.
    val clipboard = LocalClipboardManager.current
    PlanCardBox(colors) {
        Text("今日密码门", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        list.forEach { p ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    // Copies only the code; the toast names both the map and the code.
                    clipboard.setText(AnnotatedString(p.code))
                    onToast("已复制${p.map}密码 ${p.code}")
                }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(p.map, color = colors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(p.code, color = colors.amber, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 每日提醒：交给系统日历新建一条每天重复的提醒。 */
@Composable
internal fun ReminderEntry(colors: DFColors, onResult: (String) -> Unit) {
    val ctx = LocalContext.current
    // runCatching turns a failed startActivity, such as no app handling the insert intent, into
    // the failure message. Success only means the calendar screen opened, not that the event was
    // saved.
    PlanCardBox(colors, onClick = {
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, "卡战备：查看今日密码门")
            .putExtra(CalendarContract.Events.RRULE, "FREQ=DAILY")
        val ok = runCatching { ctx.startActivity(intent) }.isSuccess
        onResult(if (ok) "已打开日历，保存即可每日提醒" else "没有可用的日历应用")
    }) {
        Text("每日提醒", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("在日历里加一条每天查看密码门的提醒", color = colors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
internal fun BudgetPlannerEntry(colors: DFColors, onClick: () -> Unit) {
    PlanCardBox(colors, onClick = onClick) {
        Text("按预算出方案 ›", color = colors.amber, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("输入预算，推荐改枪方案并配好头甲挂", color = colors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
internal fun FavoritesEntry(colors: DFColors, onClick: () -> Unit) {
    PlanCardBox(colors, onClick = onClick) {
        Text("我的收藏 ›", color = colors.amber, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("收藏的配装方案，可复制或分享海报", color = colors.textSecondary, fontSize = 12.sp)
    }
}

/** 一张地图：难度、入场战备值与各卡战备方案；点方案复制物品清单。 */
@Composable
internal fun MapCard(map: GameMap, colors: DFColors, onToast: (String) -> Unit) {
    val clipboard = LocalClipboardManager.current
    PlanCardBox(colors) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(map.name, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(map.difficulty, color = colors.amber, fontSize = 12.sp)
        }
        Text("入场战备 ${map.entryCombatValue}", color = colors.textSecondary, fontSize = 12.sp)
        // Each plan row copies its item names joined by "、". For example, items A and B copy as
        // "A、B".
        map.plans.forEach { p ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.background.copy(alpha = 0.6f))
                    .clickable {
                        clipboard.setText(AnnotatedString(p.items.joinToString("、") { it.name }))
                        onToast("已复制「${p.name}」物品清单")
                    }.padding(10.dp),
            ) {
                Text("${p.name} · 战备 ${p.combatValue} · 花费 ${p.cost} · 省 ${p.saved}", color = colors.textPrimary, fontSize = 13.sp)
                p.items.forEach { Text("${it.type} ${it.name} ${it.price}", color = colors.textSecondary, fontSize = 11.sp) }
            }
        }
    }
}
