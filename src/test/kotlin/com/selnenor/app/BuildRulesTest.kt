/*
 * Unit tests of the planner's data rules: plan recommendation, loadout picking, JSON parsing of
 * plans, gear and map passwords, loading from cache and then from assets, and the favourite JSON
 * round trip. The helpers build BuildPlan and GearItem with positional arguments and leave the
 * fields a test does not use at zero or empty.
 */
package com.selnenor.app

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.selnenor.app.data.BuildMod
import com.selnenor.app.data.BuildPlan
import com.selnenor.app.data.BuildPlanStore
import com.selnenor.app.data.FavoritePlan
import com.selnenor.app.data.GearItem
import com.selnenor.app.data.GearStore
import com.selnenor.app.data.PasswordEntry
import com.selnenor.app.data.parsePasswords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BuildRulesTest {
    /**
     * The positional fields are weapon, code, description, price, then 10 and uses, where uses
     * defaults to 10.
     */
    private fun plan(w: String, code: String, price: Int, uses: Int = 10) = BuildPlan(w, code, "", price, 10, uses, emptyList())
    private fun gear(name: String, type: String, lv: Int, price: Int, score: Double) =
        GearItem(name, type, lv, 0, 0, 0, 0, price, 0, 0.0, score)

    @Test fun recommendKeepsAffordablePricedPlansOnePerWeaponUpToLimit() {
        val plans = listOf(
            plan("A", "a-popular", 100, uses = 500), plan("A", "a-rare", 110),
            plan("B", "b-free", 0, uses = 500), plan("C", "c-dear", 151), plan("D", "d", 150), plan("E", "e", 90),
        )
        assertTrue(BuildPlanStore.recommend(plans, 0).isEmpty())
        assertTrue(BuildPlanStore.recommend(plans, 50).isEmpty())
        // At 150, b-free is dropped for its price of 0 and c-dear for being 151, d is kept at
        // exactly 150, and weapon A keeps only a-popular.
        assertEquals(setOf("a-popular", "d", "e"), BuildPlanStore.recommend(plans, 150, limit = 10).map { it.code }.toSet())
        // limit cuts the three matches to two.
        assertEquals(2, BuildPlanStore.recommend(plans, 150, limit = 2).size)
    }

    @Test fun pickLoadoutFitsBudgetWithLevelBonusesAndRigPenalty() {
        val h4 = gear("h4", "头盔", 4, 10, 10.0); val h2 = gear("h2", "头盔", 2, 10, 12.0)
        val a4 = gear("a4", "护甲", 4, 10, 10.0)
        val r4 = gear("r4", "胸挂", 4, 1, 0.0); val r1 = gear("r1", "胸挂", 1, 1, 0.0); val r1b = gear("r1b", "胸挂", 1, 1, 3.0)
        // h4 plus a4 cost 20, one over the budget of 19, so there is no loadout.
        assertNull(GearStore.pickLoadout(listOf(h4, a4), 19))
        // Without armor there is no loadout, whatever the budget.
        assertNull(GearStore.pickLoadout(listOf(h4, r4), 100))
        // same-level helmet (+6) beats the higher-scored one; no rig fits in 20
        assertEquals(Triple(h4, a4, null), GearStore.pickLoadout(listOf(h2, h4, a4, r1), 20))
        // a 0-score rig with no level bonus still beats none (-3)
        assertEquals(Triple(h4, a4, r1), GearStore.pickLoadout(listOf(h4, a4, r1), 21))
        // armor-rig same level (+4) beats a better-scored rig three levels off
        assertEquals(Triple(h4, a4, r4), GearStore.pickLoadout(listOf(h2, h4, a4, r1b, r4), 21))
    }

    @Test fun parseRejectsMalformedEntriesAndSkipsShortModRows() {
        assertNull(BuildPlanStore.parse("""{"plans":[1]}"""))
        assertNull(BuildPlanStore.parse("""{"updated":"x"}"""))
        // The first mod row has only three cells and is skipped; the second keeps its cells, and
        // its non-numeric x is read as 0.
        val s = BuildPlanStore.parse("""{"updated":"u","plans":[{"w":"W","c":"C","d":"D","p":5,"l":1,"u":2,
            "m":[["slot","short","3"],["枪管","长枪管","x","7000"]]}]}""")!!
        assertEquals("u", s.updated)
        assertEquals(BuildPlan("W", "C", "D", 5, 1, 2, listOf(BuildMod("枪管", "长枪管", 0, 7000))), s.plans.single())

        assertNull(GearStore.parse("""{"items":["x"]}"""))
        // snd maps to the seventh GearItem field and p and p7 to the next two; fields absent from
        // the JSON become 0.
        val g = GearStore.parse("""{"updated":"g","items":[{"n":"头","t":"头盔","lv":3,"snd":-5,"p":9,"p7":8,"bl":0.5,"score":1.5}]}""")!!
        assertEquals(GearItem("头", "头盔", 3, 0, 0, 0, -5, 9, 8, 0.5, 1.5), g.items.single())
    }

    @Test fun localReadsCacheFileThenAssetThenEmpty() {
        val app = RuntimeEnvironment.getApplication()
        val cache = File(app.cacheDir, "builds.json")
        cache.writeText("""{"updated":"cached","plans":[]}""")
        // A valid cache file wins over the bundled asset.
        assertEquals("cached", BuildPlanStore.local(app).updated)
        cache.writeText("not json")
        // An unparsable cache falls back to the bundled asset, recognised here by its updated
        // stamp.
        assertEquals("2026-12-01 08:00", BuildPlanStore.local(app).updated)
        val noAssets = object : ContextWrapper(app) { override fun getAssets(): AssetManager = throw java.io.IOException() }
        // When assets also fail, local returns an empty snapshot instead of throwing.
        assertEquals(BuildPlanStore.Snapshot(emptyList(), ""), BuildPlanStore.local(noAssets))

        File(app.cacheDir, "gear.json").writeText("""{"updated":"cached","items":[]}""")
        assertEquals("cached", GearStore.local(app).updated)
        // Removes the cache files so other tests load the bundled data.
        cache.delete(); File(app.cacheDir, "gear.json").delete()
    }

    @Test fun parsePasswordsReadsKeyAliases() {
        // The accepted shapes are passwords with map/code/date, maps with name/password, and list
        // with a blank map falling back to name; date defaults to empty.
        assertEquals(listOf(PasswordEntry("大坝", "1", "d")), parsePasswords("""{"passwords":[{"map":"大坝","code":"1","date":"d"}]}"""))
        assertEquals(listOf(PasswordEntry("溪谷", "2", "")), parsePasswords("""{"maps":[{"name":"溪谷","password":"2"}]}"""))
        assertEquals(listOf(PasswordEntry("巴克什", "3", "")), parsePasswords("""{"list":[{"map":"","name":"巴克什","code":"3"}]}"""))
        // An object with none of these keys gives an empty list.
        assertTrue(parsePasswords("""{"other":[]}""").isEmpty())
    }

    @Test fun favoritePlanJsonRoundTripTurnsBlankGearIntoNull() {
        // rig is a single space and armor is null.
        val f = FavoritePlan("C", "W", "D", 125000, "头", null, " ", 42L)
        val back = FavoritePlan.from(f.toJson())
        assertEquals(f.copy(rig = null), back)
        // gearText leaves out the missing pieces, so only the helmet remains.
        assertEquals("头", back.gearText)
    }
}
