/*
 * Holds a palette and, when invoked inside a row, draws the delete-confirm label in that palette's
 * red.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 删除确认 TextButton 的红色「确定删除」文字。 */
internal class DeleteConfirmLabel(private val c: DFColors) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("确定删除", color = c.red)
    }
}
