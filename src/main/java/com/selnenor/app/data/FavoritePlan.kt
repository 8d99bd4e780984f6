/*
 * Holds one saved loadout and converts it to and from JSONObject: toJson writes null gear as empty
 * strings, and from turns blank gear back into null, so missing gear stays null after a round
 * trip.
 */
package com.selnenor.app.data

import org.json.JSONObject

// 收藏配装：保存一条配装结果（代码/武器/描述/价格/装备名），可与 JSON 互相转换。
data class FavoritePlan(
    val code: String,
    val weapon: String,
    val desc: String,
    val price: Int,
    val helmet: String?,
    val armor: String?,
    val rig: String?,
    val savedAt: Long
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("code", code); put("weapon", weapon); put("desc", desc)
        put("price", price); put("helmet", helmet ?: "")
        put("armor", armor ?: ""); put("rig", rig ?: "")
        put("savedAt", savedAt)
    }
    /**
     * Drops null or blank gear names, so helmet "A", armor null and rig "B" give "A · B"; with no
     * gear the result is an empty string.
     */
    val gearText: String get() = listOfNotNull(helmet, armor, rig).filter { it.isNotBlank() }.joinToString(" · ")
    /**
     * Integer division truncates, so a price of 129999 gives 12.
     */
    val priceW: Int get() = price / 10000

    companion object {
        /**
         * Missing keys fall back to the opt defaults, an empty string or 0, so the result is never
         * null.
         */
        fun from(o: JSONObject) = FavoritePlan(
            o.optString("code"), o.optString("weapon"), o.optString("desc"),
            o.optInt("price"), o.optString("helmet").ifBlank { null },
            o.optString("armor").ifBlank { null }, o.optString("rig").ifBlank { null },
            o.optLong("savedAt")
        )
    }
}
