/*
 * Parses assets/weapons.json once and caches the root, then filters categories and gun codes from
 * it.
 */
package com.selnenor.app.data

import android.content.Context
import org.json.JSONObject

/** 内置武器库（assets/weapons.json）：类别、武器与改枪码。 */
object WeaponStore {
    private var root: JSONObject? = null

    /**
     * A read or parse failure caches an empty object, so the file is never retried.
     */
    private fun data(ctx: Context): JSONObject = root ?: runCatching {
        JSONObject(ctx.assets.open("weapons.json").bufferedReader().use { it.readText() })
    }.getOrDefault(JSONObject()).also { root = it }

    fun categories(ctx: Context): List<WeaponCategory> = parseCategories(data(ctx))

    fun codesFor(ctx: Context, name: String): List<GunCode> = parseCodes(data(ctx)).filter { it.weapon == name }
}
