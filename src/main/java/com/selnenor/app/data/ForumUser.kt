/*
 * Holds a forum user's profile; only the exact role "admin" counts as admin, and avatarUrl passes
 * avatar through fullUrl.
 */
package com.selnenor.app.data

/** 论坛用户 */
data class ForumUser(
    val id: Int,
    val username: String,
    val bio: String,
    val avatar: String,
    val role: String
) {
    val isAdmin: Boolean get() = role == "admin"
    val avatarUrl: String get() = fullUrl(avatar)
}
