/*
 * Renders a single full-width placeholder text row for a lazy list. It shows a fixed message at 13
 * sp in the secondary text color of the DFColors it was constructed with.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class NoWeaponFoundItem(private val c: DFColors) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(items: LazyItemScope, composer: Composer, changed: Int) {
        // Padding of 28 dp on every side comes after fillMaxWidth, so the text is inset inside a
        // row that still spans the full width.
        var modifier = Modifier
            .fillMaxWidth()
            .padding(28.dp)
        Text("\u6ca1\u6709\u627e\u5230\u6b66\u5668", modifier = modifier, fontSize = 13.sp, color = this.c.textSecondary)
    }
}
