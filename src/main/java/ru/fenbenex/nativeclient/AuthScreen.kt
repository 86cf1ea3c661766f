/*
 * The screens before the signed-in app: session restore progress, sign-in with registration and
 * password reset, the new-device code and the PIN gate. Each screen only reads AppState and calls
 * the model's account actions; the model decides where the user lands.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shown while the saved session is checked; a failed check offers a retry. */
@Composable
fun SessionLoadingScreen(state: AppState, model: EliModel) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EliBrand()
        // A blank startupError means the check is still running. Any other text replaces the
        // spinner with that error and the retry button.
        if (state.startupError.isBlank()) {
            CircularProgressIndicator(Modifier.padding(24.dp))
            Text("Восстанавливаем сеанс…")
        } else {
            Text(state.startupError, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(24.dp))
            // The retry only calls restoreSession again. This screen does not clear startupError
            // itself, so the spinner comes back only when the model blanks it.
            Button(onClick = model::restoreSession) { Text("Повторить") }
        }
    }
}

/** Sign-in, registration and password reset; a pending device code or PIN takes the screen. */
@Composable
fun AuthScreen(state: AppState, model: EliModel) {
    // The PIN gate returns before any of the form states below are remembered. While it shows,
    // those fields are not in composition, so their typed values are not kept.
    if (state.pin) return PinGate(state, model)
    // Each field is rememberSaveable, so mode and text survive a configuration change such as
    // rotation.
    var mode by rememberSaveable { mutableStateOf("login") }
    var identifier by rememberSaveable { mutableStateOf("") }
    // password is shared by the login and register forms, and email by register and reset, so text
    // typed in one mode is still there after switching chips.
    var password by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EliBrand()
        // A non-blank verification hides the three mode forms and shows only the code field. The
        // text of verification itself is never displayed.
        if (state.verification.isNotBlank()) {
            Text("Мы отправили код подтверждения для нового устройства")
            NativeField("Код из письма", code) { code = it }
            // The device code goes through the same model.verify call that PinGate uses for the
            // PIN.
            Button(onClick = { model.verify(code) }, enabled = !state.loading) { Text("Подтвердить") }
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                FilterChip(mode == "login", { mode = "login" }, { Text("Вход") })
                FilterChip(mode == "register", { mode = "register" }, { Text("Регистрация") })
                FilterChip(mode == "reset", { mode = "reset" }, { Text("Забыли пароль") })
            }
            // Any mode other than login or register shows the reset form.
            when (mode) {
                "login" -> {
                    NativeField("Логин или email", identifier) { identifier = it }
                    SecretField("Пароль", password, false) { password = it }
                    // Fields are passed to the model exactly as typed, and the button is disabled
                    // only while loading.
                    Button(onClick = { model.login(identifier, password) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
                }
                "register" -> {
                    NativeField("Имя", name) { name = it }
                    NativeField("Email", email) { email = it }
                    NativeField("Логин", username) { username = it }
                    NativeField("Телефон", phone) { phone = it }
                    SecretField("Пароль", password, false) { password = it }
                    SecretField("Повторите пароль", confirm, false) { confirm = it }
                    // The repeated password is passed together with the first one, so comparing
                    // them is left to register.
                    Button(onClick = { model.register(name, email, username, password, confirm, phone) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("Зарегистрироваться") }
                }
                else -> {
                    NativeField("Email", email) { email = it }
                    Button(onClick = { model.resetPassword(email) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("Сбросить пароль") }
                }
            }
        }
        // Loading, error and info are drawn below whichever form or code field is showing.
        if (state.loading) CircularProgressIndicator()
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
        if (state.info.isNotBlank()) Text(state.info)
    }
}

/** The account is locked by its PIN: the right PIN unlocks, or the user signs out. */
@Composable
fun PinGate(state: AppState, model: EliModel) {
    var pin by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EliBrand()
        Text("Введите PIN-код")
        SecretField("PIN", pin, true) { pin = it }
        // The field is cleared right after verify is called, so a rejected PIN leaves it empty.
        // The button needs a non-blank PIN and no loading in progress.
        Button(onClick = { model.verify(pin); pin = "" }, enabled = !state.loading && pin.isNotBlank()) { Text("Разблокировать") }
        // Signing out is the only way off this screen other than the right PIN.
        TextButton(onClick = model::logout) { Text("Выйти из аккаунта") }
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
    }
}
