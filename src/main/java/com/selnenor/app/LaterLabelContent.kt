package com.selnenor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selnenor.app.ui.DFColors

// 次要按钮文字
fun LaterLabelContent(p: DFColors): @Composable RowScope.() -> Unit = {
    Text("以后再说", color = p.textSecondary)
}
