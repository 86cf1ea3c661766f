/*
 * Tracks the audio output devices available during a call, turns the allowed ones into choices,
 * and routes call audio to a manual pick or a preferred device while a call is active. start saves
 * the existing routing, registers device, SCO and communication-device listeners on the main
 * thread, then runs refresh. refresh rebuilds the choices and either applies a route through
 * selectInternal or publishes the current one to state. select sets or clears the manual pick, and
 * stop unregisters everything, restores the saved routing and resets state. On Android 12+ routing
 * uses the communication-device API, while older releases toggle the speakerphone and SCO flags.
 */
package ru.fenbenex.nativeclient

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// CallAudioRoutes owns Android audio routing for the active call only. It keeps
// a strict allowlist of earpiece, headphones, Bluetooth, and the built-in speaker.
internal class CallAudioRoutes(
  private val context: Context,
  private val scope: CoroutineScope
) {
  private val audio = context.getSystemService(AudioManager::class.java)
  private val mutable = MutableStateFlow(CallAudioState())
  val state: StateFlow<CallAudioState> = mutable.asStateFlow()
  /**
   * Gates refresh and selectInternal, so listener events that arrive after stop change nothing.
   */
  private var active = false
  private var video = false
  /**
   * Id string of the user-picked device; null means automatic routing.
   */
  private var manual: String? = null
  /**
   * Last list fetched by refresh; selectInternal resolves ids only against it.
   */
  private var devices: List<AudioDeviceInfo> = emptyList()
  /**
   * Routing captured in start and restored in stop.
   */
  private var oldDevice: AudioDeviceInfo? = null
  private var oldSpeaker = false
  private var oldSco = false
  /**
   * Set by the SCO broadcast and cleared when routing away from Bluetooth; before Android 12
   * Bluetooth is reported as selected only while this is true.
   */
  private var scoConnected = false
  private var routeJob: Job? = null
  private var endJob: Job? = null
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Adding or removing a device runs a full refresh, which can re-route, e.g. to a newly plugged
   * headset in automatic mode.
   */
  private val callback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(d: Array<out AudioDeviceInfo>) = refresh()
    override fun onAudioDevicesRemoved(d: Array<out AudioDeviceInfo>) = refresh()
  }
  private val scoReceiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context?, intent: Intent?) {
      scoConnected = intent?.getIntExtra(
        AudioManager.EXTRA_SCO_AUDIO_STATE,
        -1
      ) == AudioManager.SCO_AUDIO_STATE_CONNECTED
      // Passes false so only the published selection is updated, without issuing another route.
      refresh(false)
    }
  }
  /**
   * The listener API exists only on Android 12+, so older releases get null.
   */
  private val communicationListener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    AudioManager.OnCommunicationDeviceChangedListener { info -> refresh(false) }
  } else null

  /**
   * Before Android 12 no runtime permission is checked, so this returns true.
   */
  fun hasBluetoothPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
    PackageManager.PERMISSION_GRANTED

  fun start(video: Boolean) {
    endJob?.cancel()
    endJob = null
    // A repeated start is ignored, keeping the routing saved by the first call.
    if (active) return
    active = true
    this.video = video
    manual = null
    oldSpeaker = audio.isSpeakerphoneOn
    oldSco = runCatching { audio.isBluetoothScoOn }.getOrDefault(false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      oldDevice = runCatching { audio.communicationDevice }.getOrNull()
    }
    // The handler and the main executor put all routing events on the main thread.
    audio.registerAudioDeviceCallback(callback, handler)
    ContextCompat.registerReceiver(
      context,
      scoReceiver,
      IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      communicationListener?.let {
        audio.addOnCommunicationDeviceChangedListener(context.mainExecutor, it)
      }
    }
    refresh()
  }

  /**
   * Maps a device to a choice only if its type is on the allowlist; any other type yields null, so
   * it is neither listed nor routable.
   */
  private fun choice(device: AudioDeviceInfo): CallAudioChoice? {
    val kind = when (device.type) {
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "phone"

      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"

      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_USB_DEVICE,
      AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"

      AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"

      else -> if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
      ) {
        "bluetooth"
      } else {
        null
      }
    } ?: return null

    // Bluetooth devices are dropped when the connect permission is missing.
    if (kind == "bluetooth" && !hasBluetoothPermission()) return null
    val label = when (kind) {
      "phone" -> "Телефон"
      "speaker" -> "Громкая связь"
      "bluetooth" -> "Bluetooth · ${device.productName}"
      else -> "Гарнитура · ${device.productName}"
    }
    // The device id becomes the choice id, e.g. 7 becomes "7".
    return CallAudioChoice(device.id.toString(), label, kind)
  }

  fun refresh(apply: Boolean = true) {
    if (!active) return
    devices = runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audio.availableCommunicationDevices
      } else {
        @Suppress("DEPRECATION")
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
      }
    }.getOrDefault(emptyList())
    // If two devices share an id, only the first is kept.
    val mapped = devices.mapNotNull(::choice).distinctBy { it.id }
    // A manual pick whose device disappeared, e.g. an unplugged headset, reverts to automatic.
    manual?.let { id -> if (mapped.none { it.id == id }) manual = null }
    val wanted = manual ?: preferredCallAudio(mapped, video)
    // selectInternal publishes state through its own refresh(false), so returning here avoids
    // publishing twice; a blank target means there is nothing to apply.
    if (apply && wanted.isNotBlank()) {
      selectInternal(wanted)
      return
    }
    // On 12+ this reads the current communication device id, or "" if there is none; older
    // releases infer it from the flags in the order speaker, connected SCO, wired, earpiece.
    val selected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      runCatching { audio.communicationDevice?.id?.toString().orEmpty() }.getOrDefault("")
    } else {
      if (audio.isSpeakerphoneOn) mapped.firstOrNull { it.kind == "speaker" }?.id
      else if (scoConnected && audio.isBluetoothScoOn) mapped.firstOrNull { it.kind == "bluetooth" }?.id
      else mapped.firstOrNull { it.kind == "wired" }?.id
        ?: mapped.firstOrNull { it.kind == "phone" }?.id
    }.orEmpty()
    mutable.value = mutable.value.copy(choices = mapped, selected = selected, automatic = manual == null)
  }

  fun select(id: String) {
    // "auto" is a reserved id that returns routing to automatic.
    if (id == "auto") {
      manual = null
      refresh()
      return
    }
    manual = id
    selectInternal(id)
  }

  @Suppress("DEPRECATION")
  private fun selectInternal(id: String) {
    if (!active) return
    // Unknown or non-allowlisted ids are ignored silently.
    val device = devices.firstOrNull { it.id.toString() == id } ?: return
    val kind = choice(device)?.kind ?: return
    // Cancels any pending Bluetooth fallback from an earlier selection.
    routeJob?.cancel()
    // An exception, or setCommunicationDevice returning false, gives ok = false; the pre-12 path
    // reports true once the flags are set.
    val ok = runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audio.setCommunicationDevice(device)
      } else {
        if (kind == "bluetooth") {
          audio.isSpeakerphoneOn = false
          audio.startBluetoothSco()
          audio.isBluetoothScoOn = true
        } else {
          audio.stopBluetoothSco()
          audio.isBluetoothScoOn = false
          scoConnected = false
          audio.isSpeakerphoneOn = kind == "speaker"
        }
        true
      }
    }.getOrDefault(false)
    mutable.value = mutable.value.copy(
      problem = if (ok) "" else "Android не переключил звук. Выберите другое устройство."
    )
    // Republishes without re-routing, so selected shows what Android reports.
    refresh(false)
    if (ok && kind == "bluetooth") {
      // Fall back to a non-Bluetooth route if the headset has not taken the call audio in time.
      routeJob = scope.launch {
        delay(7_000)
        // selected is refreshed by the SCO and communication-device callbacks; if it still differs
        // after 7 s, routing drops to the preferred non-Bluetooth choice, and nothing happens if
        // there is none.
        if (active && state.value.selected != id) {
          manual = null
          mutable.value = mutable.value.copy(
            problem = "Гарнитура не подключила звук звонка. Выберите маршрут ещё раз."
          )
          preferredCallAudio(
            state.value.choices.filterNot { it.kind == "bluetooth" },
            video
          ).takeIf(String::isNotBlank)
            ?.let(::selectInternal)
        }
      }
    }
  }

  @Suppress("DEPRECATION")
  fun stop() {
    // Pending jobs are cancelled even when the call is not active.
    endJob?.cancel()
    routeJob?.cancel()
    if (!active) return
    active = false
    // Failures while unregistering are ignored, so teardown always continues.
    runCatching { audio.unregisterAudioDeviceCallback(callback) }
    runCatching { context.unregisterReceiver(scoReceiver) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      communicationListener?.let { runCatching { audio.removeOnCommunicationDeviceChangedListener(it) } }
      runCatching { audio.clearCommunicationDevice() }
      // The device saved in start, if any, is restored after clearing.
      oldDevice?.let { runCatching { audio.setCommunicationDevice(it) } }
    } else {
      audio.stopBluetoothSco()
      audio.isBluetoothScoOn = oldSco
      audio.isSpeakerphoneOn = oldSpeaker
    }
    devices = emptyList()
    manual = null
    // Resets to the default state, so observers see no choices.
    mutable.value = CallAudioState()
  }
}

/**
 * Order is bluetooth, wired, then speaker for video or phone, then the first choice; an empty list
 * gives an empty string.
 */
internal fun preferredCallAudio(
    choices: List<CallAudioChoice>,
    video: Boolean
): String = choices.firstOrNull { it.kind == "bluetooth" }?.id
    ?: choices.firstOrNull { it.kind == "wired" }?.id
    ?: choices.firstOrNull { it.kind == if (video) "speaker" else "phone" }?.id
    ?: choices.firstOrNull()?.id.orEmpty()
