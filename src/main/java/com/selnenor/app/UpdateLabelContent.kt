package com.selnenor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selnenor.app.ui.DFColors

// 主按钮文字
fun UpdateLabelContent(colors: DFColors): @Composable RowScope.() -> Unit = {
    Text("去官网更新", color = colors.olive)
}
