/*
 * Shows a post's details inside a full-width rounded card tinted with c.card, and passes every
 * callback and state straight through to PostDetailContent.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenor.app.data.ForumPost
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ForumScreenPostDetailItem(
    c: DFColors,
    p: ForumPost,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    onBack: () -> Unit,
    toast: MutableState<String?>,
    postId: Int,
    postState: MutableState<ForumPost?>,
    errorState: MutableState<String?>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = c.card)
    ) {
        // PostDetailContent returns a lambda over the Card's column scope. It is invoked here with
        // this, so its content is laid out inside the Card.
        PostDetailContent(p, c, onNeedLogin, scope, onBack, toast, postId, postState, errorState)(this)
    }
}
