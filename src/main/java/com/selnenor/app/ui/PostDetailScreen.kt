/*
 * Post detail overlay. reload fetches the post with its comments into postState and errorState. It
 * runs when postId changes, after a comment is sent and after a delete fails. Deleting is offered
 * only to the author or an admin, confirmed in an AlertDialog whose confirm button is a
 * PostDetailDeleteClick that forwards to deletePost. Both the system back gesture and the back
 * text call onBack.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenor.app.data.Api
import com.selnenor.app.data.ForumComment
import com.selnenor.app.data.ForumPost
import com.selnenor.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 帖子详情覆盖层：正文、评论列表、写评论；作者本人或管理员可删帖。 */
@Composable
fun PostDetailScreen(postId: Int, onBack: () -> Unit, onNeedLogin: () -> Unit) {
    val c = dfc
    val scope = rememberCoroutineScope()
    val postState = remember { mutableStateOf<ForumPost?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    // Intercepts system back for as long as this overlay is composed.
    BackHandler { onBack() }
    // Keyed on postId, so opening a different post refetches it.
    LaunchedEffect(postId) { reload(postId, postState, errorState) }
    val p = postState.value

    Box(Modifier.fillMaxSize().background(c.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("‹ 返回", color = c.olive, fontSize = 15.sp, modifier = Modifier.clickable { onBack() })
                Spacer(Modifier.weight(1f))
                Text("帖子详情", color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                val me = Session.user
                // The button appears only once the post is loaded and the user owns it or is an
                // admin. Otherwise a 28dp spacer takes its place.
                if (p != null && me != null && (me.id == p.userId || me.isAdmin)) {
                    Text("删除", color = c.red, fontSize = 14.sp, modifier = Modifier.clickable { confirmDelete = true })
                } else Spacer(Modifier.width(28.dp))
            }
            when {
                // The error shows only while no post is loaded. A failed reload after a success
                // keeps the old post on screen and hides the error.
                p == null && errorState.value != null ->
                    Text(errorState.value ?: "", color = c.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(28.dp))
                // weight(1f) lets the list take the remaining height, so the comment bar stays at
                // the bottom.
                p != null -> LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    item { ForumScreenPostDetailItem(c, p, onNeedLogin, scope, onBack, toast, postId, postState, errorState) }
                    val comments = p.comments
                    items(comments.size, key = PostDetailItemKey({ it.id }, comments),
                        contentType = PostDetailItemContentType({ null }, comments)) { i ->
                        PostDetailCommentItem(comments, c)(this, i)
                    }
                }
            }
            // The comment bar appears only after the post has loaded.
            if (p != null) Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("写评论…", color = c.textSecondary) })
                Spacer(Modifier.width(10.dp))
                Text("发送", color = c.amber, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        // Login is checked before blankness, so a logged-out tap always goes to
                        // login.
                        val t = Session.token ?: run { onNeedLogin(); return@clickable }
                        if (draft.isBlank()) return@clickable
                        // The text is captured before launching, so edits made during the request
                        // do not change what is sent.
                        val text = draft.trim()
                        scope.launch {
                            runCatching { Api.comment(postId, text, t) }
                                .onSuccess { draft = ""; reload(postId, postState, errorState) }
                                .onFailure { toast.value = it.message ?: "评论失败" }
                        }
                    })
            }
        }
        toast.value?.let { DFToastHost(it) { toast.value = null } }
    }

    // The dialog needs both the flag and a loaded post, since the delete click holds on to p.
    if (confirmDelete && p != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = PostDetailDeleteClick(onBack, scope, p, toast, postId, postState, errorState)) {
                    DeleteConfirmLabel(c)(this)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消", color = c.textSecondary) } },
            title = { Text("删除这条帖子？", color = c.textPrimary) },
            text = { Text("删除后无法恢复。", color = c.textSecondary) },
            containerColor = c.card,
        )
    }
}

/** 重新拉取帖子（含评论）；失败时写入错误信息。 */
internal suspend fun reload(postId: Int, postState: MutableState<ForumPost?>, errorState: MutableState<String?>) {
    // Session.token may be null, in which case the post is fetched without auth.
    runCatching { Api.postDetail(postId, Session.token) }
        .onSuccess { postState.value = it; errorState.value = null }
        .onFailure { errorState.value = it.message ?: "加载失败" }
}

/** 确定删除：删掉帖子后回到列表。 */
internal fun deletePost(
    onBack: () -> Unit,
    scope: CoroutineScope,
    post: ForumPost,
    toast: MutableState<String?>,
    postId: Int,
    postState: MutableState<ForumPost?>,
    errorState: MutableState<String?>,
) {
    // With no token, this returns without a request or a message.
    val t = Session.token ?: return
    scope.launch {
        runCatching { Api.deletePost(post.id, t) }
            .onSuccess { toast.value = "已删除"; onBack() }
            .onFailure { toast.value = it.message ?: "删除失败"; reload(postId, postState, errorState) }
    }
}

@Composable
internal fun PostDetailCommentBody(comment: ForumComment, colors: DFColors) {
    Row(Modifier.padding(11.dp)) {
        // An empty avatar URL becomes null, leaving only the tinted circle.
        AsyncImage(comment.avatarUrl.ifEmpty { null }, null, Modifier.size(28.dp).clip(CircleShape).background(colors.olive.copy(alpha = 0.25f)),
            contentScale = ContentScale.Crop)
        Spacer(Modifier.width(8.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(comment.username, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Text(comment.createdAtText, color = colors.textSecondary, fontSize = 10.sp)
            }
            Text(comment.content, color = colors.textPrimary, fontSize = 13.sp)
        }
    }
}
