/*
 * Covers the 我的 tab for a logged-in user: the profile card, avatar upload and bio editing,
 * feedback, the block list, the theme setting and the document and support rows. Accounts are made
 * on the stub with Stub.register, and the local loginAs stores the server's own user record in
 * Session on the UI thread. Results are checked both on screen and by calling the stub directly
 * with the same token.
 */
package com.selnenor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.selnenor.app.data.ForumTime
import com.selnenor.app.data.Session
import com.selnenor.app.data.parseUser
import com.selnenor.app.ui.PRIVACY_TEXT
import com.selnenor.app.ui.TERMS_TEXT
import com.selnenor.app.ui.ThemeMode
import com.selnenor.app.ui.applyThemeMode
import com.selnenor.app.ui.themeMode
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /**
     * Reads the user record straight from the stub, bypassing the app, so tests can compare what
     * the server stored.
     */
    private fun me(token: String) = Stub.server.call("GET", "/api/me", token, null).getJSONObject("user")
    /**
     * Unlike the rule extension of the same name, this stores the full record returned by /api/me,
     * not just id and username.
     */
    private fun loginAs(prefix: String) = Stub.register(prefix).also { (t, _, _) ->
        rule.runOnUiThread { Session.persist(t, parseUser(me(t))) }
    }

    @Test fun profileCardRefreshesUserAndShowsOnlineTime() {
        val (token, _, _) = loginAs("card")
        Stub.server.call("POST", "/api/me/profile", token, JSONObject().put("bio", "老兵"))
        Stub.server.call("POST", "/api/heartbeat", token, null)
        val beat = System.currentTimeMillis() / 1000
        rule.waitUntil(3_000) { System.currentTimeMillis() / 1000 > beat }   // so the app's heartbeat counts >= 1 s
        rule.openMe()
        // Both conditions come from the app's own refresh: the bio set on the server and a
        // positive online time from the heartbeats.
        rule.waitUntil(10_000) { Session.user?.bio == "老兵" && Session.onlineSeconds > 0 }
        // The expected text is built with ForumTime.online, so it follows whatever format that
        // function gives.
        rule.onNodeWithText("在线 ${ForumTime.online(Session.onlineSeconds)} · 老兵").assertExists()
    }

    @Test fun editProfileUploadsAvatarAndSavesBio() {
        val (token, _, _) = loginAs("edit")
        rule.openMe()
        rule.tap("编辑资料 ›")
        rule.tap("更换头像 ›")
        rule.tap("选择照片")
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 0xFF.toByte(), 0x2D, 0x2D)
        val file = File(rule.activity.cacheDir, "pick.png").apply { writeBytes(png) }
        val shadow = shadowOf(rule.activity)
        // The image picker request is caught here and answered below with a file URI, as if that
        // file had been chosen.
        val pick = shadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.action)
        rule.runOnUiThread { shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // A path under /uploads/ shows the upload finished and Session got the new user; fetching
        // that path from the stub must return the same bytes.
        rule.waitUntil(10_000) { Session.user?.avatar.orEmpty().startsWith("/uploads/") }
        val avatar = Session.user!!.avatar
        assertArrayEquals(png, URL(Stub.server.url() + avatar).readBytes())
        rule.waitForText("更换头像 ›")

        // The edit screen's only settable text node is taken to be the bio field.
        rule.onNode(hasSetTextAction()).performTextInput("新签名")
        rule.tap("保存")
        rule.waitUntil(10_000) { Session.user?.bio == "新签名" }
        rule.waitForText("· 新签名")
        assertEquals("新签名", me(token).getString("bio"))
        assertEquals(avatar, me(token).getString("avatar"))

        // Deleting the account on the server makes the next save fail, so the error shows and the
        // dialog, with its 个性签名 field, stays open.
        Stub.server.call("POST", "/api/me/delete", token, JSONObject().put("password", "pw123456"))
        rule.tap("编辑资料 ›")
        rule.tap("保存")
        rule.waitForText("保存失败，请重试")
        rule.onNodeWithText("个性签名").assertExists()
    }

    @Test fun feedbackSendsContentAndContactButNotBlank() {
        val (_, id, _) = loginAs("fb")
        rule.openMe()
        rule.tap("意见反馈")
        rule.onNodeWithText("反馈内容").performTextInput("   ")
        rule.tap("提交")
        rule.onNodeWithText("提交").assertExists()   // still idle: nothing was sent
        rule.onNodeWithText("反馈内容").performTextReplacement("地图页闪退")
        rule.onNodeWithText("联系方式（选填）").performTextInput("qq 10001")
        rule.tap("提交")
        // The list is locked while read, since requests reach the stub on its own threads.
        rule.waitUntil(10_000) { synchronized(Stub.server.feedback) { Stub.server.feedback.any { it.optInt("userId") == id } } }
        val sent = synchronized(Stub.server.feedback) { Stub.server.feedback.filter { it.optInt("userId") == id } }
        assertEquals(listOf("地图页闪退" to "qq 10001"), sent.map { it.getString("content") to it.getString("contact") })
        // After a successful send the feedback dialog closes.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("反馈内容").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun blockedListUnblocks() {
        val (token, _, _) = loginAs("bl")
        val (_, otherId, other) = Stub.register("bo")
        // The block is made through the API, so the screen must load it from the server.
        Stub.server.call("POST", "/api/blocks", token, JSONObject().put("userId", otherId))
        rule.openMe()
        rule.tap("黑名单")
        rule.waitForText(other)
        rule.tap("取消拉黑")
        rule.waitForText("已取消拉黑")
        rule.onNodeWithText(other).assertDoesNotExist()
        rule.onNodeWithText("还没有拉黑任何人").assertExists()
        // The server-side list must be empty too, not just the screen.
        assertEquals(0, Stub.server.call("GET", "/api/blocks", token, null).getJSONArray("blocks").length())
    }

    @Test fun themeChoiceAppliesAtOnceAndSurvivesRestart() {
        rule.openMe()
        rule.tap("外观 · 随系统")
        for (m in listOf("随系统", "浅色", "深色")) rule.onNodeWithText(m).assertExists()
        rule.onNode(hasText("随系统") and hasText("✓")).assertExists()
        rule.tap("深色")
        assertEquals(ThemeMode.DARK, themeMode)
        rule.onNodeWithText("外观 · 深色").assertExists()

        // restart: forget the bound prefs and the in-memory mode, initTheme must read it back
        Class.forName("com.selnenor.app.ui.ThemeKt").getDeclaredField("_prefs").apply { isAccessible = true }.set(null, null)
        // Resetting the in-memory mode to SYSTEM means only the stored value can bring DARK back
        // after the recreate.
        applyThemeMode(ThemeMode.SYSTEM)
        rule.activityRule.scenario.recreate()
        rule.openMe()
        assertEquals(ThemeMode.DARK, themeMode)
        rule.onNodeWithText("外观 · 深色").assertExists()
    }

    @Test fun documentsAboutAndSupportLink() {
        rule.openMe()
        rule.tap("用户协议")
        rule.onNodeWithText(TERMS_TEXT).assertExists()
        rule.tap("我知道了")
        rule.onNodeWithText(TERMS_TEXT).assertDoesNotExist()
        rule.tap("隐私政策")
        rule.onNodeWithText(PRIVACY_TEXT).assertExists()
        rule.tap("我知道了")
        rule.tap("关于本应用")
        rule.onNodeWithText("安卓版 3.1.8").assertExists()
        rule.tap("关闭")
        rule.tap("技术支持")
        // The support row starts a plain VIEW intent, recorded by the shadow application.
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://help-site.example/support", view.dataString)
    }
}
