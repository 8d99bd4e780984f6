/*
 * End-to-end Compose tests of the account screens against the stub server: the terms dialog, the
 * empty-field check, a wrong password, registration, restart and logout, and deleting an account.
 * Server state is also checked directly with Stub.server.call, apart from what the UI shows.
 * StubRule has order 0 and appRule order 1, so the stub is in place before the app rule runs.
 */
package com.selnenor.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.selnenor.app.data.Session
import com.selnenor.app.data.parseUser
import com.selnenor.app.ui.TERMS_TEXT
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private fun login(name: String, pw: String) = Stub.server.call("POST", "/api/login", null,
        JSONObject().put("username", name).put("password", pw))

    @Test fun registerLoginRestartLogout() {
        rule.openMe()
        rule.tap("登录 / 注册")
        // Several nodes carry the 用户协议 text, and the last clickable one is tapped.
        rule.onAllNodes(hasText("用户协议") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText(TERMS_TEXT).assertExists()
        rule.tap("我知道了")
        rule.tap("登录")
        rule.onNodeWithText("请填写用户名和密码").assertExists()   // shown at once: nothing went to the server
        // Stub.register returns a triple whose first item is the token and whose third is the
        // username, as used below.
        val (_, _, existing) = Stub.register("acc")
        rule.onNodeWithText("用户名").performTextInput(existing)
        rule.onNodeWithText("密码").performTextInput("wrong-pw")
        rule.tap("登录")
        rule.waitForText("用户名或密码错误")
        assertFalse(Session.isLoggedIn)

        // The name is unique enough for each run, with at most six digits after the prefix.
        val name = "new" + System.nanoTime() % 1_000_000
        rule.tap("没有账号？去注册")
        rule.onNodeWithText("用户名").performTextReplacement(name)
        rule.onNodeWithText("密码").performTextReplacement("secret1")
        rule.tap("注册")
        rule.waitUntil(10_000) { Session.isLoggedIn }
        rule.waitForText(name)
        // Checked on the server, not just in the UI.
        assertTrue(login(name, "secret1").has("token"))

        // restart: the process-wide Session forgets its memory, the new activity reads prefs again
        Session::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Session, null)
        // With prefs nulled just before, clearing leaves Session empty, so only a fresh read of
        // the prefs file can bring the user back.
        Session.clear()
        rule.activityRule.scenario.recreate()
        rule.openMe()
        rule.waitForText(name)
        assertEquals(name, Session.user?.username)

        rule.tap("退出登录")
        rule.onNodeWithText("已退出登录").assertExists()
        rule.onNodeWithText("点击这里登录 / 注册 ›").assertExists()
        // Logout must persist: the recreated activity still shows the logged-out entry.
        rule.activityRule.scenario.recreate()
        rule.openMe()
        rule.onNodeWithText("点击这里登录 / 注册 ›").assertExists()
    }

    @Test fun deleteAccountNeedsTheRightPassword() {
        val (token, _, name) = Stub.register("del")
        // Logs in directly through Session on the UI thread, since Session is Compose state.
        rule.runOnUiThread { Session.persist(token, parseUser(Stub.server.call("GET", "/api/me", token, null).getJSONObject("user"))) }
        rule.openMe()
        rule.tap("注销账号")
        rule.onNodeWithText("输入登录密码").performTextInput("nope")
        rule.tap("注销")
        rule.waitForText("密码错误")
        rule.onNodeWithText("输入登录密码").assertExists()
        assertTrue(Session.isLoggedIn)

        rule.onNodeWithText("输入登录密码").performTextReplacement("pw123456")
        rule.tap("注销")
        rule.waitUntil(10_000) { !Session.isLoggedIn }
        rule.waitForText("已注销账号")
        // After deletion the correct password is rejected the same way as for an unknown user.
        assertEquals("用户名或密码错误", login(name, "pw123456").optString("error"))
    }
}
