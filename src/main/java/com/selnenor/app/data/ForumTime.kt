/*
 * Turns Unix timestamps in seconds into Chinese relative-time labels, with a yyyy-MM-dd date from
 * 30 days on, and turns online durations into hours and minutes.
 */
package com.selnenor.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 论坛时间格式化 */
object ForumTime {
    fun format(ts: Int): String {
        val now = System.currentTimeMillis() / 1000
        // A timestamp in the future gives a negative diff and shows as 刚刚.
        val diff = now - ts
        return when {
            diff < 60 -> "刚刚"
            diff < 3600 -> "${diff / 60} 分钟前"
            diff < 86400 -> "${diff / 3600} 小时前"
            diff < 2592000 -> "${diff / 86400} 天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts * 1000L))
        }
    }

    /** 在线时长（秒）→ 易读文本 */
    fun online(seconds: Int): String = when {
        seconds < 60 -> "$seconds 秒"
        seconds < 3600 -> "${seconds / 60} 分钟"
        else -> {
            val h = seconds / 3600
            // For example, 3720 seconds gives h = 1 and m = 2, so "1 小时 2 分"; leftover seconds are
            // dropped.
            val m = (seconds % 3600) / 60
            if (m == 0) "$h 小时" else "$h 小时 $m 分"
        }
    }
}
