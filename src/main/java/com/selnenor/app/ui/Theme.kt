/*
 * Keeps the theme mode as global Compose state, loads it once from private preferences, saves each
 * change, and maps the mode to one of two fixed palettes. Call initTheme first. Before that,
 * applyThemeMode still updates the state but saves nothing.
 */
package com.selnenor.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

private const val PREFS = "df_settings"
private const val KEY_MODE = "theme_mode"

// 深色 / 浅色配色
private val Dark = DFColors(
    Color(0xFF0B0D11), Color(0xFF07080B), Color(0xFF1B1D25),
    Color(0xFF33383F), Color(0xFF7A9150), Color(0xFFE39E38),
    Color(0xFFFAC25C), Color(0xFFCC4036), Color(0xFF61AD6B),
    Color(0xFF5C8FDB), Color(0xFFE8EDF2), Color(0xFF949CA8),
)
private val Light = DFColors(
    Color(0xFFF2F5F7), Color(0xFFE6EBF0), Color(0xFFFFFFFF),
    Color(0xFFDBDEE3), Color(0xFF708743), Color(0xFFD48C29),
    Color(0xFFEDAD47), Color(0xFFC23B30), Color(0xFF4F9959),
    Color(0xFF4C80D1), Color(0xFF1F2126), Color(0xFF757A85),
)

// 主题模式为全局 State：切换时 Compose 自动重组换色
private var _prefs: SharedPreferences? = null

var themeMode: ThemeMode by mutableStateOf(ThemeMode.SYSTEM)
    private set

// 读出上次持久化的主题（只初始化一次）
fun initTheme(ctx: Context) {
    if (_prefs != null) return
    _prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // An unknown stored name makes valueOf throw, so the mode falls back to SYSTEM.
    themeMode =
        runCatching { ThemeMode.valueOf(_prefs?.getString(KEY_MODE, "SYSTEM") ?: "SYSTEM") }
            .getOrDefault(ThemeMode.SYSTEM)
}

// 切换主题并持久化：State 改变后 Compose 自动重组
fun applyThemeMode(m: ThemeMode) {
    themeMode = m
    // apply() writes in the background, while the state change above takes effect at once.
    _prefs?.edit()?.putString(KEY_MODE, m.name)?.apply()
}

val dfc: DFColors
    @Composable
    get() = when (themeMode) {
        ThemeMode.LIGHT -> Light
        ThemeMode.DARK -> Dark
        // SYSTEM reads the device's dark setting at each composition, so the palette follows
        // system changes.
        ThemeMode.SYSTEM -> if (isSystemInDarkTheme()) Dark else Light
    }

// 供 @Composable 调用点取当前配色
@Composable
fun dfColors(): DFColors = dfc
