package com.selnenor.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.selnenor.app.data.BuildPlanStore
import com.selnenor.app.data.DMState
import com.selnenor.app.data.Favorites
import com.selnenor.app.data.Session
import com.selnenor.app.data.parseUser
import com.selnenor.app.ui.AppNav
import com.selnenor.app.ui.ThemeMode
import com.selnenor.app.ui.applyThemeMode
import com.selnenor.stub.StubServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** One stub server per test JVM; the app's server setting points at it. */
object Stub {
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("selnenor.server", it.url()) }
    }
    private var n = 0

    /** Registers a fresh account on the stub and returns (token, userId, username). */
    fun register(prefix: String = "u"): Triple<String, Int, String> {
        val name = prefix + System.nanoTime() % 1_000_000 + (n++)
        val r = server.call("POST", "/api/register", null, JSONObject().put("username", name).put("password", "pw123456"))
        return Triple(r.getString("token"), r.getJSONObject("user").getInt("id"), name)
    }
}

/**
 * Starts the stub and resets the app's process-wide singletons, which outlive one test inside the
 * same Robolectric sandbox, before the activity launches.
 */
class StubRule : ExternalResource() {
    override fun before() {
        Stub.server.latestVersion = "3.1.8"; Stub.server.forceUpdate = false; Stub.server.updateNotes = ""; Stub.server.feedsDown = false; Stub.server.down.clear()
        resetField(Session, "prefs"); Session.clear()
        resetField(Favorites, "ctx"); Favorites.items.clear()
        applyThemeMode(ThemeMode.SYSTEM); resetField(Class.forName("com.selnenor.app.ui.ThemeKt"), "_prefs")
        AppNav.openPostId = null; AppNav.showLogin = false; AppNav.showBudgetPlanner = false; AppNav.showFavorites = false
        AppNav.showInbox = false; AppNav.dmUserId = null; AppNav.mapImmersive = false
        BuildPlanStore.cache = null; DMState.set(0)
        // Apply these writes now: Compose's own applier (AndroidUiDispatcher.Main) stays stuck for
        // the rest of the JVM once a test ended with its dispatch pending, and the next test would
        // then never get idle before its activity launches.
        Snapshot.sendApplyNotifications()
    }

    private fun resetField(owner: Any, name: String) {
        val cls = owner as? Class<*> ?: owner.javaClass
        cls.getDeclaredField(name).apply { isAccessible = true }.set(if (owner is Class<*>) null else owner, null)
    }
}

/**
 * The MainActivity rule with effects on a StandardTestDispatcher. The default (Unconfined) one resumes
 * a LaunchedEffect after withContext(IO) on the IO thread, so app state is then written off the main
 * thread while it measures (IndexOutOfBounds in lazy lists, hangs in waitForIdle).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Logs the app in as an account from Stub.register, as LoginScreen does after a login. */
fun AndroidComposeTestRule<*, *>.loginAs(acct: Triple<String, Int, String>) = runOnUiThread {
    Session.persist(acct.first, parseUser(JSONObject().put("id", acct.second).put("username", acct.third)))
}

/** Lets the 5.4 s splash pass on the test clock. */
fun AndroidComposeTestRule<*, *>.passSplash() {
    mainClock.advanceTimeBy(6000)
    waitForIdle()
}

fun webViews(v: View): List<WebView> = when (v) {
    is WebView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
    else -> emptyList()
}
