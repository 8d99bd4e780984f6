/*
 * Drives the plan tab through loading, failure and retry against a server that never answers, then
 * checks the copied password, the plan cards and the calendar reminder. The silent socket and
 * deadServer must be in place before appRule launches the activity, which the rule orders enforce.
 * deadServer also puts the stub URL back afterwards, so later tests in the same JVM reach the
 * stub.
 */
package com.selnenor.app

import android.content.ClipboardManager
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlanTest {
    /** A loopback port that takes connections but never answers: the plan load hangs until it is closed. */
    private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @get:Rule(order = 0) val stub = StubRule()
    /**
     * Runs between StubRule and the activity launch, so the app's first plan request goes to the
     * silent port.
     */
    @get:Rule(order = 1) val deadServer = object : ExternalResource() {
        override fun before() { System.setProperty("selnenor.server", "http://127.0.0.1:${silent.localPort}") }
        override fun after() { silent.close(); System.setProperty("selnenor.server", Stub.server.url()) }
    }
    @get:Rule(order = 2) val rule = appRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun loadingThenErrorThenRetryFillsPlansAndPasswords() {
        rule.passSplash()
        rule.onNodeWithText("正在加载卡战备数据…").assertExists()
        // Closing the socket makes the hanging request fail, which brings up the error state with
        // its 重试 button.
        silent.close()
        rule.waitForText("重试")
        rule.onNodeWithText("加载失败").assertExists()

        // The retry is expected to reach the stub, so the property is switched before the click.
        System.setProperty("selnenor.server", Stub.server.url())
        rule.onNodeWithText("重试").performClick()
        rule.waitForText("4821")
        rule.onNodeWithText("数据更新于 2026-12-16 08:30:00").assertExists()
        rule.onNodeWithText("4821").performClick()
        rule.onNodeWithText("已复制零号大坝密码 4821").assertExists()
        assertEquals("4821", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        // The plan cards sit in a scrollable list; scrolling to a node brings the lower cards into
        // reach of the text assertions.
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("入场战备 180000"))
        rule.onNodeWithText("机密").assertExists()
        rule.onNodeWithText("大坝机密·平衡配装 · 战备 215000 · 花费 198000 · 省 22000").assertExists()
        rule.onNodeWithText("头盔 DICH-1战术头盔 42000").assertExists()
        list.performScrollToNode(hasText("入场战备 60000"))
        rule.onNodeWithText("常规").assertExists()
        rule.onNodeWithText("溪谷常规·入门配装 · 战备 72000 · 花费 64000 · 省 9000").assertExists()
        rule.onNodeWithText("护甲 摩托马甲 15000").assertExists()
    }

    @Test fun reminderCardStartsCalendarInsertAndToastsResult() {
        silent.close() // no server needed; a request left hanging past the test unsettles the next one
        rule.passSplash()
        val shadowApp = shadowOf(app)
        // With checkActivities(true), Robolectric fails startActivity when no activity resolves
        // the intent, so the app must report that no calendar app is available.
        shadowApp.checkActivities(true)
        rule.onNodeWithText("每日提醒").performClick()
        rule.onNodeWithText("没有可用的日历应用").assertExists()

        // With checking off, the start succeeds and the intent is recorded for
        // nextStartedActivity.
        shadowApp.checkActivities(false)
        rule.onNodeWithText("每日提醒").performClick()
        rule.onNodeWithText("已打开日历，保存即可每日提醒").assertExists()
        val i = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, i.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, i.data)
        assertEquals("FREQ=DAILY", i.getStringExtra(CalendarContract.Events.RRULE))
    }
}
