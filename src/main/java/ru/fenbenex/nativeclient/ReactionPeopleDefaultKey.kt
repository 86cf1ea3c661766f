/*
 * Key function that returns null for every item it receives.
 */
package ru.fenbenex.nativeclient

internal object ReactionPeopleDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
