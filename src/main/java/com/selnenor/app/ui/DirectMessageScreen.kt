/*
 * Compose screens for direct messages: an inbox that lists conversations, and a chat screen for
 * one user. They share a back header, a round avatar and a relative time formatter. The inbox
 * loads through DMApi.conversations each time its reload counter changes. The chat polls
 * DMApi.thread every three seconds while it is on screen and sends through DMApi.send, adding the
 * returned message to its local list. Both screens read Session.token during composition, hand the
 * unread total to DMState.set, and show a login message instead of calling the API when the token
 * is null.
 */
package com.selnenor.app.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenor.app.data.DMApi
import com.selnenor.app.data.DMConversation
import com.selnenor.app.data.DMMessage
import com.selnenor.app.data.DMOther
import com.selnenor.app.data.DMState
import com.selnenor.app.data.Session
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes ts in epoch seconds, hence the ×1000 for Date. An age under 86400 s shows the clock time.
 * An age under 30 days shows whole days by integer division, e.g. 200000 s → "2 天前". Anything
 * older shows month-day. A timestamp in the future gives a negative age and falls into the
 * clock-time branch.
 */
internal fun dmTime(ts: Long): String {
    val d = Date(ts * 1000)
    val diff = System.currentTimeMillis() / 1000 - ts
    return when {
        // The clock-time branch carries no date, so a message from 23 hours ago shows only HH:mm
        // even though it was yesterday.
        diff < 86400L -> SimpleDateFormat("HH:mm", Locale.CHINA).format(d)
        diff < 86400 * 30L -> "${diff / 86400} 天前"
        else -> SimpleDateFormat("MM-dd", Locale.CHINA).format(d)
    }
}

/* ===== 会话列表 ===== */

@Composable
fun DMInboxScreen(
    c: DFColors,
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
) {
    // The token is captured when the effect launches, and the effect is keyed only on reload. A
    // later login does not refetch until reload changes.
    val token = Session.token
    var convs by remember { mutableStateOf<List<DMConversation>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    // The only writer of this counter is the retry text. Bumping it cancels and restarts the
    // LaunchedEffect below.
    var reload by remember { mutableStateOf(0) }
    // Routes the system back gesture to the same callback as the header button.
    BackHandler { onBack() }

    LaunchedEffect(reload) {
        if (token == null) {
            err = "登录后才能看私信"; loading = false
            return@LaunchedEffect
        }
        // The spinner shows only while there is nothing to display. On a retry with conversations
        // already loaded, loading stays false.
        loading = convs.isEmpty()
        err = null
        // The call returns a pair. The list replaces convs and the second value is pushed to
        // DMState. Any exception, including a missing message, becomes err.
        runCatching { DMApi.conversations(token) }
            .onSuccess { (list, unread) ->
                convs = list
                DMState.set(unread)
            }
            .onFailure { err = it.message ?: "加载失败" }
        // Cleared on both success and failure, so the spinner never outlives a finished request.
        loading = false
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        DMHeader(c, "私信", onBack)
        // Branch order matters: loading first, then err, then empty, then the list. A set err
        // therefore hides any conversations loaded earlier until a retry succeeds.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = c.olive, strokeWidth = 2.dp)
            }
            err != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // err is a delegated state property, which Kotlin cannot smart-cast, so the
                    // null check above does not make it non-null here.
                    Text(err ?: "", fontSize = 13.sp, color = c.textSecondary)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "重试",
                        modifier = Modifier.clickable { reload++ },
                        fontSize = 14.sp, color = c.amber,
                    )
                }
            }
            convs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("还没有私信", fontSize = 14.sp, color = c.textSecondary)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "在别人的主页点「私信」就能开聊",
                        fontSize = 12.sp, color = c.textSecondary.copy(alpha = 0.7f),
                    )
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by userId. LazyColumn requires keys to be unique, so each other
                // user must appear at most once in convs.
                items(convs, key = { it.userId }) { conv ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onOpen(conv.userId) }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 46 dp avatar; the divider inset below depends on this size.
                        DMAvatar(conv.other.username, conv.other.avatar, 46)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    conv.other.username,
                                    fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                    color = c.textPrimary, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                Text(
                                    dmTime(conv.lastAt),
                                    fontSize = 11.sp, color = c.textSecondary,
                                )
                            }
                            Spacer(Modifier.height(3.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Prefixes "我：" when the last message was sent by the current
                                // user. Unread conversations get primary colour and medium weight.
                                Text(
                                    (if (conv.lastFromSelf) "我：" else "") + conv.lastPreview,
                                    fontSize = 12.sp,
                                    color = if (conv.unread > 0) c.textPrimary else c.textSecondary,
                                    fontWeight = if (conv.unread > 0) FontWeight.Medium else FontWeight.Normal,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                if (conv.unread > 0) {
                                    Spacer(Modifier.width(8.dp))
                                    Box(
                                        modifier = Modifier
                                            .clip(CircleShape).background(c.amber)
                                            .padding(horizontal = 7.dp, vertical = 1.dp),
                                    ) {
                                        // The badge caps its text, e.g. 150 unread shows "99+" and
                                        // 7 shows "7".
                                        Text(
                                            if (conv.unread > 99) "99+" else "${conv.unread}",
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold, color = Color.Black,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The divider inset of 72 dp equals 14 row padding + 46 avatar + 12 spacer, so
                    // the line starts under the text column.
                    Box(
                        Modifier.fillMaxWidth()
                            .padding(start = 72.dp, end = 14.dp)
                            .height(0.5.dp).background(c.textSecondary.copy(alpha = 0.15f)),
                    )
                }
            }
        }
    }
}

/* ===== 会话详情 ===== */

@Composable
fun DMChatScreen(
    c: DFColors,
    userId: Int,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit = {},
) {
    val token = Session.token
    // Without a logged-in user, me is -1. A message counts as mine only when its fromId equals
    // this value.
    val me = Session.user?.id ?: -1
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    var other by remember { mutableStateOf<DMOther?>(null) }
    var msgs by remember { mutableStateOf<List<DMMessage>>(emptyList()) }
    var readOnly by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    BackHandler { onBack() }

    // 每 3 秒重新拉取一次会话（对方发来的会自动出现）。
    LaunchedEffect(userId) {
        // Without a token the screen shows the error, asks the caller to log in once, and never
        // starts polling.
        if (token == null) {
            err = "登录后才能私信"; loading = false; onNeedLogin()
            return@LaunchedEffect
        }
        // The loop ends only when the effect is cancelled, i.e. the screen leaves composition or
        // userId changes. If a cancellation reaches DMApi.thread, runCatching swallows it, but the
        // following delay throws again and stops the loop.
        while (true) {
            runCatching { DMApi.thread(userId, token) }
                .onSuccess {
                    other = it.other
                    readOnly = it.readOnly
                    // The list is replaced only when the id sequence differs. After a send appends
                    // the server's message, a poll returning the same ids in the same order leaves
                    // msgs untouched. Edits to content under unchanged ids are not picked up.
                    if (it.messages.map { m -> m.id } != msgs.map { m -> m.id }) {
                        msgs = it.messages
                    }
                    // The global unread count is refreshed on every successful poll, so reading a
                    // thread here lowers the badge within one cycle.
                    // A failed count leaves the badge as it was and does not end the polling.
                    runCatching { DMState.set(DMApi.unread(token)) }
                    // Also wipes any send error stored in err.
                    err = null
                }
                .onFailure { if (msgs.isEmpty()) err = it.message ?: "加载失败" }
            // Runs after the first attempt whatever its outcome, ending the initial spinner.
            loading = false
            delay(3000)
        }
    }

    // 新消息进来跟到底。
    LaunchedEffect(msgs.size) {
        // Keyed on size, so it fires when messages are added or removed, not when the list is
        // replaced with one of equal length. With 5 messages it scrolls to index 4.
        if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1)
    }

    Column(Modifier.fillMaxSize().background(c.background)) {
        DMHeader(c, other?.username ?: "私信", onBack)
        Box(Modifier.weight(1f)) {
            when {
                // Spinner, error and empty text each appear only while msgs is empty, so err is
                // never displayed over a visible conversation.
                loading && msgs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = c.olive, strokeWidth = 2.dp)
                }
                err != null && msgs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(err ?: "", fontSize = 13.sp, color = c.textSecondary)
                }
                msgs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("还没有消息，打个招呼吧", fontSize = 13.sp, color = c.textSecondary)
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(msgs, key = { it.id }) { m ->
                        val mine = m.fromId == me
                        // Own messages sit at the end of the row and others at the start.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                        ) {
                            // Bubbles take 78% of the row width. The corner on the sender's side
                            // is 2 dp and the rest are 12 dp, which forms a tail.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.78f)
                                    .clip(
                                        RoundedCornerShape(
                                            topStart = 12.dp, topEnd = 12.dp,
                                            bottomStart = if (mine) 12.dp else 2.dp,
                                            bottomEnd = if (mine) 2.dp else 12.dp,
                                        ),
                                    )
                                    .background(
                                        if (mine) c.amber.copy(alpha = 0.22f) else c.card,
                                    )
                                    .padding(horizontal = 11.dp, vertical = 8.dp),
                            ) {
                                Column {
                                    Text(
                                        m.content,
                                        fontSize = 14.sp,
                                        color = c.textPrimary,
                                        lineHeight = 19.sp,
                                    )
                                    Text(
                                        dmTime(m.createdAt),
                                        modifier = Modifier.padding(top = 3.dp),
                                        fontSize = 10.sp,
                                        color = c.textSecondary,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // 底部：拉黑态 / 输入框
        if (readOnly) {
            // readOnly comes from each poll of the thread. While it is true the input row is not
            // composed at all.
            Text(
                "你们之间存在拉黑关系，或对方账号不可用，无法继续私信",
                modifier = Modifier.fillMaxWidth().background(c.card)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                fontSize = 12.sp, color = c.textSecondary,
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextField(
                    value = draft,
                    onValueChange = { if (it.length <= 800) draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("发消息…", fontSize = 14.sp, color = c.textSecondary) },
                    maxLines = 4,
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = c.textPrimary,
                        unfocusedTextColor = c.textPrimary,
                        focusedContainerColor = c.card,
                        unfocusedContainerColor = c.card,
                        cursorColor = c.amber,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                Spacer(Modifier.width(10.dp))
                // The button is disabled for whitespace-only drafts, during a send, and without a
                // token.
                val canSend = draft.isNotBlank() && !sending && token != null
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (canSend) c.amber else c.amber.copy(alpha = 0.4f))
                        .clickable(enabled = canSend) {
                            // The trimmed text is captured before launching, and it is what gets
                            // sent and restored. token!! relies on canSend having required a
                            // non-null token.
                            val text = draft.trim()
                            scope.launch {
                                // sending blocks another tap until this request finishes.
                                sending = true
                                runCatching { DMApi.send(userId, token!!, text) }
                                    .onSuccess {
                                        draft = ""
                                        // Appends the server's copy of the message. Later polls
                                        // match it by id instead of replacing the list.
                                        msgs = msgs + it
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    }
                                    .onFailure { e ->
                                        err = e.message ?: "发送失败"
                                        // The draft was never cleared before the request, so this
                                        // overwrites anything typed during the send with the
                                        // trimmed text.
                                        draft = text
                                    }
                                // Reset on both outcomes so the button re-enables.
                                sending = false
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text("发送", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                }
            }
        }
    }
}

/**
 * Centres the title between two equal weighted spacers. The trailing 52 dp spacer offsets the back
 * button on the left, so the title sits roughly in the screen centre rather than in the free space
 * to the right of the button.
 */
@Composable
private fun DMHeader(c: DFColors, title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "‹ 返回",
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onBack() }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            fontSize = 15.sp, color = c.amber,
        )
        Spacer(Modifier.weight(1f))
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.width(52.dp))
    }
}

@Composable
fun DMAvatar(username: String, avatar: String, size: Int) {
    val url = when {
        // Absolute URLs are used as-is; any other non-empty value is treated as a path on the
        // server (fullUrl), so it must carry its own leading slash.
        avatar.startsWith("http") -> avatar
        avatar.isNotEmpty() -> com.selnenor.app.data.fullUrl(avatar)
        else -> ""
    }
    // Colours come from dfc, not from a parameter as in the screens above.
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(dfc.olive.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        // The image has no content description and is clipped to the same circle as its
        // background.
        if (url.isNotEmpty()) {
            AsyncImage(url, null, modifier = Modifier.fillMaxSize().clip(CircleShape))
        } else {
            // The avatar value can reach this branch only if fullUrl returned an empty string.
            // Otherwise the first character of the username is shown uppercased, and an empty
            // username shows nothing.
            val ch = if (avatar.isNotEmpty()) avatar else username.take(1).uppercase()
            // Letter size is 40% of the diameter, e.g. 46 → 18.4 sp.
            Text(ch, fontSize = (size * 0.4f).sp, fontWeight = FontWeight.Bold, color = dfc.amber)
        }
    }
}
