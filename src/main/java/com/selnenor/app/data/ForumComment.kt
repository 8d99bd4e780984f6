/*
 * Holds one forum comment, with display text for its time and a full avatar address.
 */
package com.selnenor.app.data

data class ForumComment(
    val id: Int,
    val userId: Int,
    val content: String,
    val username: String,
    val avatar: String,
    val createdAt: Int,
    val likeCount: Int,
) {
    val createdAtText: String get() = ForumTime.format(createdAt)
    val avatarUrl: String get() = fullUrl(avatar)
}
