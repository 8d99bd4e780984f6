/*
 * Compose tests of the forum against the stub server: list order, likes, post detail, comments,
 * messages from a post, blocking, deleting and composing, with login reached through the screen
 * when an action needs it. Posts and comments are seeded with Stub.server.call as other accounts,
 * and results are checked both on screen and on the server. Texts carry a per-run tag, and
 * waitShown ignores text fields so that typed text does not count as shown.
 */
package com.selnenor.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.selnenor.app.ui.AppNav
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForumTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()
    private val tag = "${System.nanoTime() % 100000}"

    /**
     * Creates a post as token and returns its id.
     */
    private fun post(token: String, text: String) =
        Stub.server.call("POST", "/api/posts", token, JSONObject().put("content", text)).getJSONObject("post").getInt("id")
    /**
     * Vertical position, used to compare list order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    /** Text shown on screen, not just typed into a field. */
    private fun waitShown(m: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(m and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    private fun openForum() { rule.passSplash(); rule.onNodeWithText("论坛").performClick() }
    /**
     * Types the password pw123456, the same one the delete test uses for Stub.register accounts.
     */
    private fun loginThroughScreen(acct: Triple<String, Int, String>) {
        rule.waitForText("登录后可发帖")
        rule.onNodeWithText("用户名").performTextInput(acct.third)
        rule.onNodeWithText("密码").performTextInput("pw123456")
        rule.onNode(hasText("登录") and hasClickAction()).performClick()
    }

    @Test fun listNewestFirstOpensLikesReloadsAndShowsInbox() {
        val me = Stub.register("a"); val other = Stub.register("b")
        // Two posts by other, the older one first.
        post(other.first, "旧帖$tag"); val id = post(other.first, "新帖$tag")
        Stub.server.call("POST", "/api/dm/${me.second}", other.first, JSONObject().put("content", "你好$tag"))
        rule.loginAs(me); openForum()
        rule.waitForText("新帖$tag")
        // The newer post is drawn above the older one.
        assertTrue(top("新帖$tag") < top("旧帖$tag"))
        rule.onNode(hasText("新帖$tag")).assert(hasText(other.third) and hasText("刚刚") and hasContentDescription("评论"))
        // The first like button starts at 0 and must show 1 after the tap.
        rule.onAllNodes(hasContentDescription("点赞") and hasClickAction())[0].assert(hasText("0")).performClick()
        waitShown(hasContentDescription("点赞") and hasText("1"))
        rule.onNodeWithText("新帖$tag").performClick()
        rule.waitForText("帖子详情")
        // Tapping the card opens the detail for that post id.
        assertEquals(id, AppNav.openPostId)
        // The comment is added on the server while the detail is open, and the list count updates
        // after going back.
        Stub.server.call("POST", "/api/posts/$id/comments", other.first, JSONObject().put("content", "评论$tag"))
        rule.onNodeWithText("‹ 返回").performClick()
        waitShown(hasText("新帖$tag") and hasText("1"))
        // The unread badge comes from the message seeded above.
        rule.onNodeWithText("私信 1").performClick()
        rule.waitForText("你好$tag")
        assertTrue(AppNav.showInbox)
    }

    @Test fun composeLogsInFirstSkipsBlankAndPostsAtTop() {
        val me = Stub.register("c")
        post(Stub.register("d").first, "先前$tag")
        openForum(); rule.waitForText("先前$tag")
        rule.onNodeWithText("发帖").performClick()
        // Composing without a session opens login first and then the editor.
        loginThroughScreen(me)
        rule.waitForText("说点什么…")
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        // Blank text cannot be published.
        rule.onNodeWithText("发布").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("我的新帖$tag")
        rule.onNodeWithText("发布").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("先前$tag").fetchSemanticsNodes().isNotEmpty() &&
            rule.onAllNodesWithText("我的新帖$tag").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(top("我的新帖$tag") < top("先前$tag"))
        // Exactly one post by me exists on the server, so the blank attempt did not post.
        assertEquals(1, Stub.server.call("GET", "/api/posts", null, null).getJSONArray("posts").let { a ->
            (0 until a.length()).count { a.getJSONObject(it).getString("username") == me.third } })
    }

    @Test fun detailCommentsLikesMessagesBlocksAndDeletes() {
        val me = Stub.register("e"); val other = Stub.register("f")
        val id = post(other.first, "详情$tag")
        Stub.server.call("POST", "/api/posts/$id/comments", other.first, JSONObject().put("content", "评论一$tag"))
        val mine = post(me.first, "我的帖$tag")
        openForum(); rule.waitForText("详情$tag")
        // The post is opened while logged out, since no loginAs ran.
        rule.onNodeWithText("详情$tag").performClick()
        rule.waitForText("评论一$tag")
        rule.onNode(hasSetTextAction()).performTextInput("评论二$tag")
        rule.onNodeWithText("发送").performClick()
        // Sending while logged out asks for login and does not send, so 发送 is tapped again after
        // login.
        loginThroughScreen(me)
        rule.waitUntil(10_000) { !AppNav.showLogin }
        rule.onNodeWithText("发送").performClick()
        waitShown(hasText("评论二$tag"))
        // Likes through the last like button, then unlikes through 已赞.
        rule.onAllNodes(hasContentDescription("点赞") and hasClickAction()).onLast().performClick()
        rule.waitForText("已点赞")
        waitShown(hasContentDescription("已赞") and hasText("1"))
        rule.onNode(hasContentDescription("已赞")).performClick()
        rule.waitForText("已取消点赞")
        rule.onAllNodesWithText("私信").onLast().performClick()
        assertEquals(other.second, AppNav.dmUserId)
        rule.waitForText("还没有消息")
        rule.onAllNodesWithText("‹ 返回").onLast().performClick() // the chat's, drawn over the post
        rule.waitUntil(10_000) { AppNav.dmUserId == null }
        // Closing the chat leaves the post open underneath.
        assertEquals(id, AppNav.openPostId)
        rule.onNodeWithText("拉黑").performClick()
        rule.waitForText("已拉黑 ${other.third}")
        // Blocking the author closes their post and records the block on the server.
        rule.waitUntil(10_000) { AppNav.openPostId == null }
        assertEquals(other.second, Stub.server.call("GET", "/api/blocks", me.first, null).getJSONArray("blocks").getJSONObject(0).getInt("userId"))
        rule.waitForText("我的帖$tag")
        rule.onNodeWithText("我的帖$tag").performClick()
        rule.waitForText("删除")
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确定删除").performClick()
        // Deleting my own post closes it, after which both the server and a direct reopen report
        // 帖子不存在.
        rule.waitUntil(10_000) { AppNav.openPostId == null }
        rule.waitForIdle()
        assertEquals("帖子不存在", Stub.server.call("GET", "/api/posts/$mine", me.first, null).getString("error"))
        rule.runOnUiThread { AppNav.openPost(mine) }
        rule.waitForText("帖子不存在")
    }
}
