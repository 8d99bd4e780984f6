/*
 * Unit tests of the forum helpers: JSON parsers that accept snake_case or camelCase keys, URL
 * building from the selnenor.server property, relative time texts and the AppNav overlay rules.
 * Times are Unix seconds counted back from now, so expected dates are built with the same formats
 * instead of being fixed.
 */
package com.selnenor.app

import androidx.compose.runtime.snapshots.Snapshot
import com.selnenor.app.data.ForumTime
import com.selnenor.app.data.fullUrl
import com.selnenor.app.data.parseBlocked
import com.selnenor.app.data.parseComment
import com.selnenor.app.data.parsePost
import com.selnenor.app.ui.AppNav
import com.selnenor.app.ui.dmTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ForumRulesTest {
    /**
     * Unix seconds, the unit the time helpers take.
     */
    private val now = System.currentTimeMillis() / 1000

    @Test fun parsersReadSnakeCaseThenCamelCase() {
        val snake = parsePost(JSONObject("""{"id":1,"user_id":7,"comment_count":2,"like_count":3,"created_at":99,"images":["/a.png"],
            "comments":[{"id":4,"user_id":8,"created_at":50,"like_count":1}]}"""))
        assertEquals(listOf(7, 2, 3, 99, 8, 50, 1), listOf(snake.userId, snake.commentCount, snake.likeCount, snake.createdAt,
            snake.comments[0].userId, snake.comments[0].createdAt, snake.comments[0].likeCount))
        val camel = parsePost(JSONObject("""{"id":1,"userId":7,"commentCount":2,"likeCount":3,"createdAt":99}"""))
        assertEquals(listOf(7, 2, 3, 99), listOf(camel.userId, camel.commentCount, camel.likeCount, camel.createdAt))
        val c = parseComment(JSONObject("""{"userId":8,"createdAt":50,"likeCount":1}"""))
        assertEquals(listOf(8, 50, 1), listOf(c.userId, c.createdAt, c.likeCount))
        // The two key styles may be mixed within one blocks array.
        val b = parseBlocked("""{"blocks":[{"user_id":5,"created_at":9},{"userId":6,"createdAt":10}]}""")
        assertEquals(listOf(5, 9, 6, 10), listOf(b[0].userId, b[0].createdAt, b[1].userId, b[1].createdAt))
    }

    @Test fun fullUrlFollowsServerSetting() {
        // Saved here and restored in finally, so other tests see the property unchanged.
        val saved = System.getProperty("selnenor.server")
        try {
            System.clearProperty("selnenor.server")
            // With the property cleared, the default base is used.
            assertEquals("https://selnenor.example/u/1.png", fullUrl("/u/1.png"))
            assertEquals("", fullUrl(""))
            System.setProperty("selnenor.server", "http://127.0.0.1:9/")
            assertEquals("http://127.0.0.1:9/u/1.png", fullUrl("/u/1.png"))
            // Absolute URLs pass through unchanged.
            assertEquals("https://cdn.example/x.png", fullUrl("https://cdn.example/x.png"))
        } finally {
            if (saved == null) System.clearProperty("selnenor.server") else System.setProperty("selnenor.server", saved)
        }
    }

    @Test fun timeTexts() {
        val old = now - 40 * 86400
        // 5 s shows as 刚刚, 130 s floors to 2 minutes, 3 h 10 s to 3 hours and 2 days 10 s to 2
        // days, while 40 days shows the date.
        assertEquals(listOf("刚刚", "2 分钟前", "3 小时前", "2 天前", SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(old * 1000))),
            listOf(now - 5, now - 130, now - 3 * 3600 - 10, now - 2 * 86400 - 10, old).map { ForumTime.format(it.toInt()) })
        // 5400 s is 1 hour plus 30 minutes and is shown with both parts.
        assertEquals(listOf("59 秒", "2 分钟", "1 小时", "1 小时 30 分"), listOf(59, 120, 3600, 5400).map { ForumTime.online(it) })
        // dmTime shows the current time as HH:mm, 90000 s (25 h) as 1 天前 and 40 days old as MM-dd.
        assertEquals(listOf(SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(now * 1000)), "1 天前",
            SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(old * 1000))),
            listOf(now, now - 90000, old).map { dmTime(it) })
    }

    // In a snapshot of its own: bare global writes would leave Compose's apply work queued on the main looper.
    @Test fun appNavInboxAndChatExclusiveAndClosingTicksRefresh() = Snapshot.withMutableSnapshot {
        // openDM closes the inbox and openInbox clears the chat, so at most one of them is open.
        AppNav.openInbox(); AppNav.openDM(5)
        assertFalse(AppNav.showInbox); assertEquals(5, AppNav.dmUserId)
        AppNav.openInbox()
        assertNull(AppNav.dmUserId)
        AppNav.showInbox = false
        // Opening a post hides the login screen.
        AppNav.showLogin = true; AppNav.openPost(3)
        assertFalse(AppNav.showLogin)
        val tick = AppNav.forumRefreshTick
        AppNav.closePost(); AppNav.openDM(5); AppNav.closeDM(); AppNav.closeLogin()
        // Together the four calls raise the tick by exactly three.
        assertEquals(tick + 3, AppNav.forumRefreshTick)
        assertNull(AppNav.openPostId); assertNull(AppNav.dmUserId)
    }
}
