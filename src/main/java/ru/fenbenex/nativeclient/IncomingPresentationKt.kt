/*
 * Chooses how an incoming call is shown from screen, lock and app visibility, and holds small
 * navigation and auto-answer checks.
 */
@file:JvmName("IncomingPresentationKt")

package ru.fenbenex.nativeclient

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/**
 * Fullscreen only when the app is not visible and the screen is off or locked; a visible app
 * always gets a quiet notification.
 */
fun incomingPresentation(interactive: Boolean, locked: Boolean, visible: Boolean) =
    IncomingPresentation((!interactive || locked) && !visible, visible)

fun incomingPresentation(context: Context): IncomingPresentation {
    val power = context.getSystemService(PowerManager::class.java)
    val keys = context.getSystemService(KeyguardManager::class.java)
    val app = context.applicationContext as EliApplication
    return incomingPresentation(power.isInteractive, keys.isKeyguardLocked, app.visible)
}

/**
 * Splits the width into four slots, so x=300 on width 800 gives 300/200=1; out-of-range x is
 * clamped to 0..3.
 */
fun navigationIndex(x: Float, width: Float) =
    if (width <= 0f) 0 else (x / (width / 4)).toInt().coerceIn(0, 3)

fun shouldAutoAnswer(pendingId: String, currentId: String, phase: String, authenticated: Boolean) =
    authenticated && pendingId.isNotBlank() && pendingId == currentId && phase == "incoming"
