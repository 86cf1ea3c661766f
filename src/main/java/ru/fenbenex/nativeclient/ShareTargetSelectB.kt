/*
 * Click action that makes this chat the selected share target.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

internal class ShareTargetSelectB(
    val chat: Chat,
    val selected: MutableState<Chat?>,
) : Function0<Unit> {
    override fun invoke() { selected.value = chat }
}
