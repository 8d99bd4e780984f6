package com.selnenor.app.ui

/**
 * items 的 key 适配器：按下标取项再求 key。
 */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; Compose requires the keys to be
     * unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
