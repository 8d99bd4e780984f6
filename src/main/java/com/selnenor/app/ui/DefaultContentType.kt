package com.selnenor.app.ui

/**
 * items 默认的 contentType：始终返回 null。
 */
object DefaultContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
