/*
 * Holds favorite plans in a Compose-observable list and mirrors it to SharedPreferences as one
 * JSON array. init must run first; before it, loading is skipped and persist writes nothing, so
 * changes stay in memory. Entries are matched by code, and each toggle or remove rewrites the
 * whole stored array.
 */
package com.selnenor.app.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import org.json.JSONArray

/** 收藏（本地，SharedPreferences）。 */
object Favorites {
    /** 收藏列表（内存，Compose 可观察；变更走 toggle/remove）。 */
    val items = mutableStateListOf<FavoritePlan>()

    private const val PREF = "favorites"
    private const val KEY = "fav_plans_v1"
    private lateinit var ctx: Context

    fun init(context: Context) {
        // Only the first call counts; later calls keep the first context and do not reload.
        if (this::ctx.isInitialized) return
        ctx = context.applicationContext
        load()
    }

    private fun prefs() = if (this::ctx.isInitialized) ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE) else null

    private fun load() {
        val p = prefs() ?: return
        val raw = p.getString(KEY, null) ?: return
        // Any parse failure leaves the list untouched, since clear runs only after every entry is
        // read.
        runCatching {
            val arr = JSONArray(raw)
            val loaded = (0 until arr.length()).map { FavoritePlan.from(arr.getJSONObject(it)) }
            items.clear(); items.addAll(loaded)
        }
    }

    private fun persist() {
        val arr = JSONArray(); items.forEach { arr.put(it.toJson()) }
        prefs()?.edit()?.putString(KEY, arr.toString())?.apply()
    }

    fun contains(code: String) = items.any { it.code == code }

    /** 有则删、无则加（加到最前）；返回收藏后的状态（true=已收藏）。 */
    fun toggle(item: FavoritePlan): Boolean {
        val idx = items.indexOfFirst { it.code == item.code }
        return if (idx >= 0) { items.removeAt(idx); persist(); false }
        else { items.add(0, item); persist(); true }
    }

    fun remove(code: String) { items.removeAll { it.code == code }; persist() }
}
