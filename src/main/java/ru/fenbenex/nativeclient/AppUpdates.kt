/*
 * Checks a remote JSON manifest for a newer build, downloads its APK with size and SHA-256 checks,
 * verifies the package name, version code and signers against the installed app, and then hands
 * the file to the system installer. Network reads go through one OkHttpClient with redirects
 * disabled. UI-facing progress, errors and notes live in the single state flow. check and download
 * share one job slot, so only one of them runs at a time. A caller runs foreground, then check or
 * download, then install with an Activity once ready is true.
 */
package ru.fenbenex.nativeclient

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdates(
    private val context: Context,
    private val vault: Vault,
    private val scope: CoroutineScope
) {
    /**
     * Every writer replaces the value with a copy, so fields it does not name keep their current
     * values.
     */
    val state = MutableStateFlow(UpdateState())
    /**
     * Holds the last launched check or download, and both use it as a busy flag.
     */
    private var job: Job? = null
    /**
     * Set on the first foreground call, so release notes load at most once per instance.
     */
    private var newsChecked = false
    private val base = "https://app-updates.example/".toHttpUrl()
    private val directory = "/updates/android-next/"
    /**
     * Being a getter, each access recreates the downloads directory if the cache was cleared, and
     * the file path stays the same.
     */
    private val apk get() = File(File(context.cacheDir, "downloads").apply { mkdirs() }, "eli-update.apk")
    /**
     * Redirects are not followed, so a 3xx response fails isSuccessful in both text and download.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Loads a small UTF-8 text file; only HTTPS paths on the base host and port are allowed.
    suspend fun text(path: String): String = withContext(Dispatchers.IO) {
        // resolve returns null for an unparsable path, and an absolute URL could point at another
        // host, which the require below rejects.
        val url = checkNotNull(base.resolve(path)) { "Неверный адрес" }
        require(url.isHttps && url.host == base.host && url.port == base.port)
        client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build()).execute().use { response ->
            if (!response.isSuccessful) error("Не удалось загрузить информацию: HTTP ${response.code}")
            val body = response.body ?: error("Пустой ответ")
            body.byteStream().use { stream ->
                val limit = 64 * 1024
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    if (output.size() + count > limit) error("Слишком большой текст")
                    output.write(buffer, 0, count)
                }
                output.toString("UTF-8")
            }
        }
    }

    fun foreground() {
        if (!newsChecked) {
            newsChecked = true
            scope.launch { loadNotes() }
        }
        // A missing or non-numeric stored time becomes 0, which makes the elapsed time huge and
        // forces a check.
        val last = vault.get("update_last_check")?.toLongOrNull() ?: 0L
        // The threshold is 24 × 60 × 60 × 1000 = 86,400,000 ms, and check returns early if a job
        // is already running.
        if (System.currentTimeMillis() - last >= 24 * 60 * 60 * 1000) check()
    }

    private suspend fun loadNotes() {
        val package_ = context.packageManager.getPackageInfo(context.packageName, 0)
        val seen = vault.get("update_seen_version")?.toIntOrNull() ?: 0
        // The third argument is true only when the last update happened more than one second after
        // the first install; shouldShowReleaseNotes makes the decision using the constant 36 and
        // the stored seen value.
        val isConfiguredUpdate = shouldShowReleaseNotes(36, seen, package_.lastUpdateTime - package_.firstInstallTime > 1000)
        if (isConfiguredUpdate) {
            // Falls back to notes saved during download, then to the bundled asset.
            val packageNotes = try {
                text("${directory}changes-36.txt")
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                vault.get("update_notes_36") ?: context.assets.open("release-notes.txt").bufferedReader().use { it.readText() }
            }
            // Notes are never left blank here, because acknowledgeNotes clears them with an empty
            // string.
            state.value = state.value.copy(notes = packageNotes.ifBlank { "Eli обновлён до 1.0.15." })
        } else if (seen == 0) {
            // When notes are not due and nothing has been recorded yet, the constant is stored so
            // later calls read a nonzero value.
            vault.put("update_seen_version", "36")
        }
    }

    fun acknowledgeNotes() {
        vault.put("update_seen_version", "36")
        state.value = state.value.copy(notes = "")
    }

    fun check() {
        if (job?.isActive == true) return
        job = scope.launch {
            state.value = state.value.copy(loading = true, error = "")
            try {
                // The manifest is parsed against the base URL, package name, constant 36, device
                // SDK level and directory, and any parse failure lands in the generic catch below.
                val release = parseAppRelease(text("${directory}latest.json"), base, context.packageName, 36, Build.VERSION.SDK_INT, directory)
                // The check time is stored only after a successful parse, so a failed check is
                // retried on the next foreground call.
                vault.put("update_last_check", System.currentTimeMillis().toString())
                // ready is reset so that install refuses until this release has been downloaded.
                state.value = state.value.copy(available = release, ready = false)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                state.value = state.value.copy(error = "Не удалось проверить обновления. Повторите позже.")
            } finally {
                // Runs on every exit, including cancellation, so loading never stays true.
                state.value = state.value.copy(loading = false)
            }
        }
    }

    fun cancelDownload() {
        // Cancels whichever job is active, which may be a check; the download loop sees this
        // through ensureActive, and its catch deletes the partial file.
        job?.cancel()
        state.value = state.value.copy(progress = null, ready = false, error = "Загрузка отменена")
    }

    fun download() {
        val release = state.value.available ?: return
        if (job?.isActive == true) return
        job = scope.launch {
            state.value = state.value.copy(progress = 0, ready = false, error = "")
            try {
                // Notes are fetched before the APK, and a generic message is used if they fail to
                // load.
                val newsText = try {
                    text("${directory}changes-${release.code}.txt")
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    "Eli обновлён до ${release.version}."
                }
                withContext(Dispatchers.IO) {
                    // Data is written to a part file, so the final apk path only ever holds a file
                    // that has passed every check.
                    val temporary = File(apk.parentFile, "eli-update.part")
                    try {
                        client.newCall(Request.Builder().url(release.url).build()).execute().use { response ->
                            if (!response.isSuccessful) error("Не удалось скачать APK")
                            val body = response.body ?: error("Пустой файл")
                            val digest = MessageDigest.getInstance("SHA-256")
                            var total = 0L
                            body.byteStream().use { input -> temporary.outputStream().use { output ->
                                val buffer = ByteArray(65536)
                                while (true) {
                                    ensureActive()
                                    val count = input.read(buffer)
                                    if (count < 0) break
                                    total += count
                                    // Checked per chunk, so an oversized body stops early instead
                                    // of filling the cache.
                                    if (total > release.bytes) error("Размер APK не совпадает")
                                    output.write(buffer, 0, count)
                                    digest.update(buffer, 0, count)
                                    // The percentage comes from bytes read; for example, 3,000,000
                                    // of 12,000,000 gives 25.
                                    state.update { it.copy(progress = (total * 100 / release.bytes).toInt()) }
                                }
                            } }
                            // A short body is caught here, and the hash is compared as lowercase
                            // hex, so release.sha256 must be lowercase to match.
                            if (total != release.bytes || digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) error("Проверка целостности APK не пройдена")
                        }
                        // The signature and version check run on the part file, before it is moved
                        // into place.
                        verifyPackage(temporary, release)
                        if (!temporary.renameTo(apk)) error("Не удалось сохранить обновление")
                    } catch (error: Throwable) {
                        // Any Throwable, including cancellation, removes the partial file before
                        // rethrowing.
                        temporary.delete()
                        throw error
                    }
                    // After a successful rename the part file no longer exists, so this normally
                    // deletes nothing.
                    temporary.delete()
                }
                // The key uses the release code, while loadNotes reads the key for the constant
                // 36.
                vault.put("update_notes_${release.code}", newsText)
                state.value = state.value.copy(ready = true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Removing the apk makes install's isFile check fail until a new download
                // succeeds.
                apk.delete()
                state.value = state.value.copy(error = "Не удалось скачать обновление. Повторите попытку.")
            } finally { state.value = state.value.copy(progress = null) }
        }
    }

    private fun verifyPackage(file: File, release: AppRelease) {
        // API 28 and later use signing certificates, while older versions fall back to the
        // deprecated signatures field.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val downloaded = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("Неверный APK")
        val downloadedCode = if (Build.VERSION.SDK_INT >= 28) downloaded.longVersionCode else @Suppress("DEPRECATION") downloaded.versionCode.toLong()
        // Both the package name and the exact version code from the manifest must match.
        if (downloaded.packageName != context.packageName || downloadedCode != release.code.toLong()) error("APK другого приложения или версии")
        val oldSigners = if (Build.VERSION.SDK_INT >= 28) installed.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") installed.signatures
        val newSigners = if (Build.VERSION.SDK_INT >= 28) downloaded.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") downloaded.signatures
        // Signers are compared as sets, so order is ignored, and a missing or empty list on either
        // side fails.
        if (oldSigners.isNullOrEmpty() || newSigners.isNullOrEmpty() || oldSigners.toSet() != newSigners.toSet()) error("Подпись обновления не совпадает с установленным Eli")
    }

    fun install(activity: Activity) {
        try {
            if (!state.value.ready || !apk.isFile) error("Сначала загрузите обновление")
            // Without the install permission, it opens the per-app settings screen and returns,
            // and the user must call install again afterwards.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                return
            }
            // The authority must match a FileProvider configured to expose the cache downloads
            // directory, otherwise getUriForFile throws.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) {
            // Any failure here, including the not-ready case above, is reported through state
            // instead of being thrown.
            state.value = state.value.copy(error = "Не удалось открыть установку. Проверьте разрешение установки приложений для Eli.")
        }
    }
}
