/*
 * Turns JSON into weapon, category and gun-code models, using defaults for missing fields instead
 * of failing.
 */
package com.selnenor.app.data

import org.json.JSONObject

/**
 * optInt alone gives 0 for an absent key, so a missing stat would look like a real 0.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

/**
 * A missing id or grade becomes 0, and an empty fireMode or caliber becomes null.
 */
internal fun parseWeapon(o: JSONObject): Weapon = Weapon(
    id = o.optLong("id"),
    name = o.optString("name"),
    pic = o.optString("pic"),
    grade = o.optInt("grade"),
    attrs = o.optJSONObject("attrs")?.let { a ->
        WeaponAttrs(
            a.optIntOrNull("damage"), a.optIntOrNull("armorDamage"), a.optIntOrNull("range"),
            a.optIntOrNull("recoil"), a.optIntOrNull("control"), a.optIntOrNull("stable"),
            a.optIntOrNull("hipShot"), a.optIntOrNull("fireRate"), a.optIntOrNull("capacity"),
            a.optString("fireMode").ifEmpty { null }, a.optIntOrNull("muzzleVelocity"),
            a.optString("caliber").ifEmpty { null },
        )
    },
)

internal fun parseCategories(root: JSONObject): List<WeaponCategory> {
    val arr = root.optJSONArray("categories") ?: return emptyList()
    return (0 until arr.length()).map { i ->
        val c = arr.getJSONObject(i)
        val ws = c.optJSONArray("weapons")
        // With no weapons array the range is empty, so ws!! never runs on null.
        WeaponCategory(c.optString("name"), (0 until (ws?.length() ?: 0)).map { parseWeapon(ws!!.getJSONObject(it)) })
    }
}

internal fun parseCodes(root: JSONObject): List<GunCode> {
    val arr = root.optJSONArray("codes") ?: return emptyList()
    // getJSONObject throws if an entry is not an object, which fails the whole parse.
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        GunCode(o.optString("weapon"), o.optString("code"), o.optString("description"), o.optString("value"), o.optString("likes"))
    }
}
