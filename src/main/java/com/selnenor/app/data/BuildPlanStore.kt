/*
 * Loads and ranks weapon build plans from a JSON feed. `local` reads a cached copy from the app
 * cache directory, falls back to the bundled asset, and returns an empty snapshot if both fail.
 * `refresh` fetches the feed on the IO dispatcher and, on success, rewrites that cache file and
 * sets `cache`. Both paths go through `parse`, and `recommend` scores a plan list against a
 * budget.
 */
package com.selnenor.app.data

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

object BuildPlanStore {
    private val REMOTE: String get() = serverUrl("https://builds.example/app/builds.json")
    /**
     * Only `refresh` assigns this, after a successful fetch; `local` neither reads nor sets it.
     */
    internal var cache: Snapshot? = null

    data class Snapshot(val plans: List<BuildPlan>, val updated: String)

    fun local(ctx: Context): Snapshot {
        runCatching {
            val file = File(ctx.cacheDir, "builds.json")
            if (file.exists()) {
                // A cache file that fails to parse falls through to the bundled asset.
                parse(file.readText())?.let { return it }
            }
        }
        return runCatching {
            ctx.assets.open("builds.json").bufferedReader().use { parse(it.readText()) }
        }.getOrNull() ?: Snapshot(emptyList(), "")
    }

    suspend fun refresh(ctx: Context): Snapshot? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(REMOTE).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "DeltaCombatAndroid/3.1.4")
            }
            try {
                val code = conn.responseCode
                // Any non-2xx status returns null and leaves both the cache file and `cache` as
                // they were.
                if (code !in 200..299) return@withContext null
                val raw = conn.inputStream.bufferedReader().use { it.readText() }
                // A feed with no plans counts as a failure, so it never replaces a good cached
                // copy.
                val parsed = parse(raw)?.takeIf { it.plans.isNotEmpty() } ?: return@withContext null
                // The raw text is saved so the next `local` call sees it; a failed write is
                // ignored.
                runCatching { File(ctx.cacheDir, "builds.json").writeText(raw) }
                cache = parsed
                parsed
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }

    internal fun parse(raw: String): Snapshot? = runCatching {
        val root = JSONObject(raw)
        // A root without a "plans" array yields null rather than an empty snapshot.
        val arr = root.optJSONArray("plans") ?: return@runCatching null
        val plans = ArrayList<BuildPlan>(arr.length())
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            val mods = ArrayList<BuildMod>()
            p.optJSONArray("m")?.let { marr ->
                for (j in 0 until marr.length()) {
                    val mm = marr.getJSONArray(j)
                    // Mod entries with fewer than four items are skipped, and numeric text that
                    // fails to parse becomes 0.
                    if (mm.length() >= 4) {
                        mods.add(BuildMod(
                            mm.optString(0),
                            mm.optString(1),
                            mm.optString(2).toIntOrNull() ?: 0,
                            mm.optString(3).toIntOrNull() ?: 0
                        ))
                    }
                }
            }
            plans.add(BuildPlan(
                weapon = p.optString("w"),
                code = p.optString("c"),
                desc = p.optString("d"),
                price = p.optInt("p"),
                likes = p.optInt("l"),
                uses = p.optInt("u"),
                mods = mods
            ))
        }
        Snapshot(plans, root.optString("updated"))
    }.getOrNull()

    fun recommend(plans: List<BuildPlan>, budget: Int, limit: Int = 3): List<BuildPlan> {
        if (budget <= 0) return emptyList()
        // Plans priced at 0 or below are never eligible.
        val eligible = plans.filter { it.price in 1..budget }
        if (eligible.isEmpty()) return emptyList()
        // The floor of 1 keeps the `ln(maxU + 1.0)` denominator at least ln 2, so it is never
        // zero.
        val maxU = eligible.maxOf { it.uses }.coerceAtLeast(1)
        val maxL = eligible.maxOf { it.likes }.coerceAtLeast(1)
        // With a budget of 1000, the target is 850: a price of 850 gets closeness 1.0, 1000 gets
        // 0.85 and 100 gets 0.25.
        val target = budget * 0.85
        // Weighted mix of price closeness to the target, popularity and likes, with a bonus for listed mods
        fun score(b: BuildPlan): Double {
            val closeness = max(0.0, 1 - abs(b.price - target) / budget)
            val use = ln(b.uses + 1.0) / ln(maxU + 1.0)
            val like = ln(b.likes + 1.0) / ln(maxL + 1.0)
            return closeness * 0.45 + use * 0.35 + like * 0.20 + if (b.hasMods) 0.06 else 0.0
        }
        val picked = ArrayList<BuildPlan>()
        val used = HashSet<String>()
        // Only the highest-scoring plan per weapon is kept, so fewer than `limit` distinct weapons
        // gives a shorter list.
        for (b in eligible.sortedByDescending { score(it) }) {
            if (used.add(b.weapon)) picked.add(b)
            if (picked.size == limit) break
        }
        return picked
    }
}
