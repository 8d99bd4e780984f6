/*
 * Data types and calls for direct messages. DMApi goes through Api.get and Api.post, so it shares
 * their IO dispatching, bearer auth and exception on a non-2xx status. Its opt* getters turn
 * missing JSON fields into 0, "" or false. DMState holds the unread total as Compose state, so any
 * composable reading unread recomposes when set is called. conversations returns the server's
 * total next to the list but does not write it into DMState itself.
 */
package com.selnenor.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

data class DMOther(val id: Int, val username: String, val avatar: String)

data class DMConversation(
    val userId: Int,
    val other: DMOther,
    val lastPreview: String,
    val lastAt: Long,
    val lastFromSelf: Boolean,
    val unread: Int,
)

data class DMMessage(val id: Int, val fromId: Int, val content: String, val createdAt: Long)

data class DMThread(val other: DMOther?, val readOnly: Boolean, val messages: List<DMMessage>)

/** 私信未读总数（底栏/论坛入口角标）。 */
object DMState {
    /**
     * The private setter leaves set() as the only way to change the count.
     */
    var unread by mutableStateOf(0); private set
    fun set(n: Int) { unread = n }
}

// 私信接口
object DMApi {
    private fun parseOther(o: JSONObject) = DMOther(o.optInt("id"), o.optString("username"), o.optString("avatar"))

    private fun parseMessage(o: JSONObject) =
        DMMessage(o.optInt("id"), o.optInt("fromId"), o.optString("content"), o.optLong("createdAt"))

    /** 会话列表与未读总数。 */
    suspend fun conversations(token: String): Pair<List<DMConversation>, Int> {
        val root = JSONObject(Api.get("/api/dm/conversations", token))
        val arr = root.optJSONArray("conversations")
        // A missing array gives an empty range, so arr!! is only reached when arr is non-null.
        val list = (0 until (arr?.length() ?: 0)).map {
            val o = arr!!.getJSONObject(it)
            DMConversation(
                o.optInt("userId"), parseOther(o.optJSONObject("other") ?: JSONObject()),
                o.optString("lastPreview"), o.optLong("lastAt"), o.optBoolean("lastFromSelf"), o.optInt("unread"),
            )
        }
        return list to root.optInt("unread")
    }

    suspend fun thread(userId: Int, token: String): DMThread {
        val root = JSONObject(Api.get("/api/dm/$userId", token))
        val arr = root.optJSONArray("messages")
        return DMThread(
            root.optJSONObject("other")?.let { parseOther(it) },
            root.optBoolean("readOnly"),
            (0 until (arr?.length() ?: 0)).map { parseMessage(arr!!.getJSONObject(it)) },
        )
    }

    suspend fun unread(token: String): Int = JSONObject(Api.get("/api/dm/unread", token)).optInt("unread")

    suspend fun send(userId: Int, token: String, content: String): DMMessage =
        parseMessage(JSONObject(Api.post("/api/dm/$userId", mapOf("content" to content), token)).getJSONObject("message"))
}
