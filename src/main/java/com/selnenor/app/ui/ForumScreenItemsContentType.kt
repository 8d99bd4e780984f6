/*
 * Turns a per-item contentType lambda into an index-based one by reading items[index].
 */
package com.selnenor.app.ui

internal class ForumScreenItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
