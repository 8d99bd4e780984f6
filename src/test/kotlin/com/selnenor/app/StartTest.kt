/*
 * Checks startup: the splash WebView loads its bundled page and has the AndroidSplash bridge, and
 * once the splash passes, it is removed and the plan tab shows with all five tab labels.
 */
package com.selnenor.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    @Test fun splashThenPlanTabWithFiveTabs() {
        val splash = webViews(rule.activity.window.decorView).single()
        assertEquals("file:///android_asset/splash/index.html", shadowOf(splash).lastLoadedUrl)
        // The bridge must be registered before the page can call it to end the splash early.
        assertNotNull(shadowOf(splash).getJavascriptInterface("AndroidSplash"))
        rule.passSplash()
        // After the splash passes, no WebView may remain in the view tree.
        assertTrue(webViews(rule.activity.window.decorView).isEmpty())
        for (label in listOf("武器", "资讯", "卡战备", "论坛", "我的")) rule.onNodeWithText(label).assertIsDisplayed()
        rule.onNodeWithText("按预算出方案 ›").assertIsDisplayed()
    }
}
