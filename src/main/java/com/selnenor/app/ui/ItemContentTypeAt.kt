/*
 * Turns a per-item contentType function into an index-based lambda by looking up items[index].
 */
package com.selnenor.app.ui

/**
 * items 的 contentType 适配器：按下标取项再求 contentType。
 */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
