/*
 * Passes a JavaScript done() call on to a Kotlin callback, which runs on the main looper.
 */
package com.selnenor.app

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

// JavaScript → Kotlin：开屏动画结束
class SplashDoneBridge(private val onDone: () -> Unit) {
    @JavascriptInterface
    fun done() {
        // JavascriptInterface 不在主线程回调；切回主线程再执行 onDone
        Handler(Looper.getMainLooper()).post { onDone() }
    }
}
