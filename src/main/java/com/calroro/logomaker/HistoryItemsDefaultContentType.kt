package com.calroro.logomaker

/**
 * Returns null for every item, so all items share one content type.
 */
internal object HistoryItemsDefaultContentType : (Any?) -> Void? {
    /**
     * Void has no instances, so null is the only value this can return.
     */
    override fun invoke(item: Any?): Void? = null
}
