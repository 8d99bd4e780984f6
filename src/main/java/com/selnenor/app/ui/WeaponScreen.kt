/*
 * Shows a weapon browser built from WeaponStore data: a search field, a row of category chips and
 * a list of weapon rows, where tapping a row replaces the whole screen with a detail view.
 * WeaponScreen keeps the chip index, query text and selected weapon in remembered state, and
 * recomputes the visible list whenever chip or query changes. The detail view loads the gun codes
 * for the weapon's name, then shows an attributes card and one card per code. Each code row copies
 * its code to the clipboard and sets a toast message held in shared state, which the toast host
 * clears on dismissal.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import coil.compose.AsyncImage
import com.selnenor.app.R
import com.selnenor.app.data.GunCode
import com.selnenor.app.data.Weapon
import com.selnenor.app.data.WeaponStore

/** 搜索 + 类别 chip + 武器列表；点击行进入 [WeaponDetail]。 */
@Composable
fun WeaponScreen() {
    val c = dfc
    val ctx = LocalContext.current
    // Remembered without keys, so categories are read from the store once while this screen stays
    // in composition; later changes in the store are not picked up until it re-enters.
    val cats = remember { WeaponStore.categories(ctx) }
    // Index into cats, starting at the first category; getOrNull turns an out-of-range index, such
    // as 0 when cats is empty, into an empty list instead of a crash.
    var chip by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Weapon?>(null) }

    // Keyed on chip, query and cats, so the filtering below reruns only when one of them changes,
    // not on every recomposition.
    val weapons = remember(chip, query, cats) {
        var list = cats.getOrNull(chip)?.weapons.orEmpty()
        // A non-blank query overrides the chip and searches every category by case-insensitive
        // substring, e.g. "ak" matches "AK-12"; a query of only spaces counts as no query and the
        // chip's category is shown.
        if (query.isNotBlank()) {
            list = cats.flatMap { it.weapons }.filter { it.name.contains(query, true) }
        }
        list
    }

    // While a weapon is selected the early return shows only the detail view; chip and query stay
    // remembered here, so going back restores the same filtered list.
    if (selected != null) {
        // The delegated var cannot be smart-cast after the null check, hence the explicit
        // assertion.
        WeaponDetail(selected!!) { selected = null }
        return
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            placeholder = { Text("搜索武器…", color = c.textSecondary, fontSize = 14.sp) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a chip also clears the query, because a non-blank query would otherwise keep
            // hiding the chosen category behind search results.
            items(cats.size) { i ->
                val on = chip == i
                Text(
                    cats[i].name,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (on) c.olive.copy(alpha = 0.25f) else c.card)
                        .clickable { chip = i; query = "" }
                        .padding(horizontal = 11.dp, vertical = 6.dp),
                    color = if (on) c.olive else c.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        LazyColumn(
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 96.dp, top = 0.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Keying items by weapon id lets the list keep item identity when the filter changes
            // the order or contents.
            items(weapons.size, key = { weapons[it].id }) { i ->
                WeaponRow(weapons[i], c) { selected = weapons[i] }
            }
            // One placeholder covers both an empty category and a search with no matches.
            if (weapons.isEmpty()) {
                item {
                    Text(
                        "未找到武器",
                        modifier = Modifier.fillMaxWidth().padding(40.dp),
                        color = c.textSecondary, fontSize = 13.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Builds one clickable card: a thumbnail loaded asynchronously from w.pic and fitted inside a 62dp
 * box, the name, and a summary of damage, fire rate and magazine size in which missing values are
 * skipped. For example, damage 30, no fire rate and capacity 30 give "伤害 30 · 弹匣 30". If attrs
 * exists but all three values are null, the summary line is empty text.
 */
@Composable
internal fun WeaponRow(w: Weapon, c: DFColors, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = c.card),
    ) {
        Row(Modifier.padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(62.dp).clip(RoundedCornerShape(8.dp)).background(c.background.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = w.pic, contentDescription = w.name,
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(w.name, color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                val a = w.attrs
                if (a != null) {
                    val parts = listOfNotNull(
                        a.damage?.let { "伤害 $it" },
                        a.fireRate?.let { "射速 $it" },
                        a.capacity?.let { "弹匣 $it" },
                    )
                    Text(parts.joinToString(" · "), color = c.textSecondary, fontSize = 11.sp)
                }
            }
            Text("›", color = c.textSecondary, fontSize = 20.sp)
        }
    }
}

/** 武器属性面板 + 该枪的改枪码列表。 */
@Composable
private fun WeaponDetail(w: Weapon, onBack: () -> Unit) {
    val c = dfc
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    // Shared with every CodeRow: a copy writes the message here, and the toast host sets it back
    // to null when it dismisses.
    val toast = remember { mutableStateOf<String?>(null) }
    // Codes are matched by weapon name and loaded once each time the detail view enters
    // composition; leaving through back drops the view, so the next weapon gets a fresh lookup.
    val codes: List<GunCode> = remember { WeaponStore.codesFor(ctx, w.name) }

    Box(Modifier.fillMaxSize().background(c.background), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("‹ 返回", modifier = Modifier.clickable(onClick = onBack), color = c.olive, fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                Text(w.name, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // A plain scrolling column composes every code card at once rather than lazily, which
            // keeps the attributes card and the codes in one scroll.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = c.card),
                ) { WeaponAttributes(w, c) }

                Spacer(Modifier.height(12.dp))
                Text("烽火地带改枪码 · ${codes.size} 个", color = c.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                if (codes.isEmpty()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = c.card),
                    ) { Text("暂无该武器的改枪码", modifier = Modifier.padding(20.dp), color = c.textSecondary, fontSize = 13.sp) }
                } else {
                    for (code in codes) {
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = c.card),
                        ) { CodeRow(code, c, clip, toast) }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
        // Drawn after the column inside the Box, so the toast appears above the content; it shows
        // only while a message is set.
        toast.value?.let { msg -> DFToastHost(msg) { toast.value = null } }
    }
}

/** 属性面板：缺失的数值不显示。 */
@Composable
internal fun WeaponAttributes(w: Weapon, c: DFColors) {
    val a = w.attrs
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text("属性 · ${w.grade} 级", color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Rows keep a fixed order and listOfNotNull drops any missing value; fireMode and caliber
        // are already text, while the other values go through a string template.
        val rows = if (a == null) emptyList() else listOfNotNull(
            a.damage?.let { "伤害" to "$it" }, a.armorDamage?.let { "护甲伤害" to "$it" },
            a.range?.let { "射程" to "$it" }, a.recoil?.let { "后坐力" to "$it" },
            a.control?.let { "操控" to "$it" }, a.stable?.let { "稳定" to "$it" },
            a.hipShot?.let { "腰射" to "$it" }, a.fireRate?.let { "射速" to "$it" },
            a.capacity?.let { "弹匣" to "$it" }, a.fireMode?.let { "射击模式" to it },
            a.muzzleVelocity?.let { "初速" to "$it" }, a.caliber?.let { "口径" to it },
        )
        // Shown when attrs is null or every field in it is null; the grade header above is still
        // shown in both cases.
        if (rows.isEmpty()) Text("暂无属性数据", color = c.textSecondary, fontSize = 12.sp)
        rows.forEach { (k, v) ->
            Row {
                Text(k, color = c.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(v, color = c.textPrimary, fontSize = 12.sp)
            }
        }
    }
}

/** 一条改枪码：描述、价值、点赞，点「复制」放进剪贴板。 */
@Composable
internal fun CodeRow(code: GunCode, c: DFColors, clip: ClipboardManager, toast: MutableState<String?>) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Falls back to the weapon name when the description is blank or only whitespace.
            Text(code.description.ifBlank { code.weapon }, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // Long codes are cut to two lines on screen only; the copy action below always puts
            // the full code on the clipboard.
            Text(code.code, color = c.textSecondary, fontSize = 11.sp, maxLines = 2)
            Text("价值 ${code.value} · 赞 ${code.likes}", color = c.textSecondary, fontSize = 10.sp)
        }
        Row(
            Modifier.clip(RoundedCornerShape(7.dp)).clickable {
                clip.setText(AnnotatedString(code.code))
                // Setting the shared state triggers the toast host in WeaponDetail; copying the
                // same code again while the toast is up leaves the value unchanged.
                toast.value = "改枪码已复制"
            }.padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ic_copy), null, Modifier.size(14.dp), tint = c.amber)
            Spacer(Modifier.width(4.dp))
            Text("复制", color = c.amber, fontSize = 12.sp)
        }
    }
}
