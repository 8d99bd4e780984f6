/*
 * Compose tests of direct messages against the stub server: inbox, thread, sending, polling,
 * unread count and blocking, plus the logged-out path. Accounts are Stub.register triples of
 * token, user id and username. New messages appear only when the test clock is advanced past a
 * poll.
 */
package com.selnenor.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selnenor.app.data.DMState
import com.selnenor.app.ui.AppNav
import com.selnenor.app.ui.dmTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DMTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()
    /**
     * Suffix that keeps this run's texts distinct.
     */
    private val tag = "${System.nanoTime() % 100000}"

    /**
     * Sends as the token from to user id to and returns the server's message object.
     */
    private fun dm(from: String, to: Int, text: String) =
        Stub.server.call("POST", "/api/dm/$to", from, JSONObject().put("content", text)).getJSONObject("message")
    /**
     * Advances the Compose clock by 3100 ms, then waits for the text the next poll should bring.
     */
    private fun nextPoll(text: String) { rule.mainClock.advanceTimeBy(3100); rule.waitForText(text) }

    @Test fun inboxThreadSendPollUnreadAndBlock() {
        val me = Stub.register("g"); val other = Stub.register("h"); val third = Stub.register("i")
        val at = dm(other.first, me.second, "你好$tag").getLong("createdAt")
        // An outgoing message, which the inbox lists as 我： with the recipient's name.
        dm(me.first, third.second, "嗨$tag")
        rule.loginAs(me); rule.passSplash(); rule.onNodeWithText("论坛").performClick()
        // Only other's message is unread for me, hence 私信 1.
        rule.waitForText("私信 1")
        rule.onNodeWithText("私信 1").performClick()
        rule.waitForText("你好$tag")
        rule.onNode(hasText("你好$tag")).assert(hasText(other.third) and hasText(dmTime(at)) and hasText("1"))
        rule.onNode(hasText("我：嗨$tag")).assert(hasText(third.third))
        rule.onNodeWithText("你好$tag").performClick()
        // Opening the thread clears the unread count.
        rule.waitUntil(10_000) { DMState.unread == 0 }
        assertEquals(other.second, AppNav.dmUserId)
        rule.onNode(hasSetTextAction()).performTextInput("回复$tag")
        rule.onNodeWithText("发送").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("回复$tag") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Read back as other, index 1 is the reply that follows 你好.
        assertEquals("回复$tag", Stub.server.call("GET", "/api/dm/${me.second}", other.first, null)
            .getJSONArray("messages").getJSONObject(1).getString("content"))
        dm(other.first, me.second, "第二条$tag")
        nextPoll("第二条$tag")
        Stub.server.down.add("/api/dm/unread")   // a failing unread count must not end the polling
        dm(other.first, me.second, "第三条$tag"); nextPoll("第三条$tag")
        dm(other.first, me.second, "第四条$tag"); nextPoll("第四条$tag")
        Stub.server.call("POST", "/api/blocks", other.first, JSONObject().put("userId", me.second))
        // After other blocks me, the next poll shows the block notice and the send control goes
        // away.
        nextPoll("你们之间存在拉黑关系")
        assertTrue(rule.onAllNodes(hasText("发送")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun chatLoggedOutAsksLogin() {
        val other = Stub.register("j")
        rule.passSplash()
        // openDM without a session must send the user to the login screen instead of a chat.
        rule.runOnUiThread { AppNav.openDM(other.second) }
        rule.waitForText("登录后才能私信")
        assertTrue(AppNav.showLogin)
        rule.onNodeWithText("登录后可发帖、评论、点赞").assertExists()
    }
}
