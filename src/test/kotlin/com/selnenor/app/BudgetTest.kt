/*
 * Compose tests of the budget planner and the favourites list. They run on the bundled builds.json
 * and gear.json by taking the feeds down on the stub server and deleting the cached copies. The
 * helpers find nodes in repeating plan cards by a sibling's text, and they scroll the last
 * scrollable node, which is the open overlay. The second test also checks the poster share intent
 * and that a favourite survives a simulated process restart.
 */
package com.selnenor.app

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.selnenor.app.data.Favorites
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BudgetTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Returns the text of the first clipboard item and fails if nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** The node [text] in the same row as [sibling] (the plan cards repeat 复制/☆/⤴). */
    private fun inRow(text: String, sibling: String) = hasText(text) and hasAnySibling(hasText(sibling))
    /** Scrolls the topmost list (the open overlay) to [m]. */
    private fun show(m: SemanticsMatcher): SemanticsNodeInteraction {
        rule.onAllNodes(hasScrollAction()).onLast().performScrollToNode(m)
        return rule.onNode(m)
    }
    private fun show(text: String) = show(hasText(text))

    /** Drags the plan page until [text] sits clear of the tab bar, then taps it. */
    private fun tapOnPlanPage(text: String) {
        // onNode needs exactly one scrollable node, the plan page, at this point.
        val page = rule.onNode(hasScrollAction())
        page.performScrollToNode(hasText(text))
        val top = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // Scrolls so the target's top lands 100 px below the page top: a top at 1500 scrolls by
        // 1400.
        page.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, top - 100f) }
        click(text)
    }

    private val feeds = listOf("/app/builds.json", "/app/gear.json")

    /** Opens the planner on the bundled builds.json/gear.json (no cache, feeds down). */
    private fun openPlannerOnBundledData() {
        rule.passSplash()
        // With the feeds failing and no cache files, the planner can only load the bundled assets.
        Stub.server.down.addAll(feeds)
        File(app.cacheDir, "builds.json").delete(); File(app.cacheDir, "gear.json").delete()
        tapOnPlanPage("按预算出方案 ›")
        rule.waitForText("刷新")
    }

    @Test fun presetsPlansGearModsCopyOpenAndRefresh() {
        openPlannerOnBundledData()
        // At 15W no plan fits, so the list shows its empty message.
        click("15W")
        show("这个预算下没有能打的枪").assertExists()
        click("25W")
        // one plan per weapon within 25W; the gear set is bought with what is left
        for (w in listOf("M4A1突击步枪", "AKM突击步枪", "Vector冲锋枪")) show(w).assertExists()
        show("合计 23.1W").assertExists()   // M4A1 15.5W + MC头 4.2W + HMP甲 2.5W + 胸挂 0.9W
        show("剩余 2.0W 不够配头甲").assertExists()  // AKM 23W
        show("▸ 配件清单 2 项").performClick()  // Vector
        show("全息瞄具").assertExists()

        show(inRow("复制", "6GQ1A2M0BAKMSTRONG")).performClick()
        rule.onNodeWithText("已复制，游戏里粘贴下单").assertExists()
        // The plan copy puts a plan prefix around the code, unlike the favourites copy below,
        // which gives the bare code.
        assertEquals("[方案#1[6GQ1A2M0BAKMSTRONG]", clip())

        show(inRow("⤴", "23W")).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The view link is the server base URL plus /gun/ and the plan code.
        assertEquals(Uri.parse(Stub.server.url() + "/gun/6GQ1A2M0BAKMSTRONG"), view.data)

        show("刷新").performClick()
        // A failed refresh keeps the plans that are already shown.
        rule.waitForText("更新失败，先用缓存")
        show("6GQ1A2M0BAKMSTRONG").assertExists()

        Stub.server.down.removeAll(feeds)
        show("刷新").performClick()
        rule.waitForText("已更新")
        show("FEED-AKM-01").assertExists()   // replaces the bundled AKM plan (one per weapon)
    }

    @Test fun favoritesStarListCopyShareSurviveRestartAndRemove() {
        openPlannerOnBundledData()   // 30W: AKM leaves 7W for DRO头 + HMP甲 + 胸挂
        // Tapping ☆ stars the plan, tapping ★ unstars it and empties Favorites, and tapping ☆
        // stars it again.
        show(inRow("☆", "23W")).performClick()
        rule.onNodeWithText("已收藏 ★").assertExists()
        rule.onNode(inRow("★", "23W")).performClick()
        assertTrue(Favorites.items.isEmpty())
        rule.onNode(inRow("☆", "23W")).performClick()
        val fav = Favorites.items.single()
        // The favourite stores, with the plan, the gear that was picked for the remaining budget.
        assertEquals(listOf("6GQ1A2M0BAKMSTRONG", "DRO战术头盔", "HMP特勤防弹衣", "轻型战术胸挂"),
            listOf(fav.code, fav.helmet, fav.armor, fav.rig))

        show("‹ 返回").performClick()
        tapOnPlanPage("我的收藏 ›")
        rule.onNodeWithText("1 套").assertExists()
        rule.onNodeWithText("DRO战术头盔 · HMP特勤防弹衣 · 轻型战术胸挂").assertExists()
        click("复制")
        assertEquals("6GQ1A2M0BAKMSTRONG", clip())

        click("分享海报")
        val chooser = shadowOf(app).nextStartedActivity
        // Poster.share wraps ACTION_SEND in a chooser, and the stream is a content URI on the
        // packageName + .fileprovider authority.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.selnenor.app.fileprovider", "${uri.scheme}://${uri.authority}")

        // process restart: in-memory favourites and their context gone, activity recreated
        Favorites.items.clear()
        // With ctx nulled, the recreated activity must set Favorites up again, so the 1 套 line
        // after recreate can only come from state saved before the restart.
        Favorites::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(Favorites, null)
        rule.activityRule.scenario.recreate()
        rule.passSplash()
        rule.onNodeWithText("1 套").assertExists()
        click("🗑")
        rule.onNodeWithText("还没有收藏的方案").assertExists()
        // Deleting removes the favourite from memory as well as from the screen.
        assertTrue(Favorites.items.isEmpty())
    }
}
