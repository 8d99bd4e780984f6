/*
 * A named group of weapons, built by parseCategories.
 */
package com.selnenor.app.data

data class WeaponCategory(
    val name: String,
    val weapons: List<Weapon>
)
