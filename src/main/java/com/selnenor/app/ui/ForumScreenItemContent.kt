/*
 * Renders one row of the forum list: it takes the post at index and passes PostCard a click
 * callback and a like callback built from that post.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnenor.app.data.ForumPost
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ForumScreenItemContent(
    items: List<ForumPost>,
    index: Int,
    c: DFColors,
    scope: CoroutineScope,
    toast: MutableState<String?>,
    posts: MutableState<List<ForumPost>>,
) {
    val post = items[index]
    // 回调按帖子（及协程作用域）记忆，避免每次重组都重新创建
    val onClick = remember(post) { ForumScreenPostClick(post) }
    // The like callback is also keyed on scope, so it is rebuilt whenever the coroutine scope
    // changes.
    val onLike = remember(scope, post) { ForumScreenPostLike(scope, toast, post, posts) }
    PostCard(post, c, onClick, onLike)
}
