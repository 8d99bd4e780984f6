/*
 * Holds a function object that ignores its argument and always returns null.
 */
package com.selnenor.app.ui

private object DMInboxNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
