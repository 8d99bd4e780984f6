package com.selnenor.app.data

import android.content.Context
import com.selnenor.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Downloads builds.json, validates it and caches it on disk and in memory,
 *  then returns the new snapshot (or null if anything failed). */
suspend fun BuildPlanStore.refresh(ctx: Context): BuildPlanStore.Snapshot? = withContext(Dispatchers.IO) {
    // Any exception, such as a timeout, becomes null through getOrNull.
    runCatching {
        val conn = (URL(serverUrl("https://builds.example/app/builds.json")).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "DeltaCombatAndroid/${BuildConfig.VERSION_NAME}")
        }
        try {
            val code = conn.responseCode
            // The finally block still disconnects on this early return.
            if (code !in 200..299) return@runCatching null
            val body = conn.inputStream.bufferedReader().use { r -> r.readText() }
            val snap = BuildPlanStore.parse(body)
            // An unparseable or empty feed returns null here, so neither the disk file nor the
            // in-memory cache is replaced.
            if (snap == null || snap.plans.isEmpty()) return@runCatching null
            // Only persist a feed we can actually read.
            runCatching { File(ctx.cacheDir, "builds.json").writeText(body) }
            // This runs even when the disk write above failed.
            BuildPlanStore.cache = snap
            snap
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
