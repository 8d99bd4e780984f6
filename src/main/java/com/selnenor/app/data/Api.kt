/*
 * Wraps the forum server's HTTP endpoints. Every request goes through call, which switches to
 * Dispatchers.IO, prefixes the base URL (which serverUrl can redirect), adds a bearer header when
 * a token is given and returns the raw body text. A non-2xx response becomes an
 * IllegalStateException carrying the server's error text, so callers see failures as exceptions.
 * post and get are thin layers over call, and the typed methods parse their text with JSONObject
 * or with parse helpers defined elsewhere. checkUpdate is the one method that turns every failure
 * into null.
 */
package com.selnenor.app.data

import com.selnenor.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Swaps the scheme and host of [url] for the JVM property selnenor.server (for example
 * http://127.0.0.1:8080), read on every call; unset, the url stays as written.
 */
internal fun serverUrl(url: String): String {
    val server = System.getProperty("selnenor.server")?.trimEnd('/') ?: return url
    val u = URL(url)
    return server + u.file
}

// 论坛服务端接口：全部在 IO 线程执行，非 2xx 时抛出服务端给的错误文本
object Api {
    /**
     * This is a getter, not a stored value, so each request re-reads the property and the target
     * can change between calls.
     */
    private val base: String get() = serverUrl("https://selnenor.example")
    /**
     * A single client is shared by all calls: 12 s to connect and 15 s to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    data class AppUpdate(val name: String, val url: String, val notes: String, val force: Boolean)
    data class Profile(val avatar: String, val bio: String)

    /**
     * The build lambda runs after the Authorization header is set, so it chooses the method and
     * body and could still change headers.
     */
    private suspend fun call(path: String, token: String?, build: Request.Builder.() -> Unit): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(base + path).apply {
                if (token != null) header("Authorization", "Bearer $token")
                build(this)
            }.build()
            // use closes the response even when the throw below fires.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // runCatching covers error bodies that are not JSON. "error" is preferred over
                    // "message". For example, a 404 with a plain-text body makes msg null, and the
                    // exception reads "请求失败（404）".
                    val msg = runCatching { JSONObject(text).let { it.optString("error").ifEmpty { it.optString("message") } } }.getOrNull()
                    throw IllegalStateException(msg?.ifEmpty { null } ?: "请求失败（${resp.code}）")
                }
                text
            }
        }

    /**
     * The map goes through JSONObject(Map), so values such as the JSONArray from newPost are sent
     * as JSON arrays.
     */
    suspend fun post(path: String, body: Map<String, Any?>, token: String? = null): String =
        call(path, token) { post(JSONObject(body).toString().toRequestBody(JSON_TYPE)) }

    suspend fun get(path: String, token: String? = null): String = call(path, token) { get() }

    suspend fun getAuth(path: String, token: String): String = get(path, token)

    /** 心跳：服务端累计在线时长，返回总秒数。 */
    suspend fun heartbeat(token: String): Int =
        JSONObject(post("/api/heartbeat", emptyMap(), token)).optInt("onlineSeconds")

    /**
     * The response text is ignored; a failure reaches the caller only as the exception from call.
     */
    suspend fun deleteAccount(token: String, password: String) {
        post("/api/me/delete", mapOf("password" to password), token)
    }

    /** 只有服务端版本比当前版本（BuildConfig.VERSION_NAME）新时才返回更新信息；请求失败也返回 null。 */
    suspend fun checkUpdate(): AppUpdate? = runCatching {
        // runCatching also maps a malformed JSON body or a missing version to null.
        val o = JSONObject(get("/api/update"))
        val name = o.optString("version")
        if (!isNewer(name, BuildConfig.VERSION_NAME)) null
        else AppUpdate(name, o.optString("url"), o.optString("notes"), o.optBoolean("force"))
    }.getOrNull()

    /**
     * Compares dot-separated numeric segments from left to right, treating a missing or
     * non-numeric segment as 0. "1.10" vs "1.9" gives 10−9 > 0, so true. "1.2" vs "1.2.0" is
     * equal, so false. "1.3-beta" reads its second segment as 0.
     */
    internal fun isNewer(latest: String, current: String): Boolean {
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    suspend fun blockedList(token: String): List<BlockedUser> = parseBlocked(get("/api/blocks", token))

    suspend fun block(userId: Int, token: String) { post("/api/blocks", mapOf("userId" to userId), token) }

    suspend fun unblock(userId: Int, token: String) { post("/api/blocks/delete", mapOf("userId" to userId), token) }

    /** toggle=true 时服务端切换点赞状态；返回 (是否已赞, 点赞数)。 */
    suspend fun like(toggle: Boolean, postId: Int, token: String): Pair<Boolean, Int> {
        val o = JSONObject(post("/api/posts/$postId/like", mapOf("toggle" to toggle), token))
        return o.optBoolean("liked") to o.optInt("likeCount")
    }

    suspend fun uploadAvatar(token: String, part: MultipartBody.Part): Profile {
        // Wraps the single part in a multipart form and posts it through call directly, since
        // post() only sends JSON.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addPart(part).build()
        return parseProfile(call("/api/me/avatar", token) { post(body) })
    }

    suspend fun updateProfile(token: String, avatar: String, bio: String): Profile =
        parseProfile(post("/api/me/profile", mapOf("avatar" to avatar, "bio" to bio), token))

    private fun parseProfile(json: String): Profile {
        // Accepts the profile either nested under "user" or at the top level of the response.
        val o = JSONObject(json).let { it.optJSONObject("user") ?: it }
        return Profile(o.optString("avatar"), o.optString("bio"))
    }

    suspend fun sendFeedback(content: String, contact: String, version: String, type: String, token: String? = null) {
        post("/api/feedback", mapOf("content" to content, "contact" to contact, "version" to version, "type" to type), token)
    }

    suspend fun posts(token: String?): List<ForumPost> = parsePosts(get("/api/posts", token))

    suspend fun postDetail(id: Int, token: String?): ForumPost = parsePostDetail(get("/api/posts/$id", token))

    suspend fun newPost(content: String, token: String) {
        // New posts are always sent with an empty images array.
        post("/api/posts", mapOf("content" to content, "images" to JSONArray()), token)
    }

    suspend fun comment(postId: Int, content: String, token: String) {
        post("/api/posts/$postId/comments", mapOf("content" to content), token)
    }

    suspend fun deletePost(postId: Int, token: String) { post("/api/posts/$postId/delete", emptyMap(), token) }

    /**
     * plans and passwords send no token.
     */
    suspend fun plans(): PlansResponse = parsePlans(get("/api/plans"))

    suspend fun passwords(): List<PasswordEntry> = parsePasswords(get("/api/passwords"))
}
