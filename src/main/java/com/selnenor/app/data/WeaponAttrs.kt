/*
 * Weapon stats, all nullable, so stats missing from the JSON stay null instead of zero.
 */
package com.selnenor.app.data

data class WeaponAttrs(
    val damage: Int?,
    val armorDamage: Int?,
    val range: Int?,
    val recoil: Int?,
    val control: Int?,
    val stable: Int?,
    val hipShot: Int?,
    val fireRate: Int?,
    val capacity: Int?,
    val fireMode: String?,
    val muzzleVelocity: Int?,
    val caliber: String?
)
