/*
 * Forum tab. A remembered route switches between the post list, the compose form and an inline
 * login. An effect keyed on AppNav.forumRefreshTick and route reloads the posts and the DM unread
 * badge whenever the list is shown. ForumScreenPostClick opens the detail overlay through AppNav.
 * ForumScreenPostLike toggles a like and patches the shared posts state in place instead of
 * reloading. PostCard and LikeButton draw a post and a like control from the values they are
 * given.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenor.app.R
import com.selnenor.app.data.Api
import com.selnenor.app.data.DMApi
import com.selnenor.app.data.DMState
import com.selnenor.app.data.ForumPost
import com.selnenor.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 论坛：帖子列表（Route.List_）、发帖（Route.Compose），未登录发帖先走 Route.Login。 */
@Composable
fun ForumScreen() {
    val c = dfc
    val scope = rememberCoroutineScope()
    var route by remember { mutableStateOf<Route>(Route.List_) }
    // posts and toast are kept as MutableState objects rather than delegates because item helpers
    // and the like handler receive and write them.
    val posts = remember { mutableStateOf<List<ForumPost>>(emptyList()) }
    val toast = remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // 关闭帖子/私信/登录覆盖层时 forumRefreshTick 变化，列表随之重载
    LaunchedEffect(AppNav.forumRefreshTick, route) {
        // route is a key, so returning to List_ (for example after a successful post) reloads.
        // Changes to other routes do nothing.
        if (route != Route.List_) return@LaunchedEffect
        runCatching { Api.posts(Session.token) }
            .onSuccess { posts.value = it }
            .onFailure { toast.value = it.message ?: "加载失败" }
        // Cleared after the first attempt whether it succeeded or failed, so the empty-state text
        // can only appear after that.
        loading = false
        // The badge is refreshed only when logged in, and a failure is dropped without a toast.
        Session.token?.let { t -> runCatching { DMState.set(DMApi.unread(t)) } }
    }

    when (route) {
        Route.Login -> {
            // return skips the rest of this composable. Once login finishes, the user goes on to
            // Compose if now logged in, otherwise back to the list.
            LoginScreen(c, showBack = true, onDone = { route = if (Session.isLoggedIn) Route.Compose else Route.List_ })
            return
        }
        Route.Compose -> Box(Modifier.fillMaxSize().background(c.background)) {
            Column(Modifier.fillMaxSize().padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("‹ 返回", color = c.olive, fontSize = 15.sp, modifier = Modifier.clickable { route = Route.List_ })
                    Spacer(Modifier.weight(1f))
                    Text("发帖", color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // A blank draft or a request in flight disables the button, which blocks
                    // double posting.
                    val canSend = draft.isNotBlank() && !sending
                    Text(if (sending) "发布中…" else "发布", color = if (canSend) c.amber else c.textSecondary, fontSize = 15.sp,
                        modifier = Modifier.clickable(enabled = canSend) {
                            // The token is checked again at tap time, since the session can end
                            // while the form is open.
                            val t = Session.token ?: run { route = Route.Login; return@clickable }
                            sending = true
                            scope.launch {
                                runCatching { Api.newPost(draft.trim(), t) }
                                    .onSuccess { draft = ""; route = Route.List_ }
                                    .onFailure { toast.value = it.message ?: "发布失败" }
                                // Reset after either outcome, so the button works again after a
                                // failure.
                                sending = false
                            }
                        })
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp),
                    placeholder = { Text("说点什么…", color = c.textSecondary) })
            }
            toast.value?.let { DFToastHost(it) { toast.value = null } }
        }
        Route.List_ -> Box(Modifier.fillMaxSize().background(c.background)) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("论坛", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // The count is capped for display: 150 shows "私信 99+", and 0 shows just "私信".
                    Text(if (DMState.unread > 0) "私信 ${if (DMState.unread > 99) "99+" else DMState.unread}" else "私信",
                        color = c.amber, fontSize = 14.sp,
                        modifier = Modifier.clickable { AppNav.openInbox() }.padding(horizontal = 8.dp))
                    Text("发帖", color = c.amber, fontSize = 14.sp,
                        modifier = Modifier.clickable { route = if (Session.isLoggedIn) Route.Compose else Route.Login }.padding(horizontal = 8.dp))
                }
                // Also shown when loading failed, since posts then stays empty.
                if (!loading && posts.value.isEmpty()) {
                    Text("还没有帖子", color = c.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(28.dp))
                }
                val items = posts.value
                LazyColumn(
                    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(items.size, key = ForumScreenItemsKey({ it.id }, items)) { i ->
                        ForumScreenItemContent(items, i, c, scope, toast, posts)
                    }
                }
            }
            // Drawn after the Column inside the Box, so the toast sits above the list.
            toast.value?.let { DFToastHost(it) { toast.value = null } }
        }
    }
}

/** 点帖子：打开详情覆盖层。 */
internal class ForumScreenPostClick(private val post: ForumPost) : () -> Unit {
    override fun invoke() = AppNav.openPost(post.id)
}

/** 列表里点赞：切换后就地更新该帖的点赞状态与数量。 */
internal class ForumScreenPostLike(
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val post: ForumPost,
    private val posts: MutableState<List<ForumPost>>,
) : () -> Unit {
    override fun invoke() {
        // Without a token, this raises the global login overlay instead of sending a request.
        val t = Session.token ?: run { AppNav.showLogin = true; return }
        scope.launch {
            // toggle=true, so the server flips the state and returns the result.
            runCatching { Api.like(true, post.id, t) }
                .onSuccess { (liked, count) ->
                    posts.value = posts.value.map { if (it.id == post.id) it.copy(liked = liked, likeCount = count) else it }
                }
                .onFailure { toast.value = it.message ?: "失败" }
        }
    }
}

@Composable
internal fun LazyItemScope.PostCard(post: ForumPost, c: DFColors, onClick: () -> Unit, onLike: () -> Unit) {
    // The whole card opens the post. The like row further down has its own clickable, so taps
    // there go to onLike instead.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = c.card)) {
        Column(Modifier.padding(13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty avatar URL becomes null, so only the tinted circle background shows.
                AsyncImage(post.avatarUrl.ifEmpty { null }, null, Modifier.size(30.dp).clip(CircleShape).background(c.olive.copy(alpha = 0.25f)),
                    contentScale = ContentScale.Crop)
                Spacer(Modifier.width(8.dp))
                Text(post.username, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text(post.createdAtText, color = c.textSecondary, fontSize = 11.sp)
            }
            if (post.content.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Long posts are cut at six lines in the list.
                Text(post.content, color = c.textPrimary, fontSize = 14.sp, maxLines = 6)
            }
            if (post.images.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // At most the first three images are drawn, each by its index.
                    post.imageUrls.indices.take(3).forEach { ForumScreenPostImage(post, it) }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clickable(onClick = onLike).padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(if (post.liked) R.drawable.ic_like_filled else R.drawable.ic_like), "点赞",
                        Modifier.size(14.dp), tint = if (post.liked) c.amber else c.textSecondary)
                    Spacer(Modifier.width(4.dp))
                    Text("${post.likeCount}", color = c.textSecondary, fontSize = 12.sp)
                }
                Icon(painterResource(R.drawable.ic_comment), "评论", Modifier.size(14.dp), tint = c.textSecondary)
                Spacer(Modifier.width(4.dp))
                Text("${post.commentCount}", color = c.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** 点赞按钮：已赞用实心图标与琥珀色。 */
@Composable
internal fun LikeButton(likeCount: Int, liked: Boolean, amber: Color, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple follows the rounded shape. Colours are amber
    // when liked and fixed gray otherwise.
    Row(Modifier.clip(RoundedCornerShape(7.dp)).clickable(onClick = onClick).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(if (liked) R.drawable.ic_like_filled else R.drawable.ic_like), if (liked) "已赞" else "点赞",
            Modifier.size(16.dp), tint = if (liked) amber else Color.Gray)
        Spacer(Modifier.width(5.dp))
        Text("$likeCount", color = if (liked) amber else Color.Gray, fontSize = 13.sp)
    }
}
