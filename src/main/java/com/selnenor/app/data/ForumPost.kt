/*
 * Holds one forum post with its comments; the URL and time properties are recomputed on every read
 * from the stored paths and createdAt, through fullUrl and ForumTime.format.
 */
package com.selnenor.app.data

data class ForumPost(
    val id: Int,
    val userId: Int,
    val content: String,
    val images: List<String>,
    val video: String,
    val username: String,
    val bio: String,
    val avatar: String,
    val commentCount: Int,
    val likeCount: Int,
    val liked: Boolean,
    val createdAt: Int,
    val comments: List<ForumComment>
) {
    // 帖子图片 / 视频 / 头像的完整 URL
    val imageUrls: List<String> get() = images.map { fullUrl(it) }
    val videoUrl: String get() = fullUrl(video)
    val avatarUrl: String get() = fullUrl(avatar)
    val createdAtText: String get() = ForumTime.format(createdAt)
}
