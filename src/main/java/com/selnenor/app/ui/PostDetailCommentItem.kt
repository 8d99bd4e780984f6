/*
 * Renders the comment at a given list position as a full-width card with 11 dp rounded corners and
 * the palette's card color, then passes that comment and palette to PostDetailCommentBody for the
 * card's contents.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenor.app.data.ForumComment

// Renders one comment of the post detail list as a full-width card.
class PostDetailCommentItem(private val items: List<ForumComment>, private val colors: DFColors) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; for example, with three comments, index 3 throws
        // IndexOutOfBoundsException.
        val comment = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(11.dp),
            colors = CardDefaults.cardColors(containerColor = colors.card)
        ) {
            // The body gets the same colors object as the card, so both draw from one palette.
            PostDetailCommentBody(comment = comment, colors = colors)
        }
    }
}
