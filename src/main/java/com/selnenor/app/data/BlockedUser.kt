/*
 * Value holder for one blocked user; equality compares all four constructor fields.
 */
package com.selnenor.app.data

data class BlockedUser(
    val userId: Int,
    val username: String,
    val avatar: String,
    val createdAt: Int,
)
