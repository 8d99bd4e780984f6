/*
 * Holds the session token and forum user as Compose state, so UI that reads them redraws when they
 * change, and mirrors both into a private SharedPreferences file. Call init first, because until
 * then writes stay in memory only.
 */
package com.selnenor.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONException
import org.json.JSONObject

// ─────────────────────────────────────────────
// 鉴权模型
// ─────────────────────────────────────────────
object Session {
    private var prefs: SharedPreferences? = null
    var token: String? by mutableStateOf(null); private set
    var user: ForumUser? by mutableStateOf(null); private set
    var onlineSeconds: Int by mutableStateOf(0); private set
    /**
     * Needs both values, so a stored token whose saved user fails to parse counts as logged out.
     */
    val isLoggedIn: Boolean get() = token != null && user != null

    fun init(ctx: Context) {
        // Uses the application context so the singleton holds no Activity; later calls keep the
        // first prefs but re-read both values.
        if (prefs == null) prefs = ctx.applicationContext.getSharedPreferences("df_session", Context.MODE_PRIVATE)
        token = prefs?.getString("token", null)
        // Bad stored JSON is ignored and user keeps its current value.
        prefs?.getString("user_json", null)?.let { runCatching { user = parseUser(JSONObject(it)) } }
    }
    @Throws(JSONException::class)
    fun persist(t: String, u: ForumUser) {
        token = t; user = u
        // Saves the user as a JSON string under user_json, the key that init restores from.
        prefs?.edit()?.putString("token", t)?.putString("user_json", JSONObject().apply {
            put("id", u.id); put("username", u.username); put("bio", u.bio)
            put("avatar", u.avatar); put("role", u.role)
        }.toString())?.apply()
    }
    @Throws(JSONException::class)
    fun updateUser(u: ForumUser) { user = u; token?.let { persist(it, u) } }
    fun setOnline(sec: Int) { onlineSeconds = sec }
    fun clear() { token = null; user = null; onlineSeconds = 0; prefs?.edit()?.remove("token")?.remove("user_json")?.apply() }
}
