package com.calroro.logomaker

/**
 * Returns null for every item, so no item gets a key of its own.
 */
internal object HistoryItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
