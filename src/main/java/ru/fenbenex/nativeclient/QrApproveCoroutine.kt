/*
 * Sends the token to the QR approval endpoint and sets the confirmation notice only if the request
 * returns without throwing.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState

internal suspend fun approveQrToken(
    model: EliModel,
    token: String,
    notice: MutableState<String>,
) {
    model.api.request("/auth/qr/approve", json("token" to token))
    notice.value = "Вход подтверждён"
}
