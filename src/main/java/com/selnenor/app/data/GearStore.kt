/*
 * Keeps a gear snapshot available offline and picks a helmet, armor and optional vest loadout
 * within a budget. local reads the cache file first, then the bundled asset, and otherwise returns
 * an empty snapshot; refresh fetches over HTTP on the IO dispatcher. Both paths use the same
 * parse, and a successful refresh writes the cache file that local reads first on its next call.
 */
package com.selnenor.app.data

import android.content.Context
import com.selnenor.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object GearStore {
    private val REMOTE: String get() = serverUrl("https://gear-data.example/app/gear.json")

    /** 先读本地(缓存→内置)，保证离线可用 */
    fun local(ctx: Context): GearSnapshot {
        runCatching {
            val f = File(ctx.cacheDir, "gear.json")
            // If the cached file is missing or fails to parse, the bundled asset is tried instead.
            if (f.exists()) parse(f.readText())?.let { return it }
        }
        runCatching {
            val text = ctx.assets.open("gear.json").bufferedReader().use { it.readText() }
            parse(text)?.let { s -> return s }
        }
        // Reached only when neither source parses, giving no items and an empty update string.
        return GearSnapshot(emptyList(), "")
    }

    /** 后台拉取最新快照。解析成功且非空才覆盖本地缓存，失败返回 null，不影响离线数据。 */
    suspend fun refresh(ctx: Context): GearSnapshot? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(REMOTE).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "DeltaCombatAndroid/${BuildConfig.VERSION_NAME}")
            }
            try {
                if (conn.responseCode in 200..299) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    // A response with no items returns null and leaves the cache untouched; the
                    // raw response text is what gets cached.
                    parse(text)?.takeIf { it.items.isNotEmpty() }?.also {
                        // A failed cache write is ignored, so the fetched snapshot is still
                        // returned.
                        runCatching { File(ctx.cacheDir, "gear.json").writeText(text) }
                    }
                } else null
            } finally {
                // Runs on non-2xx responses and on read or parse failures as well.
                conn.disconnect()
            }
        }.getOrNull()
    }

    internal fun parse(text: String): GearSnapshot? = runCatching {
        val root = JSONObject(text)
        val arr = root.optJSONArray("items") ?: return@runCatching null
        val out = ArrayList<GearItem>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws on a non-object entry, and runCatching turns that into a null
            // snapshot; missing fields default to 0 or an empty string.
            val o = arr.getJSONObject(i)
            out.add(
                GearItem(
                    name = o.optString("n"),
                    type = o.optString("t"),
                    lv = o.optInt("lv"),
                    dur = o.optInt("dur"),
                    aim = o.optInt("aim"),
                    move = o.optInt("move"),
                    snd = o.optInt("snd"),
                    price = o.optInt("p"),
                    price7 = o.optInt("p7"),
                    bl = o.optDouble("bl", 0.0),
                    score = o.optDouble("score", 0.0),
                ),
            )
        }
        GearSnapshot(out, root.optString("updated"))
    }.getOrNull()

    /**
     * 给定余额与候选装备，挑一套配装。
     * 返回 Triple(头盔, 护甲, 胸挂)，胸挂可为空；缺头盔或护甲、或余额不足时返回 null。
     * 评分：总价不能超余额；以三件 score 之和为基础；
     * 头盔-护甲 Lv 同档 +6、差 1 档 +3；护甲-胸挂 Lv 同档 +4、差 1 档 +2；不带胸挂 -3。
     */
    fun pickLoadout(items: List<GearItem>, remaining: Int): Triple<GearItem, GearItem, GearItem?>? {
        if (remaining <= 0) return null
        val helms = items.filter { it.type == "头盔" }
        val arms = items.filter { it.type == "护甲" }
        val vests = items.filter { it.type == "胸挂" }
        if (helms.isEmpty() || arms.isEmpty()) return null

        var best: Triple<GearItem, GearItem, GearItem?>? = null
        var bestScore = Double.NEGATIVE_INFINITY
        // The leading null stands for no vest. With helmet lv 4 score 10, armor lv 4 score 12 and
        // vest lv 3 score 5, the total is 10+12+5+6+2=35, while going without the vest gives
        // 10+12+6-3=25.
        for (h in helms) for (a in arms) for (v in (listOf(null) + vests)) {
            val cost = h.price + a.price + (v?.price ?: 0)
            if (cost > remaining) continue
            var s = h.score + a.score + (v?.score ?: 0.0)
            val dHa = kotlin.math.abs(h.lv - a.lv)
            s += when { dHa == 0 -> 6.0; dHa == 1 -> 3.0; else -> 0.0 }
            if (v != null) {
                val dAv = kotlin.math.abs(a.lv - v.lv)
                s += when { dAv == 0 -> 4.0; dAv == 1 -> 2.0; else -> 0.0 }
            } else s -= 3.0
            // The strict comparison keeps the first combination on ties, so list order decides.
            if (s > bestScore) { bestScore = s; best = Triple(h, a, v) }
        }
        // Null when every combination costs more than remaining.
        return best
    }
}
