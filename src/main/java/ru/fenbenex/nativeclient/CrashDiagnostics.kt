/*
 * Turns the app's latest abnormal exit, as recorded by Android, into a short note giving the time,
 * the cause and the app's own stack frames. Any failure returns a fixed message instead of
 * throwing.
 */
package ru.fenbenex.nativeclient

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashDiagnostics {
    fun lastExit(context: Context): String {
        // Exit history exists only from API 30, so older devices get a fixed note.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "Системный отчёт доступен начиная с Android 11."
        }
        return runCatching {
            val manager = context.getSystemService(ActivityManager::class.java)
            // Checks only this app's five newest exit records and uses the first crash, native
            // crash, ANR or low-memory kill. When none matches, the return inside runCatching
            // leaves lastExit with a fixed note.
            val exit = manager.getHistoricalProcessExitReasons(null, 0, 5).firstOrNull {
                it.reason in listOf(
                    ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR,
                    ApplicationExitInfo.REASON_LOW_MEMORY,
                )
            } ?: return "Android не сохранил недавних вылетов приложения."
            val cause = when (exit.reason) {
                ApplicationExitInfo.REASON_CRASH -> "Ошибка приложения"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "Ошибка нативного модуля"
                ApplicationExitInfo.REASON_ANR -> "Приложение не отвечало"
                else -> "Android завершил приложение из-за нехватки памяти"
            }
            val timestamp = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(exit.timestamp))
            val trace = runCatching {
                // Scans at most 400 lines and keeps up to 12 frames from this package, so "  at
                // ru.fenbenex.nativeclient.A.b(A.kt:5)" becomes
                // "ru.fenbenex.nativeclient.A.b(A.kt:5)". A null stream or a read error leaves the
                // trace out of the note.
                exit.traceInputStream?.bufferedReader()?.useLines { lines ->
                    lines.take(400).mapNotNull { line ->
                        Regex("""^\s*at (ru\.fenbenex\.nativeclient\.[A-Za-z0-9_.$<>]+\([^)]*\))\s*$""")
                            .find(line)?.groupValues?.get(1)
                    }.take(12).joinToString("\n")
                }
            }.getOrNull()
            "$timestamp — $cause" + if (trace.isNullOrBlank()) "" else "\n$trace"
        }.getOrDefault("Системный отчёт о завершении пока недоступен.")
    }
}
