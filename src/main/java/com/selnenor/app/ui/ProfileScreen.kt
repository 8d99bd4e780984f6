/*
 * Builds the profile tab in Jetpack Compose: a profile card, grouped menu rows and a version
 * footer, plus dialogs for theme, about and account deletion. Boolean flags remembered at the top
 * decide what is shown. When a document or sub-screen flag is set, the function returns early so
 * that screen replaces the whole tab, and its back callback clears the flag. While logged in, an
 * effect reloads the user from /api/me and sends a heartbeat, writing both results into Session,
 * which the card reads for avatar, name and online time. Dialogs are composed after the main Box
 * and appear over it, and messages from logout or deletion go through a toast host inside the Box.
 */
package com.selnenor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenor.app.BuildConfig
import com.selnenor.app.data.Api
import com.selnenor.app.data.ForumTime
import com.selnenor.app.data.Session
import com.selnenor.app.data.parseUser
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val URL_PRIVACY = "https://help-site.example/privacy"
/**
 * Used only by the support row, which hands it to openUrl.
 */
private const val URL_SUPPORT = "https://help-site.example/support"

@Composable
fun ProfileScreen() {
    val colors = dfc
    // Every flag is remembered before any early return, so its value survives while a sub-screen
    // is shown and the tab returns in the state it left.
    var showLogin by remember { mutableStateOf(false) }
    var showEditProfile by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }
    var showBlocks by remember { mutableStateOf(false) }
    var showTheme by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showTerms by remember { mutableStateOf(false) }
    var showPrivacy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Text for the toast host; null means no toast, and the host's onDone resets it to null.
    var toast by remember { mutableStateOf<String?>(null) }
    // Unlike the flags above, this one does not replace the tab; its dialog is drawn over the
    // normal layout.
    var showDelete by remember { mutableStateOf(false) }

    // 用户协议 / 隐私政策文档
    if (showTerms) {
        // The checks run in this order, so if two flags were set at once the earlier one wins.
        // Returning here also skips the effect, the main layout and the dialogs below.
        DocDialog("用户协议", TERMS_TEXT, colors, onClose = { showTerms = false })
        return
    }
    if (showPrivacy) {
        DocDialog("隐私政策", PRIVACY_TEXT, colors, onClose = { showPrivacy = false })
        return
    }

    if (showFeedback) {
        FeedbackScreen(onBack = { showFeedback = false })
        return
    }
    if (showBlocks) {
        BlockedListScreen(onBack = { showBlocks = false })
        return
    }
    if (showEditProfile) {
        EditProfileScreen(onBack = { showEditProfile = false })
        return
    }
    if (showLogin) {
        // onDone only clears the flag; a change in Session.isLoggedIn is picked up by the effect
        // below once the tab is composed again.
        LoginScreen(colors, showBack = true, onDone = { showLogin = false })
        return
    }

    // 登录态变化时刷新一次用户资料，并发送心跳更新在线时长
    LaunchedEffect(Session.isLoggedIn) {
        // The effect sits after the early returns, so it leaves composition while a sub-screen is
        // open and starts again on return. The profile is therefore refreshed after editing or
        // logging in, not only when the key changes.
        if (Session.isLoggedIn) {
            runCatching {
                // Without a token this block is skipped. A network or JSON failure ends the block
                // inside runCatching and never reaches the UI.
                val t = Session.token ?: return@runCatching
                val resp = JSONObject(Api.getAuth("/api/me", t))
                resp.optJSONObject("user")?.let { Session.updateUser(parseUser(it)) }
                // optInt gives 0 when the field is absent or not numeric, so a reply without
                // onlineSeconds shows zero online time.
                Session.setOnline(resp.optInt("onlineSeconds"))
            }
            // The heartbeat runs even if the profile fetch failed. On success its returned value
            // overwrites the online seconds set just above.
            runCatching { Api.heartbeat(Session.token!!) }
                .onSuccess { Session.setOnline(it) }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scroll position is kept across recompositions but resets after a sub-screen replaced
        // the tab, because this Column left composition.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 资料卡（未登录 → 登录页，已登录 → 编辑资料）
            Card(
                modifier = Modifier.fillMaxWidth().clickable { if (Session.isLoggedIn) showEditProfile = true else showLogin = true },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = colors.card),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
                    // An empty avatar URL becomes null so no load is attempted, and the tinted
                    // circular background acts as the placeholder.
                    AsyncImage(
                        model = Session.user?.avatarUrl?.ifEmpty { null },
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(54.dp).clip(CircleShape).background(colors.olive.copy(alpha = 0.25f)),
                    )
                    Spacer(Modifier.width(13.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(Session.user?.username ?: "未登录", color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(3.dp))
                        // 副标题：在线时长 + 个性签名
                        val sub = if (Session.isLoggedIn) {
                            // Formats the seconds last written into Session, normally by the
                            // effect above.
                            val online = ForumTime.online(Session.onlineSeconds)
                            val user = Session.user
                            val ext = if (user != null) {
                                // An empty bio adds nothing. Otherwise it is appended with a
                                // separator, giving "在线 <time> · <bio>".
                                user.bio.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
                            } else ""
                            "在线 $online$ext"
                        } else "点击这里登录 / 注册 ›"
                        // When logged out, the prompt uses the accent colour because a click on
                        // the card then opens login.
                        Text(sub, color = if (Session.isLoggedIn) colors.textSecondary else colors.olive, fontSize = 12.sp)
                    }
                    // The trailing hint matches the card's click target: the edit label when
                    // logged in, a bare chevron otherwise.
                    if (Session.isLoggedIn) Text("编辑资料 ›", color = colors.olive, fontSize = 12.sp) else Text("›", color = colors.olive, fontSize = 20.sp)
                }
            }
            Spacer(Modifier.height(14.dp))

            // 未登录显示登录入口，已登录显示反馈与黑名单
            if (!Session.isLoggedIn) {
                // bold draws this row in the accent colour and semi-bold; see MenuRow.
                MenuCard(colors) { MenuRow("登录 / 注册", colors, onClick = { showLogin = true }, bold = true) }
                Spacer(Modifier.height(14.dp))
            } else {
                MenuCard(colors) {
                    MenuRow("意见反馈", colors, onClick = { showFeedback = true })
                    MenuRow("黑名单", colors, onClick = { showBlocks = true })
                }
                Spacer(Modifier.height(14.dp))
            }

            // 其它
            MenuCard(colors) {
                // The label reads themeMode each time this composes, so it names the mode that is
                // currently applied.
                MenuRow("外观 · ${themeMode.label}", colors, onClick = { showTheme = true })
                Divider(color = colors.border.copy(alpha = 0.4f))
                MenuRow("关于本应用", colors, onClick = { showAbout = true })
                MenuRow("用户协议", colors, onClick = { showTerms = true })
                Divider(color = colors.border.copy(alpha = 0.4f))
                MenuRow("隐私政策", colors, onClick = { showPrivacy = true })
                Divider(color = colors.border.copy(alpha = 0.4f))
                // Support opens in an external app rather than an in-app dialog. If nothing can
                // handle the link, openUrl ignores it.
                MenuRow("技术支持", colors, onClick = { openUrl(context, URL_SUPPORT) })
            }
            Spacer(Modifier.height(14.dp))

            // 账号
            if (Session.isLoggedIn) {
                MenuCard(colors) {
                    // After Session.clear, the login checks in this function take the logged-out
                    // branches once the screen recomposes, and the toast confirms the logout.
                    MenuRow("退出登录", colors, onClick = { Session.clear(); toast = "已退出登录" })
                    Divider(color = colors.border.copy(alpha = 0.4f))
                    // danger draws the label in red. The click only opens the confirmation dialog;
                    // no request is sent yet.
                    MenuRow("注销账号", colors, danger = true, onClick = { showDelete = true })
                }
                Spacer(Modifier.height(14.dp))
            }

            // The version name comes from the build configuration, the same value the about dialog
            // shows.
            Text(
                "工具助手（公益中学版）· 安卓版 ${BuildConfig.VERSION_NAME}",
                color = colors.textSecondary, fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
                textAlign = TextAlign.Center,
            )
        }

        // Placed last inside the Box so it is drawn on top of the scrolling column.
        toast?.let { DFToastHost(it, onDone = { toast = null }) }
    }

    // These dialogs are composed after the Box, so they appear over the tab. They are skipped
    // whenever an early return replaced the tab.
    if (showTheme) {
        AlertDialog(onDismissRequest = { showTheme = false }, confirmButton = { TextButton(onClick = { showTheme = false }) { Text("关闭") } },
            title = { Text("外观", color = colors.textPrimary) },
            text = {
                Column {
                    // One row per ThemeMode entry. A tap applies that mode and closes the dialog
                    // in the same click.
                    ThemeMode.entries.forEach { m ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { applyThemeMode(m); showTheme = false }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(m.label, color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            // The check mark goes on the entry equal to the current themeMode.
                            if (themeMode == m) Text("✓", color = colors.olive, fontSize = 17.sp)
                        }
                    }
                }
            },
            containerColor = colors.card)
    }

    if (showAbout) {
        AlertDialog(onDismissRequest = { showAbout = false }, confirmButton = { TextButton(onClick = { showAbout = false }) { Text("关闭") } },
            title = { Text("工具助手") },
            text = {
                Column {
                    Text("工具助手（公益中学版）", fontWeight = FontWeight.Medium)
                    Text("安卓版 ${BuildConfig.VERSION_NAME}", fontSize = 13.sp)
                }
            })
    }

    // 注销账号确认（需输入登录密码）
    if (showDelete) {
        // Remembered inside the if, so the typed password is dropped when the dialog closes and
        // each opening starts empty.
        var pwd by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    val t = Session.token ?: return@TextButton
                    scope.launch {
                        // Without a token the click does nothing. The request runs in the screen's
                        // remembered scope, so it is cancelled if the screen leaves composition.
                        // Session is cleared only after deleteAccount returns without throwing;
                        // then the dialog closes and a toast confirms.
                        try {
                            Api.deleteAccount(t, pwd)
                            Session.clear()
                            showDelete = false
                            toast = "已注销账号"
                        } catch (e: Throwable) {
                            // On failure the dialog stays open with the password kept, and the
                            // exception message, or a fallback text, is shown as a toast.
                            toast = e.message ?: "失败"
                        }
                    }
                }) { Text("注销", color = colors.red) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("取消") } },
            title = { Text("注销账号") },
            text = {
                Column {
                    Text("删除后账号及全部数据（帖子、评论、点赞）将立即永久清除，无法恢复。")
                    Spacer(Modifier.height(10.dp))
                    // Bound to pwd; the text is sent exactly as typed, even when it is empty.
                    OutlinedTextField(value = pwd, onValueChange = { pwd = it }, modifier = Modifier.fillMaxWidth(),
                        singleLine = true, label = { Text("输入登录密码") })
                }
            })
    }
}

/**
 * Opens url with an ACTION_VIEW intent. runCatching drops any exception from startActivity, such
 * as when no app handles the link, so the tap then has no effect.
 */
internal fun openUrl(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/**
 * Wraps rows in a rounded card in the theme's card colour. Content runs in a ColumnScope, so rows
 * stack vertically inside 4dp of top and bottom padding.
 */
@Composable
private fun MenuCard(colors: DFColors, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = colors.card),
    ) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) { content() }
    }
}

/**
 * A full-width row with a label and a trailing chevron. Padding is applied after clickable, so the
 * whole padded area responds to taps.
 */
@Composable
internal fun MenuRow(label: String, colors: DFColors, danger: Boolean = false, bold: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colour precedence is danger red first, then the bold accent, else the primary text
        // colour; only bold changes the font weight. weight(1f) pushes the chevron to the right
        // edge.
        Text(
            label,
            color = if (danger) colors.red else if (bold) colors.olive else colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        Text("›", color = colors.textSecondary, fontSize = 17.sp)
    }
}
