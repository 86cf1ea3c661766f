/*
 * Caches one media session per file URL and tracks a single active session. Activating a session
 * stops the previous one and passes it to detached. detached releases a session and drops it from
 * the cache only when it is neither attached nor still playing. Changing the account releases
 * everything.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class VoicePlayback(
  private val app: EliApplication,
  private val api: EliApi,
  private val scope: CoroutineScope,
) {
  private var owner = ""
  private val sessions = LinkedHashMap<String, EliMediaSession>()
  internal var active by mutableStateOf<EliMediaSession?>(null)
    private set

  internal fun session(file: JSONObject): EliMediaSession {
    // optString gives an empty string when "url" is missing, so all such files share one cached
    // session.
    return sessions.getOrPut(file.optString("url")) {
      EliMediaSession(app, api, file, scope)
    }
  }

  internal fun activated(session: EliMediaSession) {
    val previous = active
    active = session
    // Re-activating the current session leaves it playing.
    if (previous === session) return
    previous?.stop()
    previous?.let(::detached)
  }

  internal fun detached(session: EliMediaSession) {
    // Sessions that are still attached or still playing are kept
    if (session.attached || session.player?.playWhenReady == true && session.player?.playbackState != Player.STATE_ENDED) return
    // The two-argument remove drops the entry only while it still maps to this session. A
    // different session cached under the same URL stays.
    sessions.remove(session.file.optString("url"), session)
    session.release()
    if (active === session) active = null
  }

  internal fun finished(session: EliMediaSession) {
    session.stop()
    if (active === session) active = null
    detached(session)
  }

  fun stop() {
    val session = active ?: return
    session.stop()
    active = null
    detached(session)
  }

  fun account(id: String) {
    if (owner == id) return
    clear()
    owner = id
  }

  fun clear() {
    sessions.values.toList().forEach(EliMediaSession::release)
    sessions.clear()
    active = null
    owner = ""
  }
}
