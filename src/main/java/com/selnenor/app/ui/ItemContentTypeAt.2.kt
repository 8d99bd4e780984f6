package com.selnenor.app.ui

/**
 * Same index lookup as ItemKeyAt, but applies contentType instead of key.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
