package com.selnenor.app.data

/**
 * One loadout build: the weapon it fits, its share code, stats and mod list.
 *
 * @param weapon weapon this build fits.
 * @param code   loadout share code.
 * @param desc   short line describing the build.
 * @param price  price of the build.
 * @param likes  like count.
 * @param uses   use count.
 * @param mods   the build's mods, in display order.
 */
data class BuildPlan(
    val weapon: String,
    val code: String,
    val desc: String,
    val price: Int,
    val likes: Int,
    val uses: Int,
    val mods: List<BuildMod>,
) {
    /** Price in 万 (10,000) units, integer division. */
    val priceW: Int get() = price / 10000

    /** True when the mod list is not empty. */
    val hasMods: Boolean get() = mods.isNotEmpty()
}
