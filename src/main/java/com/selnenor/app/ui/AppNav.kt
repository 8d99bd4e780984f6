/*
 * Keeps app-wide navigation flags in one singleton backed by Compose mutable state, so composables
 * reading these properties recompose when they change. Each public property reads and writes one
 * private state holder, inDetail combines several of them, and the helper functions set related
 * flags together. Closing a post, the login prompt or a DM increments forumRefreshTick, a counter
 * whose change readers can watch to reload forum content.
 */
package com.selnenor.app.ui

import androidx.compose.runtime.mutableStateOf

// Simple global nav state
object AppNav {
    private val openPostIdState = mutableStateOf<Int?>(null)
    private val showLoginState = mutableStateOf(false)
    private val showBudgetPlannerState = mutableStateOf(false)
    private val showFavoritesState = mutableStateOf(false)

    // ── DMs ──
    private val showInboxState = mutableStateOf(false)
    private val dmUserIdState = mutableStateOf<Int?>(null)

    /**
     * Only its change matters, not its value; within this object it is only ever incremented by
     * the close helpers.
     */
    private val forumRefreshTickState = mutableStateOf(0)
    private val mapImmersiveState = mutableStateOf(false)

    var openPostId: Int?
        get() = openPostIdState.value
        set(value) { openPostIdState.value = value }

    var showLogin: Boolean
        get() = showLoginState.value
        set(value) { showLoginState.value = value }

    var showBudgetPlanner: Boolean
        get() = showBudgetPlannerState.value
        set(value) { showBudgetPlannerState.value = value }

    var showFavorites: Boolean
        get() = showFavoritesState.value
        set(value) { showFavoritesState.value = value }

    var showInbox: Boolean
        get() = showInboxState.value
        set(value) { showInboxState.value = value }

    var dmUserId: Int?
        get() = dmUserIdState.value
        set(value) { dmUserIdState.value = value }

    var forumRefreshTick: Int
        get() = forumRefreshTickState.value
        set(value) { forumRefreshTickState.value = value }

    var mapImmersive: Boolean
        get() = mapImmersiveState.value
        set(value) { mapImmersiveState.value = value }

    /**
     * showLogin and mapImmersive are left out, so a login prompt on its own does not count as a
     * detail screen.
     */
    val inDetail: Boolean
        get() = openPostId != null
            || showBudgetPlanner
            || showFavorites
            || showInbox
            || dmUserId != null

    /**
     * openInbox and openDM each clear the other's flag, so these helpers never leave the inbox and
     * a DM open together.
     */
    fun openInbox() { showInbox = true; dmUserId = null }
    fun openDM(userId: Int) { dmUserId = userId; showInbox = false }
    fun closeDM() { dmUserId = null; forumRefreshTick++ }

    /**
     * Opening a post also hides any login prompt.
     */
    fun openPost(id: Int) { openPostId = id; showLogin = false }
    fun closePost() { openPostId = null; showLogin = false; forumRefreshTick++ }
    fun closeLogin() { showLogin = false; forumRefreshTick++ }
}
