/*
 * Ignores its argument and always returns null, whatever item is passed in.
 */
package ru.fenbenex.nativeclient

private object ChatItems24NullKey5 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
