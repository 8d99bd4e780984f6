/*
 * Renders the lazy-list row for one index by looking up that weapon in the stored list. Clicking
 * the row writes the weapon into the shared detailState.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.selnenor.app.data.Weapon

class WeaponItemContent(
    private val items: List<Weapon>,
    private val c: DFColors,
    private val detailState: MutableState<Weapon?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(items: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The index must lie within the list, or the lookup throws.
        val weapon = this.items[index]
        val colors = this.c
        val detailState = this.detailState
        // The click handler is rebuilt only when the weapon changes.
        val weaponChanged = composer.changed(weapon)
        var rememberedValue = composer.rememberedValue()
        // On first composition the slot holds Empty, so the lambda is always created once. After
        // that, the cached lambda is reused until the weapon differs.
        if (weaponChanged || rememberedValue === Composer.Companion.Empty) {
            rememberedValue = { detailState.value = weapon }
            composer.updateRememberedValue(rememberedValue)
        }
        WeaponRow(weapon, colors, rememberedValue as Function0<Unit>)
    }
}
