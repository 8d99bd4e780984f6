/*
 * Tests the app shell: ending the splash through its JavaScript bridge, switching tabs, back
 * presses closing layers, and the update dialog with its optional and forced forms. Stub update
 * fields set in a test are put back to version 3.1.8 with no notes by StubRule before the next
 * test.
 */
package com.selnenor.app

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selnenor.app.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // 我的收藏 › in view without scrolling
class ShellTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /**
     * True when no node shows the text, merged or not; it avoids the failure an assertion on a
     * missing node would throw.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    /**
     * The back press goes through the activity's dispatcher on the UI thread, after idle so the
     * layer to close is composed.
     */
    private fun back() { rule.waitForIdle(); rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }

    @Test fun splashDoneEndsSplashEarly() {
        val start = rule.mainClock.currentTime
        // The bridge is called by reflection, as the splash page would through JavaScript.
        val bridge = shadowOf(webViews(rule.activity.window.decorView).single()).getJavascriptInterface("AndroidSplash")
        bridge.javaClass.getMethod("done").invoke(bridge)
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitUntil(2000) { webViews(rule.activity.window.decorView).isEmpty() }
        // Ending early means the splash must be gone well inside its 5.4 s timer on the test
        // clock.
        assertTrue(rule.mainClock.currentTime - start < 5400)
        rule.onNodeWithText("按预算出方案 ›").assertIsDisplayed()
    }

    @Test fun tabsSwitchAndBackClosesLayers() {
        rule.passSplash()
        rule.onNodeWithText("武器").performClick(); rule.onNodeWithText("搜索武器…").assertIsDisplayed()
        rule.onNodeWithText("资讯").performClick(); rule.onNodeWithText("地图").assertIsDisplayed()
        // Once the news tab opens, 资讯 shows twice, once on the tab bar.
        assertEquals(2, rule.onAllNodesWithText("资讯").fetchSemanticsNodes().size)
        rule.onNodeWithText("论坛").performClick(); rule.onNodeWithText("发帖").assertIsDisplayed()
        rule.onNodeWithText("我的").performClick(); rule.onNodeWithText("未登录").assertIsDisplayed()
        rule.onNodeWithText("卡战备").performClick()
        rule.waitUntil(10_000) { gone("正在加载卡战备数据…") }   // the plan tab reloads; click once its cards stand still
        rule.onNodeWithText("我的收藏 ›").performClick(); rule.onNodeWithText("我的收藏").assertIsDisplayed()
        back()
        assertTrue(gone("我的收藏")); rule.onNodeWithText("按预算出方案 ›").assertIsDisplayed()
        // Back from another tab returns to the plan tab instead of leaving the app.
        rule.onNodeWithText("我的").performClick(); back()
        assertTrue(gone("未登录")); rule.onNodeWithText("按预算出方案 ›").assertIsDisplayed()
    }

    @Test fun newerVersionShowsNotesAndLaterCloses() {
        Stub.server.latestVersion = "3.2.0"; Stub.server.updateNotes = "修复闪退"
        rule.passSplash()
        rule.waitForText("发现新版本 3.2.0")
        rule.onNodeWithText("修复闪退").assertIsDisplayed()
        rule.onNodeWithText("稍后").performClick()
        assertTrue(gone("发现新版本 3.2.0"))
    }

    @Test fun forcedUpdateCannotBeDismissedAndOpensSite() {
        // The notes are blank, so no notes line may appear.
        Stub.server.latestVersion = "3.1.10"; Stub.server.forceUpdate = true; Stub.server.updateNotes = " "
        rule.passSplash()
        rule.waitForText("发现新版本 3.1.10")
        assertTrue(gone("稍后")); assertTrue(gone(" "))
        val dialog = ShadowDialog.getLatestDialog() as ComponentDialog
        rule.runOnUiThread {
            dialog.onBackPressedDispatcher.onBackPressed()
            // Neither back nor a touch outside the dialog may close a forced update.
            for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dialog.onTouchEvent(MotionEvent.obtain(0, 0, a, -100f, -100f, 0))
        }
        rule.onNodeWithText("发现新版本 3.1.10").assertIsDisplayed()
        rule.onNodeWithText("去官网更新").performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The button opens the URL the stub reports as its update address.
        assertEquals(Stub.server.updateUrl, intent.dataString)
        rule.onNodeWithText("发现新版本 3.1.10").assertIsDisplayed()
    }

    @Test fun sameVersionShowsNoDialog() {
        rule.passSplash()
        // a round trip of our own after the app's check has been sent, then let its result land
        runBlocking { Api.checkUpdate() }
        // 100 ms on the test clock lets the app's own check result land before the assertion.
        rule.mainClock.advanceTimeBy(100)
        assertTrue(gone("去官网更新"))
    }
}
