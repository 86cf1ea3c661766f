/*
 * Posts a message notification whose lock-screen form is a separately built redacted notification;
 * register does nothing.
 */
package ru.fenbenex.nativeclient

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationManagerCompat

object MessageNotificationPrivacy {
    fun register(context: Context) = Unit

    fun post(
        context: Context,
        id: Int,
        full: Notification,
        redacted: Notification,
    ) {
        // On Android 13 and later, posting is silently skipped if the POST_NOTIFICATIONS
        // permission has not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The full notification is cloned so the caller's object stays untouched, and the copy is
        // marked private so secure lock screens show the redacted public version instead.
        val notification = full.clone() as Notification
        notification.visibility = Notification.VISIBILITY_PRIVATE
        notification.publicVersion = redacted
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
