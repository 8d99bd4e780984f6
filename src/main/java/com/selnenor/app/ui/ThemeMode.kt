package com.selnenor.app.ui

// 设置项：主题（随系统 / 浅色 / 深色），持久化（SharedPreferences），State 驱动即时重组
enum class ThemeMode(val label: String) { SYSTEM("随系统"), LIGHT("浅色"), DARK("深色") }
