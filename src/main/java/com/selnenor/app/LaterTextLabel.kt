package com.selnenor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selnenor.app.ui.DFColors

// TextButton content: the "later" label in secondary text colour.
internal fun laterTextLabel(colors: DFColors): @Composable RowScope.() -> Unit = {
    Text("以后再说", color = colors.textSecondary)
}
