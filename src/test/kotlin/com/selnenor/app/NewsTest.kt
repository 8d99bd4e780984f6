/*
 * Checks the 资讯 tab: the news page URL, the bundled map page served through the WebView client,
 * the guard script injected on page start and finish, and the full-screen mode that hides the tab
 * bar. Each test starts from openTab, after StubRule has reset the app's singletons and appRule
 * has launched the activity, in that order.
 */
package com.selnenor.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selnenor.app.ui.AppNav
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private val mapUrl = "https://appassets.androidplatform.net/assets/map/index.html"
    /**
     * Waits for idle first so the WebView for the current tab is attached; single() fails the test
     * if the decor view holds zero or several WebViews.
     */
    private fun web(): WebView { rule.waitForIdle(); return webViews(rule.activity.window.decorView).single() }
    /**
     * The tab bar counts as shown while any node reads 武器, one of its labels.
     */
    private fun tabBar() = rule.onAllNodesWithText("武器").fetchSemanticsNodes().isNotEmpty()

    @Before fun openTab() { rule.passSplash(); rule.onNodeWithText("资讯").performClick() }

    @Test fun newsLoadsNewsUrl() {
        assertEquals("https://df.qq.com/cp/a20240906main/newslist.html", shadowOf(web()).lastLoadedUrl)
    }

    /**
     * The client's shouldInterceptRequest takes a WebResourceRequest, so one is built by hand for
     * a main-frame GET of the map page.
     */
    @Test fun mapFromAssetsWithGuardAndImmersive() {
        rule.onNodeWithText("地图").performClick()
        val wv = web()
        assertEquals(mapUrl, shadowOf(wv).lastLoadedUrl)
        val client = shadowOf(wv).webViewClient
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(mapUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The !! makes the test fail if the client declines the request; the served bytes must
        // match the asset file read from the module's source tree.
        val body = rule.runOnUiThread { client.shouldInterceptRequest(wv, req) }!!.data.readBytes()
        assertArrayEquals(File("src/main/assets/map/index.html").readBytes(), body)
        val guard = File("src/main/assets/df-map-guard.js").readText()
        rule.runOnUiThread { client.onPageStarted(wv, mapUrl, null) }
        assertEquals(guard, shadowOf(wv).lastEvaluatedJavascript)
        // Evaluating "0" overwrites lastEvaluatedJavascript, so the next assertion only passes if
        // onPageFinished injects the guard again.
        rule.runOnUiThread { wv.evaluateJavascript("0", null); client.onPageFinished(wv, mapUrl) }
        assertEquals(guard, shadowOf(wv).lastEvaluatedJavascript)

        rule.onNodeWithText("全屏").performClick()
        rule.onNodeWithText("退出全屏").assertIsDisplayed(); assertFalse(tabBar()); assertTrue(AppNav.mapImmersive)
        rule.onNodeWithText("退出全屏").performClick()
        rule.onNodeWithText("全屏").assertIsDisplayed(); assertTrue(tabBar())
        rule.onNodeWithText("全屏").performClick()
        // The back press must leave immersive mode and bring the tab bar back, not leave the tab.
        rule.waitForIdle(); rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("全屏").assertIsDisplayed(); assertTrue(tabBar()); assertFalse(AppNav.mapImmersive)
    }
}
