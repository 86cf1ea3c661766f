/*
 * Builds the body of a bottom sheet where the user picks a moment either to send a message later
 * or to be reminded about one, depending on the `reminder` flag. The caller owns all mutable
 * state: `busy`, the chosen moment `at`, `error`, the `dateOpen` and `timeOpen` flags, and the
 * draft `text`. This function reads that state and writes to it, and it does not create any. The
 * layout has three stacked parts: a fixed header, a scrollable middle, and a fixed action row. The
 * quick chips compute a timestamp and pass it to workspaceTimeDialogChoose. The date and time
 * buttons only raise flags, and the primary button hands everything to workspaceTimeDialogSend.
 * While `busy` is true, every chip and button is disabled.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.Calendar

/**
 * `reminder` switches every title, icon and label between the scheduled-send wording and the
 * reminder wording. It also decides whether the preview card or the text field is shown. `at` is a
 * long that the date and time formatters display, and the chips supply it as epoch milliseconds.
 * `editing`, `kind`, `messageId`, `operationId` and `owner` are not read here except to forward
 * them to the send, label and editable-check helpers.
 */
@Composable
internal fun ColumnScope.WorkspaceTimeDialogSheet(
    reminder: Boolean,
    preview: String,
    busy: MutableState<Boolean>,
    at: MutableLongState,
    error: MutableState<String>,
    dateOpen: MutableState<Boolean>,
    timeOpen: MutableState<Boolean>,
    text: MutableState<String>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    editing: JSONObject?,
    chat: Chat,
    kind: String,
    messageId: String?,
    model: EliModel,
    operationId: String,
    owner: String,
) {
    // The sheet takes at most 88% of the screen height and moves above the keyboard.
    Column(
        modifier =Modifier
            .fillMaxWidth()
            .heightIn(
                max = LocalConfiguration.current
                    .screenHeightDp
                    .dp
                    .times(0.88F)
            )
            .imePadding(),
    ) {
        // The header sits outside the scrolling column, so the icon and title stay in place while
        // the middle content scrolls beneath them.
        Column(
            modifier =Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
        ) {
            // The icon and title share one row with a 12dp gap, centred vertically, so a two-line
            // title stays aligned with the icon badge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon sits in a 16dp rounded badge tinted with primaryContainer. Its 14dp
                // padding sets the size of the badge around the default-sized icon.
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    // The icon shows Schedule for a delayed send and NotificationsActive for a
                    // reminder. It has no content description because the title beside it already
                    // says the same thing.
                    Icon(
                        imageVector = if(!reminder) Icons
                            .Outlined.Schedule
                        else Icons.Outlined.NotificationsActive,
                        contentDescription = null,
                        modifier = Modifier.padding(14.dp),
                    )
                }
                // The title is given weight 1, so it takes all the width left after the badge and
                // wraps instead of pushing the badge off the row.
                Text(
                    text = if(!reminder)
                        "Отложенная отправка" else "Напомнить о сообщении",
                    modifier =Modifier.weight(1.0F),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // This 18dp spacer belongs to the fixed header, so the gap before the scrolling
            // content stays the same while that content scrolls.
            Spacer(modifier = Modifier.height(18.dp))
        }
        // With `weight(1f, fill = false)` the middle column takes at most the height left over by
        // the header and the action row, and shrinks to its content when that is shorter. For
        // example, with a 704dp cap and about 200dp of fixed parts, the middle scrolls only when
        // its content exceeds roughly 500dp.
        Column(
            modifier =Modifier
                .weight(1.0F, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The quoted card appears only in reminder mode and only when `preview` has visible
            // characters. An empty or whitespace-only preview hides it. In scheduled-send mode
            // `preview` is ignored even when it is set.
            if(reminder && preview.isNotBlank()) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                        .copy(alpha = 0.45F)
                ) {
                    Column(
                        modifier =Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // This small label in the primary colour sits above the quoted text and
                        // marks it as the message the reminder refers to.
                        Text(
                            text = "ОТВЕТ НА",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // The quoted message is capped at three lines and ends with an ellipsis,
                        // so a long message cannot push the time controls out of view.
                        Text(
                            text = preview,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // The prompt changes between "when to send" and "when to remind", following the same
            // `reminder` switch as the title.
            Text(
                text = if(!reminder)
                    "Когда отправить?" else "Когда напомнить?",
                style = MaterialTheme.typography.titleSmall,
            )
            // The chip row scrolls sideways, so on narrow screens, or with longer chip labels, the
            // chips stay on one line instead of being clipped.
            Row(
                modifier =Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chip adds one hour to the current local time and zeroes seconds and
                // milliseconds, but keeps the minutes. For example, 14:37:25.500 becomes
                // 15:37:00.000. Because Calendar.add rolls over the date, 23:30 becomes 00:30 on
                // the next day.
                SuggestionChip(
                    onClick = {
                        val calendar =
                            Calendar.getInstance()
                        calendar.add(Calendar.HOUR_OF_DAY, 1)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        workspaceTimeDialogChoose(
                            at,
                            error,
                            calendar
                                .timeInMillis
                        )
                    },
                    enabled = !busy.value,
                    label = {
                        Text("+1 час")
                    }
                )
                // The chip moves to the next calendar day, then sets 09:00:00.000 whatever the
                // current time is. For example, 31 Dec at 23:50 becomes 1 Jan at 09:00, because
                // Calendar.add carries the month and the year. The chip uses the device's default
                // time zone.
                SuggestionChip(
                    onClick = {
                        val calendar =
                            Calendar.getInstance()
                        calendar.add(
                            Calendar.DAY_OF_MONTH,
                            1
                        )
                        calendar.set(Calendar.HOUR_OF_DAY, 9)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        workspaceTimeDialogChoose(
                            at,
                            error,
                            calendar
                                .timeInMillis
                        )
                    },
                    enabled = !busy.value,
                    label = {
                        Text("Завтра 09:00")
                    }
                )
            }
            // The available width decides the layout of the date and time buttons. That width
            // already excludes the 24dp side padding of the column. A 460dp-wide sheet leaves
            // 412dp, which is below 420dp, so the buttons stack. A 600dp sheet leaves 552dp, so
            // they sit side by side.
            BoxWithConstraints(
                modifier =Modifier.fillMaxWidth(), content = {
                    if(this.maxWidth < 420.dp) {
                        // In the stacked branch both buttons fill the full width and are separated
                        // by 10dp. Each keeps a minimum height of 58dp, so the two-line label
                        // fits.
                        Column(
                            verticalArrangement = Arrangement
                                .spacedBy(10.dp),
                        ) {
                            // The button only sets `dateOpen` to true, and no picker is drawn in
                            // this function. Whatever observes `dateOpen` must show the picker,
                            // and must reset the flag, for a later tap to have any effect.
                            OutlinedButton(
                                onClick = { dateOpen.value = true },
                                modifier =Modifier
                                    .fillMaxWidth()
                                    .heightIn(
                                        min = 58.dp
                                    ),
                                enabled = !busy.value,
                                shape =
                                    RoundedCornerShape(16.dp),
                            ) {
                                // In the stacked layout the icon keeps its default size. The
                                // side-by-side layout shrinks it to 20dp, which leaves more room
                                // in a half-width button.
                                Icon(
                                    imageVector = Icons
                                        .Outlined
                                        .CalendarMonth,
                                    contentDescription =
                                        null
                                )
                                // The label column takes weight 1 inside the button, so the
                                // formatted value fills the remaining width and ends in an
                                // ellipsis instead of overflowing.
                                Column(
                                    modifier =Modifier
                                        .padding(start = 8.dp)
                                        .weight(
                                            1.0F
                                        ),
                                    verticalArrangement =
                                        Arrangement
                                            .spacedBy(
                                                2.dp
                                            )
                                ) {
                                    Text(
                                        text =
                                        "Дата",
                                        style =
                                            MaterialTheme
                                                .typography
                                                .labelMedium
                                    )
                                    // The displayed date is formatted from `at.longValue` on each
                                    // composition. Because reading the state subscribes to it, a
                                    // chip choice or a picker result redraws this text.
                                    Text(
                                        text =
                                        workspaceScheduleDate(
                                            at
                                                .longValue
                                        ),
                                        maxLines =
                                            1,
                                        overflow =
                                            TextOverflow
                                                .Ellipsis
                                    )
                                }
                            }
                            // The button mirrors the date button but sets `timeOpen`. Date and
                            // time are separate flags, so the caller decides which picker to show.
                            OutlinedButton(
                                onClick = { timeOpen.value = true },
                                modifier =Modifier
                                    .fillMaxWidth()
                                    .heightIn(
                                        min = 58.dp
                                    ),
                                enabled = !busy.value,
                                shape =
                                    RoundedCornerShape(16.dp),
                            ) {
                                Icon(
                                    imageVector = Icons
                                        .Outlined
                                        .AccessTime,
                                    contentDescription =
                                        null
                                )
                                Column(
                                    modifier =Modifier
                                        .padding(start = 8.dp)
                                        .weight(
                                            1.0F
                                        ),
                                    verticalArrangement =
                                        Arrangement
                                            .spacedBy(
                                                2.dp
                                            )
                                ) {
                                    Text(
                                        text =
                                        "Время",
                                        style =
                                            MaterialTheme
                                                .typography
                                                .labelMedium
                                    )
                                    // The time value is read from the same `at` as the date, so
                                    // both buttons always describe one moment.
                                    Text(
                                        text =
                                        workspaceScheduleTime(
                                            at
                                                .longValue
                                        ),
                                        maxLines =
                                            1,
                                        overflow =
                                            TextOverflow
                                                .Ellipsis
                                    )
                                }
                            }
                        }
                    } else {
                        // In the wide branch the buttons share one row with a 12dp gap and are
                        // aligned to the top, so a taller button does not shift the other one.
                        Row(
                            modifier =
                                Modifier.fillMaxWidth(),
                            horizontalArrangement =
                                Arrangement
                                    .spacedBy(
                                        12.dp
                                    ),
                            verticalAlignment =
                                Alignment.Top,
                        ) {
                            // Both buttons carry weight 1, so they split the row equally after the
                            // gap. For example, 552dp of width gives each button 270dp.
                            OutlinedButton(
                                onClick = { dateOpen.value = true },
                                modifier =Modifier
                                    .weight(1.0F)
                                    .heightIn(
                                        min = 58.dp
                                    ),
                                enabled = !busy.value,
                                shape =
                                    RoundedCornerShape(16.dp),
                            ) {
                                // The icon is reduced to 20dp so the label keeps as much width as
                                // possible in the narrower half-width button.
                                Icon(
                                    imageVector = Icons
                                        .Outlined
                                        .CalendarMonth,
                                    contentDescription =
                                        null,
                                    modifier =
                                        Modifier.size(
                                            20.dp
                                        )
                                )
                                Column(
                                    modifier =Modifier
                                        .padding(start = 8.dp)
                                        .weight(
                                            1.0F
                                        ),
                                    verticalArrangement =
                                        Arrangement
                                            .spacedBy(
                                                2.dp
                                            )
                                ) {
                                    Text(
                                        text =
                                        "Дата",
                                        style =
                                            MaterialTheme
                                                .typography
                                                .labelMedium
                                    )
                                    // The date is formatted the same way as in the stacked branch.
                                    // Only the surrounding layout differs, so a change to the
                                    // formatting belongs in workspaceScheduleDate, not in either
                                    // branch.
                                    Text(
                                        text =
                                        workspaceScheduleDate(
                                            at
                                                .longValue
                                        ),
                                        maxLines =
                                            1,
                                        overflow =
                                            TextOverflow
                                                .Ellipsis
                                    )
                                }
                            }
                            // The time button sets `timeOpen` and, like the other controls, is
                            // disabled while `busy` is true.
                            OutlinedButton(
                                onClick = { timeOpen.value = true },
                                modifier =Modifier
                                    .weight(1.0F)
                                    .heightIn(
                                        min = 58.dp
                                    ),
                                enabled = !busy.value,
                                shape =
                                    RoundedCornerShape(16.dp),
                            ) {
                                Icon(
                                    imageVector = Icons
                                        .Outlined
                                        .AccessTime,
                                    contentDescription =
                                        null,
                                    modifier =
                                        Modifier.size(
                                            20.dp
                                        )
                                )
                                Column(
                                    modifier =Modifier
                                        .padding(start = 8.dp)
                                        .weight(
                                            1.0F
                                        ),
                                    verticalArrangement =
                                        Arrangement
                                            .spacedBy(
                                                2.dp
                                            )
                                ) {
                                    Text(
                                        text =
                                        "Время",
                                        style =
                                            MaterialTheme
                                                .typography
                                                .labelMedium
                                    )
                                    // The time is shown on one line with an ellipsis, so a long
                                    // localized time string stays inside the half-width button.
                                    Text(
                                        text =
                                        workspaceScheduleTime(
                                            at
                                                .longValue
                                        ),
                                        maxLines =
                                            1,
                                        overflow =
                                            TextOverflow
                                                .Ellipsis
                                    )
                                }
                            }
                        }
                    }
                }
            )
            // The message text field exists only in scheduled-send mode. In reminder mode `text`
            // is still passed to the send helper, but nothing in this sheet lets the user edit it.
            if(!reminder) {
                // The multi-line field writes every keystroke straight into the caller's `text`
                // state. That same state decides whether the primary button is enabled.
                NativeField(
                    label = "Текст сообщения",
                    value = text.value,
                    onValueChange = { text.value = it },
                    singleLine = false,
                )
            }
            // The error appears only when `error` has visible characters. Setting it to an empty
            // or whitespace-only string hides it.
            if(error.value.isNotBlank()) {
                // The error is drawn inside the scrolling column, so a long message scrolls
                // together with the form instead of covering the action row.
                Text(
                    text = error.value,
                    modifier =Modifier.semantics{
                        // The polite live region makes accessibility services announce a new error
                        // without interrupting what they are currently reading.
                        liveRegion = LiveRegionMode
                            .Polite
                    },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // This spacer is itself an item of the 16dp-spaced column. The last visible item
            // therefore gets 18dp of room before the scroll area ends.
            Spacer(modifier = Modifier.height(2.dp))
        }
        // The action row sits below the scrolling column, so Cancel and the primary button stay
        // visible however long the form grows.
        Row(
            modifier =Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel calls `onDismiss` directly and is disabled while `busy` is true, so this
            // button cannot close the sheet while a send is in progress.
            OutlinedButton(
                onClick = onDismiss,
                modifier =Modifier
                    .weight(1.0F)
                    .heightIn(min = 48.dp),
                enabled = !busy.value,
                shape = RoundedCornerShape(16.dp),
                content = { Text("Отмена") }
            )
            // The send action is rebuilt only when the values it depends on change.
            val send: () -> Unit = remember(
                scope,
                editing,
                chat,
                kind,
                reminder,
                messageId,
                model,
                onDismiss
            ) {
                {
                    // `busy`, `at`, `error` and `text` are passed as state holders rather than as
                    // values. So the remembered lambda still reads the current choice and draft
                    // when it is tapped, even though those holders are not remember keys.
                    workspaceTimeDialogSend(
                        scope,
                        busy,
                        at,
                        error,
                        editing,
                        chat,
                        kind,
                        operationId,
                        reminder,
                        messageId,
                        model,
                        owner,
                        onDismiss,
                        text
                    )
                }
            }
            // The primary button is enabled only when `busy` is false and either `reminder` is
            // true or `text` has visible characters. For example, scheduling with the text "   "
            // leaves it disabled, while a reminder with empty text is allowed. The label comes
            // from workspaceTimeDialogSendLabel(reminder, editing).
            Button(
                onClick =send,
                modifier = Modifier.weight(1.0F).heightIn(min = 48.dp),
                enabled =
                    !busy.value && (reminder || !text.value.isBlank()),
                shape =
                    RoundedCornerShape(16.dp),
                content = {
                    Icon(
                        imageVector = if(!reminder)
                            if(!workspaceTimeDialogEditableScheduled(
                                    editing,
                                    busy
                                )
                            ) {
                                // In scheduled-send mode, the Schedule icon is shown when
                                // workspaceTimeDialogEditableScheduled(editing, busy) returns
                                // false.
                                Icons
                                    .Outlined
                                    .Schedule
                            } else {
                                // The Save icon is shown in scheduled-send mode when
                                // workspaceTimeDialogEditableScheduled(editing, busy) returns
                                // true.
                                Icons.Outlined
                                    .Save
                            } else {
                            // Reminder mode always shows the Notifications icon, whatever the
                            // value of `editing`.
                            Icons
                                .Outlined
                                .Notifications
                        },
                        contentDescription = null
                    )
                    Text(
                        text =
                            workspaceTimeDialogSendLabel(
                                reminder,
                                editing
                            ),
                        modifier =
                            Modifier.padding(
                                start = 8.dp
                            )
                    )
                },
            )
        }
    }
}
