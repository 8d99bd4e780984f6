/*
 * Renders the body of one forum post on a detail screen: an author header with avatar, name and
 * time, optional direct-message and block actions, the text, the images, and a row with like and
 * comment counts. The class is built with the post, theme colors, a coroutine scope and shared
 * mutable states, and its invoke draws everything from those. Each action handler reads
 * Session.token when clicked. It then either calls onNeedLogin or launches blockUser or likePost
 * in the given scope, passing along the toast, post and error states for those functions to use.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenor.app.R
import com.selnenor.app.data.ForumPost
import com.selnenor.app.data.Session

import kotlinx.coroutines.launch

// 帖子主体（用户信息头 + 正文 + 图片 + 喜欢/评论计数）
internal class PostDetailContent(
    private val post: ForumPost,
    private val colors: DFColors,
    private val onNeedLogin: () -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onBack: () -> Unit,
    private val toastState: androidx.compose.runtime.MutableState<String?>,
    private val postId: Int,
    private val postState: androidx.compose.runtime.MutableState<ForumPost?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty avatar URL is turned into null, so the image loader gets no model
                // instead of an empty string.
                coil.compose.AsyncImage(post.avatarUrl.takeIf { it.isNotEmpty() }, null,
                    Modifier.size(34.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(9.dp))
                // weight(1f) gives the name and time column the leftover width, which pushes the
                // action buttons to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(post.username, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(post.createdAtText, color = colors.textSecondary, fontSize = 11.sp)
                }
                // 私信（别人的帖子才显示）
                if (Session.user?.id != post.userId) {
                    // The handler is remembered per onNeedLogin and post, so it is rebuilt only
                    // when those change. The token is read on each click, so logging in after
                    // composition takes effect without recomposing.
                    val onDM = remember(onNeedLogin, post) {
                        { if (Session.token == null) onNeedLogin() else AppNav.openDM(post.userId) }
                    }
                    Text("私信",
                        modifier = Modifier.clip(RoundedCornerShape(7.dp))
                            .background(colors.amber.copy(alpha = 0.14f))
                            .clickable(onClick = onDM)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = colors.amber, fontSize = 12.sp)
                    Spacer(Modifier.width(6.dp))
                }

                // 拉黑（不能拉黑自己）
                if (Session.user?.id != post.userId) {
                    // The token is copied into a local before the null check, so the non-null
                    // value passed to blockUser is the same one that was tested. The launched call
                    // also gets onBack and toastState.
                    val onBlock: () -> Unit = remember(onNeedLogin, scope, post, onBack) {
                        {
                            val token = Session.token
                            if (token == null) onNeedLogin()
                            else scope.launch { blockUser(token, onBack, toastState, post) }
                        }
                    }
                    Text("拉黑",
                        modifier = Modifier.clip(RoundedCornerShape(7.dp))
                            .background(colors.background.copy(alpha = 0.6f))
                            .clickable(onClick = onBlock)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = colors.textSecondary, fontSize = 12.sp)
                }
            }
            // Empty text is skipped along with its spacer, so the images or the count row sit
            // directly under the header.
            if (post.content.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                Text(post.content, color = colors.textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
            }
            // Whether the image block appears depends on post.images, while the URLs drawn come
            // from post.imageUrls. Each image fills the width, and FillWidth sets its height from
            // its aspect ratio.
            if (post.images.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                post.imageUrls.forEach { url ->
                    coil.compose.AsyncImage(url, null,
                        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.FillWidth)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This handler is also keyed on postId. A tap without a token asks for login;
                // otherwise likePost runs in scope and receives postState and errorState.
                val onLike: () -> Unit = remember(onNeedLogin, scope, post, postId) {
                    {
                        val token = Session.token
                        if (token == null) onNeedLogin()
                        else scope.launch { likePost(token, toastState, post, postId, postState, errorState) }
                    }
                }
                // The count and liked flag come straight from post, so the button changes only
                // when a new post value arrives.
                LikeButton(likeCount = post.likeCount, liked = post.liked, amber = colors.amber, onClick = onLike)
                Spacer(Modifier.width(16.dp))
                Icon(painterResource(R.drawable.ic_comment), "评论",
                    modifier = Modifier.size(14.dp), tint = colors.textSecondary)
                Spacer(Modifier.width(5.dp))
                // Shows the number of entries in the post's comments list.
                Text(post.comments.size.toString(), color = colors.textSecondary, fontSize = 13.sp)
            }
        }
    }
}
