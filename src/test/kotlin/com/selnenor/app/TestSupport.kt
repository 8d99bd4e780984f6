package com.selnenor.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.selnenor.app.data.BuildPlanStore
import com.selnenor.app.data.DMState
import com.selnenor.app.data.Favorites
import com.selnenor.app.data.Session
import com.selnenor.app.data.parseUser
import com.selnenor.app.ui.AppNav
import com.selnenor.app.ui.ThemeMode
import com.selnenor.app.ui.applyThemeMode
import com.selnenor.stub.StubServer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.lang.reflect.Field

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
        Stub.server.latestVersion = "3.1.8"; Stub.server.forceUpdate = false; Stub.server.updateNotes = ""; Stub.server.down.clear()
        resetField(Session, "prefs"); Session.clear()
        resetField(Favorites, "ctx"); Favorites.items.clear()
        applyThemeMode(ThemeMode.SYSTEM); resetField(Class.forName("com.selnenor.app.ui.ThemeKt"), "_prefs")
        AppNav.openPostId = null; AppNav.showLogin = false; AppNav.showBudgetPlanner = false; AppNav.showFavorites = false
        AppNav.showInbox = false; AppNav.dmUserId = null; AppNav.mapImmersive = false
        BuildPlanStore.cache = null; DMState.set(0)
        // Apply these writes now, and restart Compose's own applier: AndroidUiDispatcher.Main posts
        // one looper message at a time and waits for it, so a test that ended with that message
        // pending (dropped by the looper reset) left it, and every later snapshot apply, stuck for
        // the rest of the JVM; the next test would never get idle.
        Snapshot.sendApplyNotifications()
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) ui.field(f).setBoolean(ui, false)
        ui.dispatch(EmptyCoroutineContext) {}
    }

    private fun resetField(owner: Any, name: String) {
        val cls = owner as? Class<*> ?: owner.javaClass
        cls.getDeclaredField(name).apply { isAccessible = true }.set(if (owner is Class<*>) null else owner, null)
    }
}

/**
 * Lets effects resume as under the rule's own UnconfinedTestDispatcher, except that a coroutine
 * resumed off the main thread (after withContext(IO)) is queued on the rule's clock, which runs it
 * on the main thread, as Dispatchers.Main does on a device. Resumed on the IO thread, app state could
 * change while a layout pass measures (IndexOutOfBounds in lazy lists).
 */
private class MainResuming(clock: TestCoroutineScheduler) : CoroutineDispatcher() {
    private val queue = StandardTestDispatcher(clock)
    override fun isDispatchNeeded(context: CoroutineContext) = true
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else queue.dispatch(context, block)
}

private fun Any.field(name: String): Field = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.find { it.name == name } }.apply { isAccessible = true }

/**
 * The MainActivity rule, with effects resumed on the main thread: MainResuming replaces, by reflection,
 * the dispatcher behind the rule's effect interceptor (compose-ui-test 1.7 internals). A dispatcher
 * passed as effectContext would also run the withContext(IO) blocks on the main thread.
 */
fun appRule() = createAndroidComposeRule<MainActivity>().apply {
    val env = field("environment").get(this)
    val clock = (env.field("testCoroutineDispatcher").get(env) as TestDispatcher).scheduler
    val frames = env.field("frameClock").get(env)
    val deferring = frames.javaClass.getMethod("getContinuationInterceptor").invoke(frames)
    deferring.field("parentDispatcher").set(deferring, MainResuming(clock))
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Logs the app in as an account from Stub.register, as LoginScreen does after a login. */
fun AndroidComposeTestRule<*, *>.loginAs(acct: Triple<String, Int, String>) = runOnUiThread {
    Session.persist(acct.first, parseUser(JSONObject().put("id", acct.second).put("username", acct.third)))
}

/** Passes the splash and opens the 我的 tab. */
fun AndroidComposeTestRule<*, *>.openMe() { passSplash(); onNodeWithText("我的").performClick() }

/** Rows at the foot of 我的 sit under the tab bar until scrolled: click through semantics. */
fun AndroidComposeTestRule<*, *>.tap(text: String) =
    onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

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
