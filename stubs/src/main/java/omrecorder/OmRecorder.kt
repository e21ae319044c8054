// Stand-in for the unavailable OmRecorder library (com.kailashdabhi:om-recorder): only the members this app calls.
package omrecorder

import android.media.AudioFormat
import android.media.AudioRecord
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object OmRecorder {
    /** A recorder that writes what transport pulls to file as a WAV (PCM) file. */
    @JvmStatic
    fun wav(pullTransport: PullTransport, file: File): Recorder = WavRecorder(pullTransport, file)
}

interface Recorder {
    fun startRecording()
    /** Stops, and returns once the file is complete. */
    fun stopRecording()
    fun pauseRecording()
    fun resumeRecording()
}

/** The microphone settings: an AudioRecord source, a PCM encoding, a channel mask and the sample rate in Hz. */
open class AudioRecordConfig private constructor(
    internal val audioSource: Int,
    internal val audioEncoding: Int,
    internal val channelPositionMask: Int,
    internal val frequency: Int
) {
    class Default(audioSource: Int, audioEncoding: Int, channelPositionMask: Int, frequency: Int) :
        AudioRecordConfig(audioSource, audioEncoding, channelPositionMask, frequency)
}

/** The microphone as an AudioRecord opened with the config. */
open class PullableSource private constructor(internal val config: AudioRecordConfig) {
    class Default(config: AudioRecordConfig) : PullableSource(config)

    internal val bufferSize: Int
        get() = AudioRecord.getMinBufferSize(config.frequency, config.channelPositionMask, config.audioEncoding)
            .let { if (it > 0) it else FALLBACK_BUFFER }

    internal fun open() = AudioRecord(
        config.audioSource, config.frequency, config.channelPositionMask, config.audioEncoding, bufferSize)

    private companion object {
        const val FALLBACK_BUFFER = 4096
    }
}

/** Pulls sample chunks from the source until stopped; chunks read while paused are dropped. */
open class PullTransport private constructor(internal val source: PullableSource) {
    class Default(source: PullableSource) : PullTransport(source)

    @Volatile internal var running = false
    @Volatile internal var paused = false

    internal fun pull(sink: (ByteArray, Int) -> Unit) {
        val record = source.open()
        val buffer = ByteArray(source.bufferSize)
        val config = source.config
        val bytesPerSecond = config.frequency * Integer.bitCount(config.channelPositionMask) *
            (if (config.audioEncoding == AudioFormat.ENCODING_PCM_8BIT) 1 else 2)
        val started = System.currentTimeMillis()
        var pulled = 0L
        try {
            record.startRecording()
            while (running) {
                val read = record.read(buffer, 0, buffer.size)
                when {
                    read < 0 -> break
                    read == 0 -> Thread.sleep(IDLE_MS)
                    !paused -> sink(buffer, read)
                }
                // A source that answers at once (no microphone) is pulled no faster than sound plays.
                pulled += maxOf(read, 0)
                val ahead = pulled * 1000 / bytesPerSecond - (System.currentTimeMillis() - started)
                if (ahead > 0) Thread.sleep(ahead)
            }
        } finally {
            if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
            record.release()
        }
    }

    private companion object {
        const val IDLE_MS = 5L
    }
}

/** Records on a thread of its own; the WAV header's sizes are written when recording stops. */
private class WavRecorder(private val transport: PullTransport, private val file: File) : Recorder {
    private var thread: Thread? = null

    override fun startRecording() {
        if (thread != null) return
        transport.running = true
        transport.paused = false
        thread = Thread({ record() }, "OmRecorder").apply { start() }
    }

    override fun stopRecording() {
        transport.running = false
        thread?.join()
        thread = null
    }

    override fun pauseRecording() {
        transport.paused = true
    }

    override fun resumeRecording() {
        transport.paused = false
    }

    private fun record() {
        try {
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(HEADER_SIZE))
                var dataSize = 0L
                try {
                    transport.pull { chunk, length ->
                        out.write(chunk, 0, length)
                        dataSize += length
                    }
                } finally {
                    out.seek(0)
                    out.write(header(transport.source.config, dataSize))
                }
            }
        } catch (e: Exception) {
            // A thread of its own: an uncaught exception would end the app.
            e.printStackTrace()
        }
    }

    private fun header(config: AudioRecordConfig, dataSize: Long): ByteArray {
        val channels = Integer.bitCount(config.channelPositionMask)
        val bits = if (config.audioEncoding == AudioFormat.ENCODING_PCM_8BIT) 8 else 16
        val blockAlign = channels * bits / 8
        return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(config.frequency).putInt(config.frequency * blockAlign)
            .putShort(blockAlign.toShort()).putShort(bits.toShort())
            .put("data".toByteArray()).putInt(dataSize.toInt())
            .array()
    }

    private companion object {
        const val HEADER_SIZE = 44
    }
}
