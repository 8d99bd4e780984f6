/*
 * Callback that stores each string it receives in the given nullable toast state.
 */
package com.selnenor.app.ui

import androidx.compose.runtime.MutableState

/**
 * 把 Toast 文本写入状态的回调。
 */
private class ToastSetter(private val toast: MutableState<String?>) : (String) -> Unit {
    override fun invoke(s: String) {
        toast.value = s
    }
}
