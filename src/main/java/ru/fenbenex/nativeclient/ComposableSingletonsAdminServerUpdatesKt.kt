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
  internal val `lambda$814191963`: @Composable RowScope.() -> Unit = {
    Text("Выбрать подписанный ZIP")
  }

  internal val `lambda$-412546722`: @Composable RowScope.() -> Unit = {
    Text("Отменить загрузку")
  }

  internal val `lambda$-1036666211`: @Composable RowScope.() -> Unit = {
    Text("Загрузить и проверить ZIP")
  }

  internal val `lambda$-511474609`: @Composable RowScope.() -> Unit = {
    Text("Установить обновление сервера")
  }

  internal val `lambda$-530753150`: @Composable RowScope.() -> Unit = {
    Text("Установить")
  }

  internal val `lambda$1628330944`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$2052755056`: @Composable RowScope.() -> Unit = {
    Text("Проверить состояние")
  }

  /**
   * This one has no RowScope receiver, so it fits a plain content slot. It warns that the server
   * restarts, connections drop and previous files are kept for rollback.
   */
  internal val `lambda$979633658`: @Composable () -> Unit = {
    Text("Eli на сервере перезапустится, соединения временно прервутся. Служба сохраняет предыдущие файлы для отката. Установить проверенный пакет?")
  }
}
