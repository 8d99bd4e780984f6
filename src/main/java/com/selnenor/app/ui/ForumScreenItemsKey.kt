/*
 * Turns a per-item key lambda into an index-based key by reading items[index].
 */
package com.selnenor.app.ui

internal class ForumScreenItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
