/*
 * Turns server JSON into forum models. Most fields are read with opt calls, so a missing key gives
 * 0, an empty string or false instead of failing. Numeric fields try one key spelling and fall
 * back to the other when the first reads 0. The list parsers return an empty list when their array
 * key is absent.
 */
package com.selnenor.app.data

import org.json.JSONArray
import org.json.JSONObject

// ====== 数据模型解析（服务端 JSON）======

/** 相对路径补全为完整地址；空串原样返回。 */
fun fullUrl(p: String): String =
    if (p.isEmpty()) "" else if (p.startsWith("http")) p else serverUrl("https://selnenor.example") + p

fun parseUser(o: JSONObject) = ForumUser(
    o.optInt("id"), o.optString("username"), o.optString("bio"),
    o.optString("avatar"), o.optString("role"),
)

fun parseComment(o: JSONObject) = ForumComment(
    id = o.optInt("id"),
    userId = o.optInt("user_id").let { if (it == 0) o.optInt("userId") else it },
    content = o.optString("content"),
    username = o.optString("username"),
    avatar = o.optString("avatar"),
    createdAt = o.optInt("created_at").let { if (it == 0) o.optInt("createdAt") else it },
    likeCount = o.optInt("like_count").let { if (it == 0) o.optInt("likeCount") else it },
)

fun parsePost(o: JSONObject): ForumPost {
    val imgs = mutableListOf<String>()
    o.optJSONArray("images")?.let { a -> for (i in 0 until a.length()) imgs.add(a.optString(i)) }
    val comments = mutableListOf<ForumComment>()
    // getJSONObject throws if an entry is not an object, so one bad comment fails the whole post.
    o.optJSONArray("comments")?.let { a -> for (i in 0 until a.length()) comments.add(parseComment(a.getJSONObject(i))) }
    return ForumPost(
        id = o.optInt("id"),
        userId = o.optInt("user_id").let { if (it == 0) o.optInt("userId") else it },
        content = o.optString("content"),
        images = imgs,
        video = o.optString("video"),
        username = o.optString("username"),
        bio = o.optString("bio"),
        avatar = o.optString("avatar"),
        commentCount = o.optInt("comment_count").let { if (it == 0) o.optInt("commentCount") else it },
        likeCount = o.optInt("like_count").let { if (it == 0) o.optInt("likeCount") else it },
        liked = o.optBoolean("liked", false),
        createdAt = o.optInt("created_at").let { if (it == 0) o.optInt("createdAt") else it },
        comments = comments,
    )
}

fun parsePosts(json: String): List<ForumPost> {
    val arr = JSONObject(json).optJSONArray("posts") ?: return emptyList()
    return (0 until arr.length()).map { parsePost(arr.getJSONObject(it)) }
}

fun parsePostDetail(json: String): ForumPost {
    val o = JSONObject(json)
    // Accepts a body that wraps the post under "post", or the post object itself.
    return parsePost(o.optJSONObject("post") ?: o)
}

fun parseBlocked(json: String): List<BlockedUser> {
    val arr = JSONObject(json).optJSONArray("blocks") ?: return emptyList()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        BlockedUser(
            o.optInt("userId").let { v -> if (v == 0) o.optInt("user_id") else v },
            o.optString("username"), o.optString("avatar"),
            o.optInt("createdAt").let { v -> if (v == 0) o.optInt("created_at") else v },
        )
    }
}
