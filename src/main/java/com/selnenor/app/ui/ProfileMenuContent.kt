/*
 * Draws the profile menu's two rows. Signing out clears the session right away, while account
 * deletion only opens the dialog through shared state.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selnenor.app.data.Session

/** MenuCard 内容：「退出登录」与「注销账号」两行菜单，中间一条分隔线。 */
private class ProfileMenuContent(
    private val c: DFColors,
    private val toast: MutableState<String>,
    private val showDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // remember keeps one lambda instance across recompositions, so MenuRow receives a stable
        // onClick.
        MenuRow("退出登录", c, onClick = remember {
            {
                Session.clear(); toast.value = "已退出登录"
            }
        })
        Divider(color = c.border.copy(0.4f))
        MenuRow("注销账号", c, danger = true, onClick = remember { { showDelete.value = true } })
    }
}
