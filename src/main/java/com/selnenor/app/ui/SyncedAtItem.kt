/*
 * Shows resp.syncedAt after a fixed prefix as a small, full-width line in the secondary text
 * color, with 4 dp of top padding.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.PlansResponse

/**
 * [PlanScreen] 同步时间项（显示 resp.syncedAt）。
 */
internal class SyncedAtItem(private val resp: PlansResponse, private val colors: DFColors) {
    @Composable
    fun LazyItemScope.Content() {
        // ISO 时间：把 "T" 换成空格并去掉结尾的 "Z"
        val s = "数据更新于 ${resp.syncedAt.replace("T", " ").removeSuffix("Z")}"
        Text(
            text = s,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
    }
}
