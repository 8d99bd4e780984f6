package com.selnenor.app.ui

// 登录 / list / compose 三屏
internal sealed interface Route {
    /**
     * Data objects give each screen one instance with readable equals and toString.
     */
    data object Login : Route
    data object List_ : Route
    data object Compose : Route
}
