/*
 * Renders the screen of pending delayed messages and reminders, and the bottom sheet that creates
 * or edits one of them. WorkspacePage reads the workspace JSON from the model, shows it only when
 * its "_owner" matches the signed-in user's id, and lists its jobs with delete and edit actions.
 * Edit opens WorkspaceTimeDialog with a copy of the job. The dialog keeps the chosen moment as
 * local epoch milliseconds in `at`, changes it through separate date and time pickers, and posts a
 * body with `at` in seconds to "/jobs". A `busy` flag blocks closing and resubmitting while a
 * request is in flight.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

// A workspace is only shown to the user it belongs to.
internal fun visibleWorkspace(owner: String, value: JSONObject): JSONObject =
    if (owner.isNotBlank() && value.optString("_owner") == owner) value else JSONObject()

@Composable fun WorkspacePage(model: EliModel, onDismiss: () -> Unit) {
    // Both flows are collected, so the page recomposes whenever the workspace or the app state
    // changes, including the signed-in user.
    val workspace by model.workspace.collectAsState(); val appState by model.state.collectAsState()
    val owner = appState.me?.optString("id").orEmpty()
    // A blank owner id or a mismatched "_owner" gives an empty object, so the page then shows the
    // empty-list message instead of another user's jobs.
    val data = visibleWorkspace(owner, workspace)
    val scope = rememberCoroutineScope(); var error by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, so the workspace is refreshed once each time the page enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { model.refreshWorkspace() }
    FullPage("Отложенные действия", onDismiss) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // Jobs are ordered by their "at" seconds, earliest first. A job without "at" gets NaN,
            // which Kotlin's Double ordering places after every number.
            val jobs = data.objects("jobs").sortedBy { it.optDouble("at") * 1000 }
            if (jobs.isEmpty()) Text("Отложенных сообщений и напоминаний пока нет")
            jobs.forEach { job ->
                Surface(shape = RoundedCornerShape(18.dp), color = eliPanel) {
                    val jobId = job.optString("id")
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // Any kind other than "send" is treated as a reminder, so an unknown kind
                        // is labelled and handled like a reminder.
                        val label = if (job.optString("kind") == "send") "Отложено сообщение" else "Напоминание"
                        val sends = job.optString("kind") == "send"
                        Text(label, fontWeight = FontWeight.Medium)
                        Text(formatDate(job.optDouble("at")), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Only delayed sends show their text, cut to the first 160 characters; a
                        // missing content object shows nothing.
                        if (sends) Text(job.optJSONObject("content")?.optString("text")?.take(160).orEmpty())
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The button stays visible but disabled unless the job carries
                            // "can_delete".
                            TextButton(enabled = job.optBoolean("can_delete"), onClick = {
                                scope.launch {
                                    error = ""
                                    try {
                                        model.workspaceRequest("/jobs/delete", JSONObject().put("id", jobId))
                                        // If the deleted job is the one open in the dialog, the
                                        // dialog is closed so it cannot save a job that no longer
                                        // exists.
                                        if (editing?.optString("id") == jobId) editing = null
                                    } catch (e: Exception) {
                                        error = userFacingError(e)
                                    }
                                }
                            }) { Text("Удалить") }
                            // Edit appears when either time or text may change; the dialog itself
                            // does not check which of the two is allowed.
                            if (job.optBoolean("can_reschedule") || job.optBoolean("can_edit_text")) TextButton(
                                onClick = {
                                    error = ""
                                    editing = JSONObject(job.toString())
                                },
                            ) { Text("Изменить") }
                        }
                    }
                }
            }
            // Leaves empty space below the last card so it can be scrolled clear of whatever
            // overlaps the bottom of the page.
            Spacer(Modifier.height(110.dp))
        }
    }
    // The dialog exists only while `editing` is set, and its dismiss callback clears it, which
    // removes the dialog again.
    editing?.let { job ->
        WorkspaceTimeDialog(model, job.optString("kind"), job.optString("message_id"), job) { editing = null }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun WorkspaceTimeDialog(
    model: EliModel,
    kind: String,
    messageId: String = "",
    editing: JSONObject? = null,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // When editing, the job's own id is reused, so the request targets that job. Otherwise a
    // random UUID without dashes (32 hex characters) is fixed for the life of the dialog, so
    // repeated submits send the same id.
    val operationId = remember { editing?.optString("id") ?: UUID.randomUUID().toString().replace("-", "") }
    val state by model.state.collectAsState()
    // Owner and chat are captured at first composition, so the job keeps its original target even
    // if the app switches chat while the sheet is open.
    val owner = remember { state.me?.optString("id").orEmpty() }
    val chat = remember { state.chat }
    // Stored jobs keep "at" in seconds, so it is scaled to milliseconds; a new job starts one hour
    // (3,600,000 ms) from now.
    var at by remember { mutableLongStateOf(editing?.optDouble("at")?.times(1000)?.toLong() ?: (System.currentTimeMillis() + 3_600_000L)) }
    // optString never returns null, so an edited job always takes its text from content.text or
    // the top-level "text", or "" when neither exists. Only a new dialog starts from the current
    // draft.
    var text by remember { mutableStateOf(editing?.optJSONObject("content")?.optString("text") ?: editing?.optString("text") ?: state.draft) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    var dateOpen by remember { mutableStateOf(false) }
    var timeOpen by remember { mutableStateOf(false) }
    val isReminder = kind != "send"
    // A reminder preview prefers the edited job's own non-blank text. Otherwise it uses the text
    // of the loaded message whose id equals messageId, or "" when that message is not in
    // state.messages.
    val sourceText = remember(messageId, editing) {
        editing?.optString("text")?.takeIf(String::isNotBlank)
            ?: state.messages.firstOrNull { it.optString("id") == messageId }?.optString("text").orEmpty()
    }
    // Close the dialog when the signed-in user changes.
    LaunchedEffect(state.me?.optString("id")) { if (state.me?.optString("id") != owner) onDismiss() }
    // Swiping or tapping the sheet away is refused while a request is running, so the result
    // always lands in a visible sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden || !busy })

    // Every picker confirmation goes through here, so any earlier error message is cleared once a
    // new moment is chosen.
    fun choose(value: Long) {
        at = value
        err = ""
    }

    fun submit() {
        // Guards against a second tap that arrives before recomposition disables the button.
        if (busy) return
        // Requires at least five seconds of lead time; for example, a moment three seconds ahead
        // is rejected without any request being sent.
        if (at < System.currentTimeMillis() + 5000) {
            err = "Выберите время в будущем"
            return
        }
        busy = true; err = ""
        scope.launch {
            try {
                val baseTarget = editing?.optJSONObject("target")?.toString()
                // The request starts from the edited job's target, else the current chat's send
                // body, else an empty object, and the job fields are put on top of it.
                val target = (baseTarget ?: chat?.sendBody()?.toString() ?: "{}")
                val body = JSONObject(target)
                    .put("kind", kind)
                    .put("at", at / 1000.0)
                    .put("id", operationId)
                // Reminders carry the source message id; sends carry the text exactly as typed,
                // without trimming.
                if (isReminder) body.put("message_id", messageId) else body.put("text", text)
                model.workspaceRequest("/jobs", body)
                // If the user changed during the request, the sheet is neither closed here nor
                // allowed to clear the new user's draft.
                if (model.state.value.me?.optString("id") == owner) {
                    // The draft is cleared only for a new send whose text still equals the draft,
                    // so edits made to the draft during the request are kept.
                    if (!isReminder && editing == null && model.state.value.draft == text) model.draft("")
                    onDismiss()
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                err = userFacingError(e)
            } finally { busy = false }
        }
    }

    // Outside taps and back presses close the sheet only when no request is running.
    val dismiss = remember(onDismiss) { { if (!busy) onDismiss() } }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        // System bar and keyboard insets are applied before scrolling, so the text field and
        // buttons stay above the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 2.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The title depends on both edit mode and kind, giving four different
                    // headings.
                    Text(
                        when {
                            editing != null && !isReminder -> "Отложенное сообщение"
                            editing != null -> "Напоминание"
                            isReminder -> "Напомнить"
                            else -> "Отложить отправку"
                        },
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (isReminder) "Выберите момент напоминания"
                        else "Свернуто из поля ввода сообщения",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while busy; together with `dismiss` and the sheet state, this is why an
                // in-flight request always finishes inside the sheet.
                TextButton(enabled = !busy, onClick = onDismiss) { Text("Отмена") }
            }
            if (isReminder) {
                if (sourceText.isNotBlank()) {
                    Text(
                        sourceText,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                            .padding(12.dp),
                    )
                }
            } else {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; err = "" },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 1,
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp),
                    placeholder = { Text("Текст сообщения") },
                )
            }
            // formatDate is given seconds here, just like the "at" values in the job list.
            WorkspaceTimeField(
                label = "Дата",
                value = formatDate(at / 1000.0),
                icon = Icons.Default.CalendarMonth,
                enabled = !busy,
            ) {
                err = ""
                dateOpen = true
            }
            WorkspaceTimeField(
                label = "Время",
                value = SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(at)),
                icon = Icons.Default.Schedule,
                enabled = !busy,
            ) {
                err = ""
                timeOpen = true
            }
            if (err.isNotBlank()) {
                Text(
                    err,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(enabled = !busy, onClick = onDismiss) { Text("Назад") }
                Button(
                    enabled = !busy && (isReminder || text.trim().isNotEmpty()),
                    shape = RoundedCornerShape(18.dp),
                    onClick = { submit() },
                ) {
                    Icon(
                        Icons.Default.ArrowUpward,
                        null,
                        Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (busy) "Сохранение" else when {
                            editing != null -> "Сохранить"
                            isReminder -> "Создать"
                            else -> "Отложить"
                        },
                    )
                }
            }
        }
    }
    if (dateOpen) {
        // The date picker works in UTC, so the local year, month and day of `at` are rebuilt as
        // UTC midnight. Passing `at` directly could select the wrong day: local 01:30 in a zone at
        // UTC+3 is still the previous day in UTC.
        val calendar = Calendar.getInstance().apply { timeInMillis = at }
        val utc = TimeZone.getTimeZone("UTC")
        // The date picker works with midnight UTC of the chosen local day.
        val selected = Calendar.getInstance(utc).apply {
            clear()
            set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
        // Today's local date turned into UTC midnight, so the picker's day values can be compared
        // with it directly.
        val today = run {
            val now = Calendar.getInstance()
            Calendar.getInstance(utc).apply {
                clear()
                set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
            }.timeInMillis
        }
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = selected,
            selectableDates = object : SelectableDates {
                // Days before today are greyed out; a past time on today's date is caught later by
                // the five-second check in submit.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis >= today
            },
        )
        // Remembered so the dialog receives the same callback on every recomposition.
        val closeDate = remember { { dateOpen = false } }
        DatePickerDialog(
            onDismissRequest = closeDate,
            confirmButton = {
                Button(
                    enabled = datePickerState.selectedDateMillis != null,
                    onClick = {
                        val day = Calendar.getInstance(utc).apply {
                            // The picker's UTC midnight is read in a UTC calendar to recover the
                            // calendar date; the fallback is not normally reached because the
                            // button is disabled without a selection.
                            timeInMillis = datePickerState.selectedDateMillis ?: System.currentTimeMillis()
                        }
                        val local = Calendar.getInstance().apply {
                            // Only year, month and day change, so the hour and minute already
                            // chosen are kept in local time.
                            timeInMillis = at
                            set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                        }
                        choose(local.timeInMillis)
                        dateOpen = false
                    },
                ) { Text("Выбрать") }
            },
            dismissButton = { TextButton(onClick = { dateOpen = false }) { Text("Отмена") } },
        ) {
            DatePicker(
                state = datePickerState,
                title = { Text("Дата", modifier = Modifier.padding(24.dp, 24.dp, 24.dp, 0.dp)) },
            )
        }
    }
    if (timeOpen) {
        // The clock starts at the local hour and minute of `at`, shown in 24-hour form.
        val calendar = Calendar.getInstance().apply { timeInMillis = at }
        val timeState = rememberTimePickerState(
            initialHour = calendar.get(Calendar.HOUR_OF_DAY),
            initialMinute = calendar.get(Calendar.MINUTE),
            is24Hour = true,
        )
        val closeTime = remember { { timeOpen = false } }
        AlertDialog(
            onDismissRequest = closeTime,
            confirmButton = {
                val confirmTime = remember(timeState) {
                    {
                        // Hour and minute replace those of `at` on the same local day, with
                        // seconds and milliseconds zeroed. For example, 14:37:25.400 with 09:05
                        // picked becomes 09:05:00.000 of that day.
                        val local = Calendar.getInstance().apply {
                            timeInMillis = at
                            set(Calendar.HOUR_OF_DAY, timeState.hour)
                            set(Calendar.MINUTE, timeState.minute)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }
                        choose(local.timeInMillis)
                        timeOpen = false
                    }
                }
                TextButton(onClick = confirmTime) { Text("Выбрать") }
            },
            dismissButton = { TextButton(onClick = { timeOpen = false }) { Text("Отмена") } },
            title = { Text("Время") },
            text = { TimeInput(state = timeState) },
        )
    }
}

/**
 * A full-width clickable panel that shows an icon, a small label and the current value. It only
 * reports clicks; the caller decides which picker opens.
 */
@Composable private fun WorkspaceTimeField(
    label: String,
    value: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When disabled the Surface ignores clicks, which keeps the pickers closed while a request is
    // running.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.30f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                // The value may wrap to two lines, so a long formatted date is not cut off to one.
                Text(value, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
