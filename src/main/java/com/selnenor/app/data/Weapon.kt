/*
 * One weapon entry; attrs is null when the JSON has no attrs object.
 */
package com.selnenor.app.data

data class Weapon(
    val id: Long,
    val name: String,
    val pic: String,
    val grade: Int,
    val attrs: WeaponAttrs?
)
