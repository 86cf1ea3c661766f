package ru.fenbenex.nativeclient

import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that position. */
class HistoryItemTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Same index-to-item translation as the key lookup, here for content type; an out-of-range
     * index throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
