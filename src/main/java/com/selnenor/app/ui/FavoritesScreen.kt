/*
 * Shows the saved loadout plans from Favorites.items as a scrolling list of cards, or an
 * empty-state hint when nothing is saved. FavoritesScreen owns all behaviour and one nullable
 * toast message. FavCard only draws a plan and passes its three button taps back up as callbacks.
 * Copy puts the full plan code on the clipboard, share builds a poster bitmap and hands it to
 * Poster.share, and remove deletes the plan by its code. Copy and remove always set the toast, but
 * share sets it only on failure; DFToastHost shows the message and clears it back to null.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.FavoritePlan
import com.selnenor.app.data.Favorites
import com.selnenor.app.util.Poster

// 我的收藏方案：列表展示收藏的改枪配装。
// 每条可复制改枪码/重分享海报/取消收藏。
@Composable
fun FavoritesScreen(c: DFColors, onBack: () -> Unit) {
    val context = LocalContext.current
    val cm = LocalClipboardManager.current
    // Holds at most one pending message, so a second action replaces an unseen toast instead of
    // queueing behind it.
    var toast by remember { mutableStateOf<String?>(null) }
    // The header count, the empty check and the list all read this same snapshot, so they always
    // agree within one composition.
    val favs = Favorites.items
    Box(Modifier.fillMaxSize().background(c.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("‹", color = c.textPrimary, fontSize = 26.sp,
                    modifier = Modifier.clickable { onBack() }.padding(end = 10.dp))
                Text("我的收藏", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The weighted spacer takes up the free width, which pushes the plan count to the
                // right edge of the header.
                Spacer(Modifier.weight(1f))
                Text("${favs.size} 套", color = c.textSecondary, fontSize = 12.sp)
            }
            // With no favorites, a centred hint is shown in place of the list, and the footer note
            // below is not drawn.
            if (favs.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(start = 32.dp, top = 90.dp, end = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top) {
                    Text("☆", color = c.textSecondary, fontSize = 40.sp)
                    Spacer(Modifier.height(10.dp))
                    Text("还没有收藏的方案", color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Text("在「按预算出方案」里点方案右上角的星标，\n收藏的配装会出现在这里，随时复制或分享",
                        color = c.textSecondary, fontSize = 12.sp,
                        textAlign = TextAlign.Center, lineHeight = 18.sp)
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each item is keyed by its plan code, so a card keeps its identity when the
                    // one above it is removed. LazyColumn requires unique keys, so two favorites
                    // with the same code would make the list throw.
                    items(favs, key = { it.code }) { f ->
                        FavCard(f, c, onCopy = {
                            cm.setText(AnnotatedString(f.code))
                            toast = "改枪码已复制"
                        }, onShare = {
                            runCatching {
                                // Any exception from building or sharing the poster ends in a
                                // toast.
                                val bmp = Poster.build(context, f.weapon, f.desc, f.code, f.priceW, f.gearText)
                                // This runs only if Poster.build returned without throwing,
                                // because both calls sit in the same runCatching block.
                                Poster.share(context, bmp)
                            }.onFailure { toast = "分享失败" }
                        }, onRemove = {
                            Favorites.remove(f.code)
                            toast = "已取消收藏"
                        })
                    }
                    // The footer note is added once, after the last plan card, and scrolls along
                    // with the list.
                    item {
                        Text("收藏存在本机，换设备/重装会丢；方案数据每 6 小时更新一次",
                            color = c.textSecondary.copy(alpha = 0.75f),
                            fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }
        // The toast is drawn last inside the Box, so it sits on top of the list. Its dismiss
        // callback sets toast back to null, which removes it from the screen.
        toast?.let { DFToastHost(it) { toast = null } }
    }
}

/**
 * Stateless card for one plan: it reads only fields of f and reports taps through the three
 * callbacks, leaving every side effect to the caller.
 */
@Composable
private fun FavCard(
    f: FavoritePlan, colors: DFColors,
    onCopy: () -> Unit, onShare: () -> Unit, onRemove: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.card)
            .border(1.dp, colors.border.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 标题行：武器 + 价格
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(f.weapon, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // When the description is blank the line is skipped entirely, so the title row
                // shrinks instead of leaving an empty gap.
                if (f.desc.isNotBlank()) {
                    Text(f.desc, color = colors.textSecondary, fontSize = 11.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
            // The price is shown raw with a W suffix, so a priceW of 35 appears as "35W".
            Text("${f.priceW}W", color = colors.amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // 改枪码（省略显示，完整可复制）
        Text(f.code, color = colors.textSecondary, fontSize = 11.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
        // The gear line is left out when blank, the same as the description.
        if (f.gearText.isNotBlank()) {
            Text(f.gearText, color = colors.textSecondary, fontSize = 11.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("复制", color = colors.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(colors.amber.copy(alpha = 0.16f))
                    .border(1.dp, colors.amber.copy(alpha = 0.45f), RoundedCornerShape(7.dp))
                    .clickable { onCopy() }
                    .padding(horizontal = 10.dp, vertical = 6.dp))
            Spacer(Modifier.width(10.dp))
            Text("分享海报", color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(colors.card)
                    .border(1.dp, colors.border, RoundedCornerShape(7.dp))
                    .clickable { onShare() }
                    .padding(horizontal = 10.dp, vertical = 6.dp))
            // The weighted spacer pushes the delete button to the far right, away from the copy
            // and share buttons.
            Spacer(Modifier.weight(1f))
            // The fixed 28 dp clickable box gives the small trash glyph a tap area larger than the
            // glyph itself.
            Box(Modifier.size(28.dp).clickable { onRemove() }, contentAlignment = Alignment.Center) {
                Text("🗑", color = colors.textSecondary, fontSize = 13.sp)
            }
        }
    }
}
