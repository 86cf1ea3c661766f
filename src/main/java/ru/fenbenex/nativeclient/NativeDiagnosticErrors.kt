/*
 * Sorts diagnostic incident rows into network, server and other categories, gives each failure
 * type a Russian label, and merges repeats into groups shown as cards on an admin screen. Rows go
 * through adminIncidentGroups, which is remembered per rows value. The result is filtered by the
 * category picked on a chip, and each group becomes a card that keeps its own expanded state.
 * Refreshing and clearing are passed to the caller, and refresh is disabled while busy.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.abs

/**
 * The network prefix is checked first, so a network_ failure with status 500 still counts as
 * network. A missing status_code reads as 0 and cannot make a row "server".
 */
fun adminIncidentCategory(item: JSONObject): String {
  val type = item.optString("failure_type")
  return when {
    type.startsWith("network_") -> "network"
    type == "http_server" || item.optInt("status_code") >= 500 -> "server"
    else -> "other"
  }
}

fun adminIncidentLabel(item: JSONObject): String {
  return when (item.optString("failure_type")) {
    "network_tls" -> "Ошибка защищённого соединения"
    "network_dns" -> "DNS — сервер не найден"
    "network_timeout" -> "Таймаут — сервер не ответил"
    "network_connection" -> "Соединение оборвалось или не установилось"
    "http_server" -> "Сервер ответил с ошибкой"
    "client" -> "Ошибка приложения"
    "crash" -> "Сбой приложения"
    else -> when {
      // This is reached only for unknown or missing failure types, so any 5xx row without a known
      // type still gets a server wording.
      item.optInt("status_code") >= 500 -> "HTTP-ошибка сервера"
      else -> "Причина пока не определена"
    }
  }
}

/**
 * The search is linear and compares against the group's growing last time, so a chain can merge
 * beyond ten minutes in total. For example, events at 0, 500 and 1000 s fall into one group
 * because each is within 600 s of the previous last. The first row of a group stays its
 * representative.
 */
fun adminIncidentGroups(rows: List<JSONObject>): List<AdminIncidentGroup> {
  val result = mutableListOf<AdminIncidentGroup>()
  for (row in rows) {
    // An occurred_at that is missing, zero or negative falls back to the server's "time" field.
    val occurredAt = row.optDouble("occurred_at", 0.0).takeIf { it > 0 }
    val eventTime = occurredAt ?: row.optDouble("time")
    val receivedAt = row.optDouble("time")
    // Only the description's first line is in the key, so rows whose later lines differ still
    // merge.
    val key = listOf(
      row.optString("endpoint"),
      row.optString("status_code"),
      row.optString("failure_type"),
      row.optString("description").substringBefore('\n'),
    ).joinToString("|")
    // Identical incidents less than 10 minutes after the group's last one are merged into it.
    val existing = result.firstOrNull { group ->
      group.key == key && abs(group.last - eventTime) <= 600.0
    }
    if (existing == null) {
      result.add(
        AdminIncidentGroup(
          key = key,
          row = row,
          count = 1,
          first = eventTime,
          last = eventTime,
          received = receivedAt,
        ),
      )
    } else {
      existing.count += 1
      // Rows can arrive in any order, so the bounds are widened with min and max rather than
      // overwritten.
      existing.first = kotlin.math.min(existing.first, eventTime)
      existing.last = kotlin.math.max(existing.last, eventTime)
      existing.received = kotlin.math.max(existing.received, receivedAt)
    }
  }
  return result
}

@Composable
fun AdminDiagnosticErrors(
  rows: List<JSONObject>,
  busy: Boolean,
  onRefresh: () -> Unit,
  onClear: () -> Unit,
) {
  var filter by remember { mutableStateOf("all") }
  // The groups are rebuilt only when rows changes, not on every filter click.
  val groups = remember(rows) { adminIncidentGroups(rows) }
  // These counts are per raw row, not per group, so they can exceed the number of cards shown.
  val networkCount = rows.count { adminIncidentCategory(it) == "network" }
  val serverCount = rows.count { adminIncidentCategory(it) == "server" }

  Text("Техническая диагностика", style = MaterialTheme.typography.titleLarge)
  Text(
    "В последних ${rows.size} записях: сеть/тоннель — $networkCount; HTTP/сервер — $serverCount. Обрывы связи — возможная причина, не доказательство сбоя туннеля.",
    color = eliMuted,
    style = MaterialTheme.typography.bodySmall,
  )
  Row(
    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top,
  ) {
    listOf("all" to "Все", "network" to "Сеть / тоннель", "server" to "HTTP / сервер", "other" to "Прочее").forEach { (value, label) ->
      FilterChip(
        selected = filter == value,
        onClick = { filter = value },
        label = { Text(label) },
      )
    }
  }
  Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
    TextButton(onClick = onRefresh, enabled = !busy) { Text("Обновить") }
    // The clear action goes through a confirmation and appears only when there is something to
    // delete.
    if (rows.isNotEmpty()) {
      ConfirmButton(
        label = "Очистить журнал",
        question = "Удалить записи технических ошибок?",
        onConfirm = onClear,
      )
    }
  }

  // Every row in a group shares failure_type and status_code, so the representative row's category
  // holds for the whole group.
  val visible = groups.filter { filter == "all" || adminIncidentCategory(it.row) == filter }
  if (visible.isEmpty()) Text("Ошибок по выбранному фильтру нет", color = eliMuted)
  for (group in visible) {
    val item = group.row
    val category = adminIncidentCategory(item)
    val badge = when (category) {
      "network" -> "СЕТЬ"
      "server" -> "HTTP"
      else -> item.optString("level", "error").uppercase()
    }
    // This repeats the occurred_at > 0 test used in grouping. When it is false, the group times
    // are server times, so no occurrence time is claimed.
    val hasDeviceTime = item.has("occurred_at") && !item.isNull("occurred_at") && item.optDouble("occurred_at") > 0
    // Expansion state is keyed by group key, so it resets when a different group lands at this
    // position.
    var details by remember(group.key) { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(16.dp), color = eliPanel) {
      Column(
        Modifier.fillMaxWidth().padding(14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(5.dp),
      ) {
        Text(
          "$badge · ${item.optString("endpoint", "Операция")}${if (group.count > 1) " · ×${group.count}" else ""}",
          fontWeight = FontWeight.SemiBold,
        )
        Text(adminIncidentLabel(item), style = MaterialTheme.typography.bodyMedium)
        val eventLabel = if (hasDeviceTime) {
          // The end of the range is shown only for merged groups.
          val range = if (group.count > 1) " — ${formatDate(group.last)}" else ""
          "Возникло: ${formatDate(group.first)}$range"
        } else {
          "Время возникновения неизвестно (старый формат)"
        }
        Text(eventLabel, color = eliMuted, style = MaterialTheme.typography.labelSmall)
        // The delay mark needs a device time. For example, last = 1000 and received = 1075 gives a
        // gap of 75 s, which is over 60, so the mark appears.
        Text(
          "Получено сервером: ${formatDate(group.received)}${if (hasDeviceTime && group.received - group.last > 60) " · с задержкой" else ""}",
          color = eliMuted,
          style = MaterialTheme.typography.labelSmall,
        )
        // A missing status reads as 0 and is hidden, as are non-error codes below 400.
        if (item.optInt("status_code") >= 400) {
          Text("HTTP ${item.optInt("status_code")}", color = eliMuted, style = MaterialTheme.typography.labelSmall)
        }
        TextButton(onClick = { details = !details }) {
          Text(if (details) "Скрыть технические данные" else "Технические данные")
        }
        if (details) {
          // The description is cut to 1000 characters to keep the card bounded.
          Text(item.optString("description").take(1_000), style = MaterialTheme.typography.bodySmall)
          item.optString("request_id").takeIf(String::isNotBlank)?.let {
            Text("ID: $it", color = eliMuted, style = MaterialTheme.typography.labelSmall)
          }
        }
      }
    }
  }
}
