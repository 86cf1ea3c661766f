/*
 * The settings tab: the profile panel, the about entry and the protection status
 * (SettingsDialogContent), what stops push notifications (app.pushProblem), the look (dark or light theme, writing assist, chat wallpapers), the
 * entry of the security page and the account actions. Suspending actions run through perform,
 * which shows their progress, failure or notice at the end of the page. page picks the full page
 * drawn over the tab ("about" or "security"); admin belongs to the caller, which opens the admin
 * panel on it.
 */
package ru.fenbenex.nativeclient

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

@Composable
internal fun SettingsDialog(state: AppState, model: EliModel, admin: MutableState<Boolean>, padding: PaddingValues) {
    val me = state.me ?: return
    val page = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val perform: (suspend () -> Unit) -> Unit = remember(model) { { block -> scope.launch { performAction(block, model, busy, error, notice) } } }
    val darkState = model.app.darkTheme.collectAsStateWithLifecycle()
    val dark by darkState
    val assist by model.app.writingAssist.collectAsStateWithLifecycle()
    val revision by model.app.wallpaperRevision.collectAsStateWithLifecycle()
    val pushProblem by model.app.pushProblem.collectAsStateWithLifecycle()
    // Wallpapers are kept per theme: the picked image becomes the one of the theme now in use.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) perform { saveImage("wallpaper", model, uri, if (dark) "oled" else "light", notice) }
    }
    // The wallpapers the profile has (set here or on another device) join the saved ones; keyed on
    // them, so a new one is imported when the heartbeat brings it.
    val wallpapers = me.optJSONObject("wallpapers")?.toString().orEmpty()
    LaunchedEffect(wallpapers) { importWallpapers(model, me) }
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsDialogContent(model, me, page, admin)
        if (pushProblem.isNotBlank()) ErrorText(pushProblem)
        SectionHeader(Icons.Rounded.Palette, "Оформление")
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ThemeCard(true, dark, { model.app.setDarkTheme(true) }, Modifier.weight(1f))
            ThemeCard(false, !dark, { model.app.setDarkTheme(false) }, Modifier.weight(1f))
        }
        SwitchRow("Помощник письма", "Подсказывает исправления опечаток и пунктуации", assist, model.app::setWritingAssist)
        SavedWallpapers(model, dark, perform)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ picker.launch(arrayOf("image/*")) }, enabled = !busy.value && remember(revision) { WallpaperLibrary.entries(model).size } < 4) { key(revision) { AddWallpaperLabel(model) } }
            if (me.optJSONObject("wallpapers")?.optString(if (dark) "oled" else "light").orEmpty().isNotBlank()) {
                ConfirmButton("Убрать фон", "Убрать фон чатов для этой темы?") { perform { deleteWallpaper(model, darkState, notice) } }
            }
        }
        SectionHeader(Icons.Rounded.Security, "Безопасность")
        SettingsRow(Icons.Rounded.Security, "Устройства и вход", "Сеансы, ключи доступа и вход по QR-коду") { page.value = "security" }
        SectionHeader(Icons.Rounded.ManageAccounts, "Аккаунт")
        // Locking asks for the PIN again, so it is offered only when the account has one.
        if (me.optBoolean("pin_enabled")) SettingsRow(Icons.Rounded.Lock, "Заблокировать сейчас", "Вход снова по PIN-коду") { model.lockNow() }
        SettingsRow(Icons.AutoMirrored.Rounded.Logout, "Выйти", "Завершить сеанс на этом устройстве") { model.logout() }
        ConfirmButton("Удалить аккаунт", "Удалить аккаунт и всю переписку? Это действие нельзя отменить.") { model.deleteAccount() }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotBlank()) ErrorText(error.value)
        if (notice.value.isNotBlank()) Text(notice.value, color = eliMuted)
    }
    when (page.value) {
        "about" -> AboutPage(model) { page.value = "" }
        "security" -> SecurityPage(model) { page.value = "" }
    }
}

/** The about page: the version and a check for updates; a release found is offered by UpdatesOverlay. */
@Composable
private fun AboutPage(model: EliModel, onDismiss: () -> Unit) {
    val updates by model.app.updates.state.collectAsStateWithLifecycle()
    var checked by remember { mutableStateOf(false) }
    FullPage("О мессенджере", onDismiss) { padding ->
        Column(Modifier.padding(padding).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            EliLogo(Modifier.size(96.dp))
            Text("Eli 1.0.33", style = MaterialTheme.typography.titleLarge)
            Text("Мессенджер для переписки и звонков", color = eliMuted)
            if (updates.loading) LoadingBlock("Проверяем обновления")
            else Button({ checked = true; checkForUpdates(model.app.updates)() }) { Text("Проверить обновления") }
            val release = updates.available
            when {
                release != null -> Text("Доступна версия ${release.version}")
                updates.error.isNotBlank() -> ErrorText(updates.error)
                checked && !updates.loading -> Text("У вас последняя версия", color = eliMuted)
            }
        }
    }
}
