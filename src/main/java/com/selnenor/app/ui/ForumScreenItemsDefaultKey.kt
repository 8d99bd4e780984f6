/*
 * A single shared object is used, so no new lambda is created at each use.
 */
package com.selnenor.app.ui

// 默认的 contentType：任何列表项都返回 null
internal object ForumScreenItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
