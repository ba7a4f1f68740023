/*
 * Maps a grid index to a key by looking up the item at that index first.
 */
package com.calroro.logomaker

internal class HistoryItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
