/*
 * Shows the signed-in user's block list and lets them unblock entries. A one-time effect fetches
 * the list with the session token, and then the body shows one of three views: a spinner, an
 * empty-state message, or a lazy list of cards with avatar, name and an unblock button. An unblock
 * first calls the server, then removes that row from local state. Both outcomes write to msg,
 * which a toast host drawn over the content displays. The system back gesture and the header label
 * both call onBack.
 */
package com.selnenor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenor.app.R
import com.selnenor.app.data.Api
import com.selnenor.app.data.BlockedUser
import com.selnenor.app.data.Session
import com.selnenor.app.data.fullUrl
import kotlinx.coroutines.launch

@Composable
fun BlockedListScreen(onBack: () -> Unit) {
    // Every color on the screen is read from c: background, card, border, and the olive and amber
    // accents.
    val c = dfc
    val scope = rememberCoroutineScope()
    // The list is replaced as a whole, by the fetch and by filterNot after an unblock. Each new
    // list instance triggers recomposition.
    var blocked by remember { mutableStateOf<List<BlockedUser>>(emptyList()) }
    // Starts true so the spinner shows until the effect finishes, even when there is no token and
    // nothing is fetched.
    var loading by remember { mutableStateOf(true) }
    // A non-null value is shown as a toast. The toast's callback sets it back to null.
    var msg by remember { mutableStateOf<String?>(null) }
    BackHandler(true) { onBack() }                 // 系统返回手势/按键同样执行返回

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // With no token the fetch is skipped and the empty-list state shows; a failure is shown as
        // a toast. Loading is cleared either way.
        Session.token?.let { tok -> runCatching { blocked = Api.blockedList(tok) }.onFailure { msg = it.message ?: "加载失败" } }
        loading = false
    }

    Box(Modifier.fillMaxSize().background(c.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("‹ 返回", color = c.olive, fontSize = 15.sp, modifier = Modifier.clickable { onBack() })
                Spacer(Modifier.weight(1f))
                Text("黑名单", color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // Two equal weighted spacers share the free width. This fixed spacer on the right
                // roughly offsets the back label, so the title sits near the row's center.
                Spacer(Modifier.width(44.dp))
            }
            when {
                // Branch order matters. Loading is tested first, so the empty-state text cannot
                // appear before the fetch finishes. After an unblock removes the last row, this
                // switches to the empty state.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(strokeWidth = 2.dp, color = c.olive)
                }
                blocked.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(painterResource(R.drawable.ic_block), null, Modifier.size(40.dp), tint = c.textSecondary)
                        Spacer(Modifier.height(12.dp))
                        Text("还没有拉黑任何人", color = c.textSecondary, fontSize = 14.sp)
                        Spacer(Modifier.height(6.dp))
                        Text("在帖子详情里可以拉黑作者", color = c.textSecondary, fontSize = 12.sp)
                    }
                }
                else -> LazyColumn(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keys must be unique within the list. Keying by userId lets Compose drop just
                    // the removed card after an unblock, instead of rebinding cards by position.
                    items(blocked, key = { it.userId }) { u ->
                        Card(Modifier.fillMaxWidth(), RoundedCornerShape(13.dp),
                            colors = CardDefaults.cardColors(containerColor = c.card),
                            border = BorderStroke(1.dp, c.border)) {
                            Row(Modifier.fillMaxWidth().padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
                                // An empty URL becomes null, so no image request is made and the
                                // tinted circular background serves as the placeholder.
                                AsyncImage(model = fullUrl(u.avatar).ifEmpty { null }, contentDescription = null,
                                    modifier = Modifier.size(40.dp).clip(CircleShape).background(c.olive.copy(alpha = 0.25f)),
                                    contentScale = ContentScale.Crop)
                                Spacer(Modifier.width(12.dp))
                                Text(u.username, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                    modifier = Modifier.weight(1f))
                                Text("取消拉黑",
                                    color = c.amber, fontSize = 13.sp,
                                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(c.amber.copy(alpha = 0.13f))
                                        .clickable {
                                            // With no token the tap does nothing. The request runs
                                            // in the screen's coroutine scope, so it is cancelled
                                            // if the screen leaves composition.
                                            Session.token?.let { tok ->
                                                scope.launch {
                                                    runCatching { Api.unblock(u.userId, tok) }
                                                        .onSuccess {
                                                            // The row is removed only after the server call
                                                            // succeeds. Filtering reads the current state, not a
                                                            // copy captured at tap time, so earlier removals are
                                                            // kept.
                                                            blocked = blocked.filterNot { b -> b.userId == u.userId }
                                                            msg = "已取消拉黑"
                                                        }
                                                        .onFailure { msg = it.message ?: "失败" }
                                                }
                                            }
                                        }.padding(horizontal = 12.dp, vertical = 6.dp))
                            }
                        }
                    }
                }
            }
        }
        // Placed last in the Box so the toast is drawn on top of the list or the empty state.
        msg?.let { DFToastHost(it) { msg = null } }
    }
}
