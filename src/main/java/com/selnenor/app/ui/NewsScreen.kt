/*
 * Shows a two-tab screen that switches between a remote news page and a map page served from the
 * app's assets, each in its own WebView. The selected tab index decides which WebView exists. The
 * map WebView reports element fullscreen through onShowCustomView and onHideCustomView, which fill
 * or clear customView and customCallback and set AppNav.mapImmersive. That flag, together with the
 * map tab being selected, hides the tab bar. While a custom view is showing, a back press goes to
 * its callback instead of the normal back handling.
 */
package com.selnenor.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

private const val NEWS_URL = "https://df.qq.com/cp/a20240906main/newslist.html"
private const val MAP_URL = "https://appassets.androidplatform.net/assets/map/index.html"

// 读取 assets 中的防护脚本，失败时返回空串
private fun loadGuardScript(ctx: Context): String =
    runCatching {
        // Any failure, such as a missing asset or a read error, is caught and yields an empty
        // string, which later turns off script injection; use closes the reader either way.
        ctx.assets.open("df-map-guard.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrDefault("")

@Composable
@SuppressLint("SetJavaScriptEnabled")
fun NewsScreen() {
    // 0 is the news tab and 1 the map tab, matching the indices of the label list below.
    var tab by remember { mutableStateOf(0) }
    var customView by remember { mutableStateOf<View?>(null) }
    // Both are filled only by the map WebView's onShowCustomView and cleared in onHideCustomView;
    // a non-null customView is what enables the BackHandler and draws the overlay.
    var customCallback by remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    // 切走地图 tab 时自动退出沉浸态
    LaunchedEffect(tab) { if (tab != 1) AppNav.mapImmersive = false }
    // The map-tab check means a stale true flag never hides the tab bar on the news tab, even
    // before the LaunchedEffect above has reset it.
    val immersive = tab == 1 && AppNav.mapImmersive

    // 全屏时系统返回键先退出全屏
    BackHandler(enabled = customView != null) { customCallback?.onCustomViewHidden() }

    val ctx = LocalContext.current
    // 地图页加载时注入的脚本（assets/df-map-guard.js）
    val guardScript = remember { loadGuardScript(ctx) }

    Column(Modifier.fillMaxSize().background(dfc.background)) {
        // In immersive mode the tab bar is left out entirely, giving the content Box the whole
        // column.
        if (!immersive) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(dfc.backgroundDeep)
                .border(1.dp, dfc.border, RoundedCornerShape(10.dp))
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The list index is written straight into tab on click, so label order must match the
            // tab values tested below.
            listOf("资讯", "地图").forEachIndexed { idx, label ->
                val selected = tab == idx
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected) dfc.amber else dfc.backgroundDeep)
                        .clickable { tab = idx }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label,
                        color = if (selected) dfc.backgroundDeep else dfc.textSecondary,
                        fontSize = 13.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }
        }
        Box(Modifier.fillMaxSize()) {
        // Only one WebView exists at a time; switching tabs removes and destroys the other one, and
        // its factory runs again on return, reloading the page.
        if (tab == 0) {
            // 资讯：官网新闻列表
            AndroidView(
                factory = {
                    WebView(it).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = WebViewClient()
                        // Fully transparent, so the Column's background shows until the page
                        // paints.
                        setBackgroundColor(0x00000000)
                        loadUrl(NEWS_URL)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.destroy() }
            )
        } else {
            // 地图：通过 WebViewAssetLoader 从 app 的 assets/map/ 加载本地页面
            AndroidView(
                factory = {
                    val loader = WebViewAssetLoader.Builder()
                        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(it))
                        .build()
                    WebView(it).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // With wide viewport and overview mode off, the page lays out at the
                        // WebView's own width instead of a wider viewport scaled down to fit.
                        settings.useWideViewPort = false
                        settings.loadWithOverviewMode = false
                        // Lets the page start media playback without a user tap.
                        settings.mediaPlaybackRequiresUserGesture = false
                        // Requests under the /assets/ path on the loader's default domain are
                        // answered from the app's assets, which is how MAP_URL resolves; for any
                        // other URL the loader returns null and the WebView fetches it normally.
                        webViewClient = object : WebViewClientCompat() {
                            // 由 assetLoader 提供 appassets 域名下的本地资源
                            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                                loader.shouldInterceptRequest(request.url)
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                super.onPageStarted(view, url, favicon)
                                // The script is evaluated here and again in onPageFinished, once
                                // early in each page load and once on the finished document;
                                // runCatching drops any exception from the call.
                                if (guardScript.isNotEmpty()) runCatching { view?.evaluateJavascript(guardScript, null) }
                            }
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // Same guard as in onPageStarted: with an empty script nothing is
                                // injected.
                                if (guardScript.isNotEmpty()) runCatching { view?.evaluateJavascript(guardScript, null) }
                            }
                        }
                        webChromeClient = object : WebChromeClient() {
                            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                                // Page console output goes to logcat as message, source and line;
                                // returning true marks the message as handled.
                                Log.i("WebViewConsole", "${cm.message()} @${cm.sourceId()}:${cm.lineNumber()}")
                                return true
                            }
                            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                                // If a previous custom view is still tracked, its callback is told
                                // it was hidden before being replaced, so only one callback is
                                // held at a time.
                                customCallback?.onCustomViewHidden()
                                customCallback = callback
                                customView = view
                                // 元素全屏也进入沉浸态
                                AppNav.mapImmersive = true
                            }
                            override fun onHideCustomView() {
                                // Clearing the view first removes the overlay; the callback is
                                // then notified and dropped, and immersive mode ends together with
                                // the element fullscreen.
                                customView = null
                                customCallback?.onCustomViewHidden()
                                customCallback = null
                                AppNav.mapImmersive = false
                            }
                        }
                        // Fixed page background color shown while the map page loads.
                        setBackgroundColor(android.graphics.Color.parseColor("#0B0E11"))
                        loadUrl(MAP_URL)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.destroy() }
            )
            // 右上角切换沉浸（全屏）状态的按钮
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 10.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .border(1.dp, dfc.olive.copy(alpha = 0.85f), RoundedCornerShape(8.dp))
                    .clickable { AppNav.mapImmersive = !AppNav.mapImmersive }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // The button sits outside the tab bar that immersive mode hides, so it stays
                // visible and is the on-screen way back out; its label and color follow immersive.
                Text(
                    if (immersive) "退出全屏" else "全屏",
                    color = if (immersive) dfc.amberBright else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // 元素全屏时用页面提供的自定义视图覆盖内容区
        customView?.let { v -> AndroidView({ v }, modifier = Modifier.fillMaxSize().background(Color.Black)) }
        }
    }
}
