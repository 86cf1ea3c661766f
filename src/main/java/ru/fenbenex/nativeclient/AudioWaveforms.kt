/*
 * Downloads an audio file, decodes it with Android's MediaExtractor and MediaCodec, and turns the
 * PCM into a waveform through PcmEnvelope. The result is cached as JSON, named by the SHA-256 hex
 * of the URL. load runs on the IO dispatcher and holds one semaphore permit for the whole lookup,
 * download, decode and cache sequence. A valid cached entry returns early; otherwise the body is
 * streamed into a temp file, which decode reads and the finally block deletes.
 */
package ru.fenbenex.nativeclient

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object AudioWaveforms {
  /**
   * At most two callers can be inside the permit block at once; any others suspend until a permit
   * is released.
   */
  private val decoders = Semaphore(2)

  suspend fun load(model: EliModel, url: String): AudioWave = withContext(Dispatchers.IO) {
    decoders.withPermit {
      // Each digest byte becomes two lowercase hex digits, so every URL maps to a 64-character
      // file name.
      val key = MessageDigest.getInstance("SHA-256")
        .digest(url.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
      val directory = File(model.app.cacheDir, "audio-waves-v1").apply { mkdirs() }
      val cached = File(directory, "$key.json")
      // A cached entry is used only if it holds 64 finite samples in 0..1.
      if (cached.exists()) runCatching {
        val payload = JSONObject(cached.readText())
        val values = payload.getJSONArray("samples")
        val samples = (0 until values.length()).map { values.getDouble(it).toFloat() }
        require(samples.size == 64 && samples.all { it.isFinite() && it in 0f..1f })
        // This returns straight out of the permit block. Any exception before it, including a
        // failed require, is swallowed by runCatching, so execution falls through and the entry is
        // rebuilt and overwritten.
        return@withPermit AudioWave(samples, payload.getLong("duration_ms"))
      }
      // The .audio extension keeps this temp file out of the JSON-only trimming below.
      val source = File.createTempFile("decode-", ".audio", directory)
      try {
        model.api.client.newCall(Request.Builder().url(model.api.url(url)).build()).execute().use { response ->
          if (!response.isSuccessful) throw IOException("Не удалось загрузить аудио")
          val body = response.body?.byteStream() ?: throw IOException("Пустое аудио")
          body.use { input -> source.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
            var written = 0L
            while (true) {
              // Checked once per chunk, so a cancelled caller stops the download between reads.
              currentCoroutineContext().ensureActive()
              val read = input.read(buffer).takeIf { it >= 0 } ?: break
              written += read
              // 64L shl 20 is 67,108,864 bytes. The running total is checked before each write, so
              // the download aborts on the chunk that crosses the limit.
              if (written > 64L shl 20) throw IOException("Аудиофайл слишком большой для анализа на телефоне")
              output.write(buffer, 0, read)
            }
          } }
        }
        val wave = decode(source)
        val encoded = JSONObject()
          .put("duration_ms", wave.durationMs)
          .put("samples", JSONArray(wave.samples))
          .toString()
        // Writing to a .tmp file and renaming it means a reader never parses half-written JSON. If
        // the rename fails, the wave is still returned, just not cached.
        val replacement = File(directory, "$key.tmp")
        replacement.writeText(encoded)
        if (!replacement.renameTo(cached)) replacement.delete()
        // Keep only the 256 most recently modified cache entries.
        directory.listFiles { file: File -> file.extension == "json" }
          ?.sortedBy { it.lastModified() }
          ?.dropLast(256)
          ?.forEach(File::delete)
        wave
      } finally { source.delete() }
    }
  }

  private suspend fun decode(source: File): AudioWave {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      extractor.setDataSource(source.absolutePath)
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw IOException("Звуковая дорожка не найдена")
      extractor.selectTrack(track)
      var format = extractor.getTrackFormat(track)
      var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      var durationMs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
        format.getLong(MediaFormat.KEY_DURATION) / 1000
      } else 0L
      // The argument is sampleRate*channels/50, the interleaved sample count for 1/50 s; for
      // example, 44100*2/50 = 1764. It is coerced to at least 1.
      var envelope = PcmEnvelope((sampleRate * channels / 50).coerceAtLeast(1))
      // This asks for 16-bit output, but the encoding actually used is re-read when the output
      // format changes.
      format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
      codec.configure(format, null, null, 0)
      codec.start()
      val info = MediaCodec.BufferInfo()
      var encoding = AudioFormat.ENCODING_PCM_16BIT
      var inputDone = false
      var outputDone = false
      var samples = 0L
      // This gives a 60-second wall-clock limit, checked on every loop pass.
      val deadline = System.nanoTime() + 60_000_000_000L
      while (!outputDone) {
        currentCoroutineContext().ensureActive()
        if (System.nanoTime() > deadline) throw IOException("Анализ аудио занял слишком много времени")
        if (!inputDone) {
          // The timeout is 10,000 µs. A negative index means no input buffer is free yet, and the
          // loop simply retries.
          val input = codec.dequeueInputBuffer(10_000)
          if (input >= 0) {
            val buffer = codec.getInputBuffer(input)!!
            val read = extractor.readSampleData(buffer, 0)
            if (read < 0) {
              // An empty buffer flagged END_OF_STREAM stops input, but output keeps draining until
              // that flag comes back on an output buffer.
              codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              codec.queueInputBuffer(input, 0, read, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }
        when (val output = codec.dequeueOutputBuffer(info, 10_000)) {
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val current = codec.outputFormat
            encoding = if (current.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
              current.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else encoding
            // The envelope is rebuilt only before any sample has been added, so accumulated data
            // is never discarded; later changes update only the encoding.
            if (samples <= 0L) {
              sampleRate = if (current.containsKey(MediaFormat.KEY_SAMPLE_RATE)) current.getInteger(MediaFormat.KEY_SAMPLE_RATE) else sampleRate
              channels = if (current.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) current.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else channels
              envelope = PcmEnvelope((sampleRate * channels / 50).coerceAtLeast(1))
            }
          }
          else -> if (output >= 0) {
            // The duplicate lets position and limit change without touching the codec's own
            // buffer. Codec-config buffers carry no PCM and are skipped.
            val buffer = codec.getOutputBuffer(output)?.duplicate()?.order(ByteOrder.LITTLE_ENDIAN)
            if (buffer != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
              buffer.position(info.offset)
              buffer.limit(info.offset + info.size)
              when (encoding) {
                AudioFormat.ENCODING_PCM_16BIT -> while (buffer.remaining() >= 2) {
                  // Dividing by 32768 maps shorts into -1..<1. The samples counter counts
                  // interleaved values, not frames.
                  envelope.add(buffer.short / 32768f)
                  samples++
                }
                AudioFormat.ENCODING_PCM_FLOAT -> while (buffer.remaining() >= 4) {
                  envelope.add(buffer.float.toFloat())
                  samples++
                }
                else -> throw IOException("Неподдерживаемый формат звуковой волны")
              }
            }
            // The end-of-stream flag is read before the buffer is handed back to the codec.
            outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
            codec.releaseOutputBuffer(output, false)
          }
        }
      }
      // This fallback divides by rate times channels; for example, 882,000 values at 44100 Hz
      // stereo give 10,000 ms.
      if (durationMs <= 0L) durationMs = samples * 1000 / (sampleRate * channels)
      return AudioWave(envelope.finish().ifEmpty { throw IOException("Аудио не содержит звуковых данных") }, durationMs)
    } finally {
      codec?.let {
        // stop throws IllegalStateException on a codec that never started, and runCatching makes
        // sure release still runs.
        runCatching { it.stop() }
        it.release()
      }
      extractor.release()
    }
  }
}
