package com.selnenor.app.ui

// Default per-item lambda that yields no value for any item.
object DefaultItemKey : Function1<Any?, Void?> {
    /**
     * Yields null for every input, so all items get the same result.
     */
    override operator fun invoke(value: Any?): Void? = null
}
