package com.selnenor.app.ui

/**
 * Turns an index into that item's key; an out-of-range index throws.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = this.key(this.items[index])
}
