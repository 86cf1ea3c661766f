package ru.fenbenex.nativeclient

import kotlin.jvm.internal.Lambda

/** Default content type of a history list item: none. */
class HistoryItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Ignores the item and always returns null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    /**
     * Single shared instance, since the lambda holds no state.
     */
    companion object {
        @JvmField
        val INSTANCE = HistoryItemsDefaultKey()
    }
}
