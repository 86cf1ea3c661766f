/*
 * Holds composable text labels for the server-update admin screen, each built once with the
 * object. They cover choosing, cancelling, uploading and checking a signed ZIP, installing the
 * update, cancelling, and checking status.
 */
package ru.fenbenex.nativeclient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdminServerUpdatesKt {
  /**
   * Each value has a RowScope receiver, so it fits a row-shaped content slot such as a button's.
   */
  internal val chooseSignedZipLabel: @Composable RowScope.() -> Unit = {
    Text("Выбрать подписанный ZIP")
  }

  internal val cancelUploadLabel: @Composable RowScope.() -> Unit = {
    Text("Отменить загрузку")
  }

  internal val uploadAndCheckZipLabel: @Composable RowScope.() -> Unit = {
    Text("Загрузить и проверить ZIP")
  }

  internal val installServerUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("Установить обновление сервера")
  }

  internal val installLabel: @Composable RowScope.() -> Unit = {
    Text("Установить")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val checkStatusLabel: @Composable RowScope.() -> Unit = {
    Text("Проверить состояние")
  }

  /**
   * This one has no RowScope receiver, so it fits a plain content slot. It warns that the server
   * restarts, connections drop and previous files are kept for rollback.
   */
  internal val restartWarningText: @Composable () -> Unit = {
    Text("Eli на сервере перезапустится, соединения временно прервутся. Служба сохраняет предыдущие файлы для отката. Установить проверенный пакет?")
  }
}
