package ru.fenbenex.nativeclient

import kotlin.jvm.internal.Lambda

/** Maps a list index to the key of the item at that position. */
class HistoryItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key function gets the
     * item, not the index.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
