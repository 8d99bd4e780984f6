/*
 * Robolectric tests of account plumbing with no UI: Session persistence across a simulated
 * restart, the theme fallback for an unknown stored value, and Api.post turning a server error
 * reply into an exception. Restarts are faked by nulling private fields through reflection, so the
 * next init reads the prefs files again.
 */
package com.selnenor.app

import android.content.Context
import android.os.Looper
import com.selnenor.app.data.Api
import com.selnenor.app.data.ForumUser
import com.selnenor.app.data.Session
import com.selnenor.app.ui.ThemeMode
import com.selnenor.app.ui.applyThemeMode
import com.selnenor.app.ui.initTheme
import com.selnenor.app.ui.themeMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Writes null into a private field by reflection; owner is null for a static field such as a
     * top-level property.
     */
    private fun unbind(owner: Any?, cls: Class<*>, field: String) =
        cls.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
    /** A fresh process: Session forgets its prefs and memory (prefs files stay), then init reads them. */
    private fun restartSession() { unbind(Session, Session::class.java, "prefs"); Session.clear(); Session.init(app) }

    // Session and theme are Compose state: let the main looper apply the writes before the next test
    @After fun drain() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun sessionPersistsAcrossRestartClearsAndIgnoresCorruptUser() {
        restartSession()
        val user = ForumUser(7, "alice", "hi", "/uploads/1.png", "user")
        Session.persist("tok", user)
        restartSession()
        assertEquals("tok", Session.token)
        assertEquals(user, Session.user)

        Session.clear()
        restartSession()
        assertNull(Session.token)
        assertFalse(Session.isLoggedIn)

        // A stored token with unparsable user JSON must not count as logged in.
        prefs("df_session").edit().putString("token", "t2").putString("user_json", "{broken").commit()
        restartSession()
        assertFalse(Session.isLoggedIn)
    }

    @Test fun unknownStoredThemeFallsBackToSystem() {
        // ThemeKt is the class that holds the theme file's top-level properties; clearing _prefs
        // makes initTheme load them again.
        unbind(null, Class.forName("com.selnenor.app.ui.ThemeKt"), "_prefs")
        prefs("df_settings").edit().putString("theme_mode", "PURPLE").commit()
        // Starting from DARK makes a fallback to SYSTEM visible as a change.
        applyThemeMode(ThemeMode.DARK)
        initTheme(app)
        assertEquals(ThemeMode.SYSTEM, themeMode)
    }

    @Test fun apiErrorReplySurfacesTheServerMessage() {
        // Evaluated only for its side effect; the result is discarded.
        Stub.server
        val e = assertThrows(IllegalStateException::class.java) {
            runBlocking { Api.post("/api/login", mapOf("username" to "nobody", "password" to "x")) }
        }
        assertEquals("用户名或密码错误", e.message)
    }
}
