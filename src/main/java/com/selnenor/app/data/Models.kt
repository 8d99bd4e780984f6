/*
 * Turns JSON text into immutable model objects using org.json. parsePlans walks maps, then each
 * map's plans, then each plan's items, building the innermost list first so every parent is
 * created with its finished children. parsePasswords reads one flat array into PasswordEntry
 * values. Missing scalar fields become empty strings or zero instead of failing.
 */
package com.selnenor.app.data

import org.json.JSONArray
import org.json.JSONObject

data class PlansResponse(
    val maps: List<GameMap> = emptyList(),
    val syncedAt: String = "",
)

data class GameMap(
    val name: String,
    val difficulty: String,
    val entryCombatValue: Int,
    val updated: String,
    val plans: List<CombatPlan> = emptyList(),
)

data class CombatPlan(
    val name: String,
    val combatValue: Int,
    val cost: Int,
    val saved: Int,
    val items: List<PlanItem> = emptyList(),
)

data class PlanItem(
    val name: String,
    val type: String,
    val price: Int,
)

/** 解析 plans JSON;缺失的数组按空处理 */
fun parsePlans(json: String): PlansResponse {
    /**
     * Malformed JSON throws JSONException here, and neither parser catches it.
     */
    val root = JSONObject(json)
    val mapsArr = root.optJSONArray("maps") ?: JSONArray()
    val maps = buildList {
        for (i in 0 until mapsArr.length()) {
            // getJSONObject throws if an entry is not an object, so one bad entry aborts the whole
            // parse.
            val m = mapsArr.getJSONObject(i)
            val plansArr = m.optJSONArray("plans") ?: JSONArray()
            val plans = buildList {
                for (j in 0 until plansArr.length()) {
                    val p = plansArr.getJSONObject(j)
                    val itemsArr = p.optJSONArray("items") ?: JSONArray()
                    val items = buildList {
                        for (k in 0 until itemsArr.length()) {
                            val it = itemsArr.getJSONObject(k)
                            // optInt yields 0 for a missing price, and optString yields an empty
                            // string for a missing name or type.
                            add(PlanItem(
                                name = it.optString("name"),
                                type = it.optString("type"),
                                price = it.optInt("price"),
                            ))
                        }
                    }
                    add(CombatPlan(
                        name = p.optString("name"),
                        combatValue = p.optInt("combatValue"),
                        cost = p.optInt("cost"),
                        saved = p.optInt("saved"),
                        items = items,
                    ))
                }
            }
            add(GameMap(
                name = m.optString("name"),
                difficulty = m.optString("difficulty"),
                entryCombatValue = m.optInt("entryCombatValue"),
                updated = m.optString("updated"),
                plans = plans,
            ))
        }
    }
    /**
     * syncedAt is read from the root object after all maps are built, and is empty when absent.
     */
    return PlansResponse(maps = maps, syncedAt = root.optString("syncedAt"))
}

/**
 * 解析密码列表;没有可用的列表时返回空列表。
 * 兼容字段别名:map/name、code/password。
 */
fun parsePasswords(json: String): List<PasswordEntry> {
    val root = JSONObject(json)
    // The first key holding an array wins, so passwords takes precedence over maps, and maps over
    // list.
    val arr = root.optJSONArray("passwords")
        ?: root.optJSONArray("maps")
        ?: root.optJSONArray("list")
        ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // An empty or missing map falls back to name, so {"name":"A","password":"9"} gives map
            // A, code 9 and an empty date.
            val map = o.optString("map").ifEmpty { o.optString("name") }
            val code = o.optString("code").ifEmpty { o.optString("password") }
            add(PasswordEntry(map = map, code = code, date = o.optString("date")))
        }
    }
}
