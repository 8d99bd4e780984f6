/*
 * Robolectric Compose UI tests for the weapons tab, run on a tall screen so the whole detail page
 * is visible without scrolling. Each test starts on the tab, past the splash screen. The tests
 * check that category chips filter the list and that search text narrows it. They check that a
 * weapon's detail page lists its build codes, and that copying a code puts it on the clipboard.
 * Going back must keep the chosen chip and the typed query.
 */
package com.selnenor.app

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // the whole detail page without scrolling
class WeaponTest {
    /**
     * JUnit runs the rule with the lower order as the outer rule, so StubRule is set up before
     * appRule and torn down after it.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private fun shown(vararg t: String) = t.forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    /**
     * Checks that no node has this text at all, hidden or shown; the text itself is the failure
     * message.
     */
    private fun gone(vararg t: String) = t.forEach { assertTrue(it, rule.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) }
    private fun search(q: String) = rule.onNode(hasSetTextAction()).performTextInput(q)

    @Before fun openTab() { rule.passSplash(); rule.onNodeWithText("武器").performClick() }

    @Test fun chipsListAndSearch() {
        shown("步枪", "冲锋枪", "射手步枪", "M4A1突击步枪", "AKM突击步枪"); gone("Vector冲锋枪")
        rule.onNodeWithText("冲锋枪").performClick()
        shown("Vector冲锋枪"); gone("M4A1突击步枪", "SR-25射手步枪")
        search("r")   // other categories, and "R" of SR-25 in upper case
        shown("Vector冲锋枪", "SR-25射手步枪"); gone("M4A1突击步枪", "AKM突击步枪", "未找到武器")
        search("zzz")
        shown("未找到武器"); gone("Vector冲锋枪")
    }

    @Test fun detailCodesCopyAndBackKeepsChipAndQuery() {
        rule.onNodeWithText("冲锋枪").performClick()
        rule.onNodeWithText("Vector冲锋枪").performClick()
        // Vector has no build codes, so the count reads 0 and the empty-list message is shown.
        shown("属性 · 4 级", ".45 ACP", "烽火地带改枪码 · 0 个", "暂无该武器的改枪码")
        rule.onNodeWithText("‹ 返回").performClick()
        shown("Vector冲锋枪"); gone("M4A1突击步枪")
        search("m4")
        rule.onNodeWithText("M4A1突击步枪").performClick()
        shown("护甲伤害", "5.56x45mm", "烽火地带改枪码 · 2 个", "6GQ1A2M0BM4A1ECONOMY", "6GQ1A2M0BM4A1FULL"); gone("6GQ1A2M0BAKMSTRONG")
        // Index 1 is the second copy button, which sits next to the second code, FULL; the
        // clipboard check below depends on this order.
        rule.onAllNodesWithText("复制")[1].performClick()
        shown("改枪码已复制")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("6GQ1A2M0BM4A1FULL", clip.getItemAt(0).text.toString())
        rule.onNodeWithText("‹ 返回").performClick()
        // The query "m4" is still in the search field, and the list is still filtered by it.
        shown("m4", "M4A1突击步枪"); gone("AKM突击步枪", "Vector冲锋枪")
    }
}
