/*
 * Draws one of a post's images as a 92 dp thumbnail, cropped and with rounded corners, loaded
 * asynchronously by Coil's AsyncImage.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenor.app.data.ForumPost

@Composable
internal fun LazyItemScope.ForumScreenPostImage(p: ForumPost, index: Int) {
    AsyncImage(
        model = p.imageUrls[index],
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.size(92.dp).clip(RoundedCornerShape(8.dp))
    )
}
