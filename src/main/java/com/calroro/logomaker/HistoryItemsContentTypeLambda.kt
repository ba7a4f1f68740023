/*
 * Adapts an item-based content-type function to the index-based form a lazy grid expects.
 */
package com.calroro.logomaker

internal class HistoryItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
