/*
 * Posts the account-deletion request and reports the result through state holders owned by the
 * caller.
 */
package com.selnenor.app.ui

import androidx.compose.runtime.MutableState

import com.selnenor.app.data.Api
import com.selnenor.app.data.Session

/** 永久删除账号：用 token 和输入的密码请求删除。
 *  成功 = 退出登录 + 关闭删除对话框 + 置 toast；失败时把错误信息写入 toast。 */
private suspend fun deleteAccount(
    token: String,
    pw: MutableState<String>,
    showDelete: MutableState<Boolean>,
    toast: MutableState<String>,
) {
    // Any exception from the request lands in onFailure, and a null message falls back to the
    // default text.
    runCatching {
        Api.post("/api/me/delete", mapOf("password" to pw.value), token)
    }.onSuccess {
        Session.clear()
        showDelete.value = false
        toast.value = "账号已永久删除"
    }.onFailure { toast.value = it.message ?: "删除失败" }
}
