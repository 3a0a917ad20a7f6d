/*
 * Rules the streaming code rests on. MusicState reads volume as a fraction or a percentage, and
 * FragmentedRecordController reaches RECORDING on audio or on a video key frame, with stop letting
 * the same controller record a new file. AudioMixerSource lists inputs, falls back when the chosen
 * mic is removed, and survives a restart while a Bluetooth input opens. The top-level device
 * helper builds an AudioDeviceInfo with a given input type, and StreamPluginTest uses it too.
 */
package club.melrobex.app.stream

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioSystem
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import club.melrobex.app.R
import club.melrobex.stubs.ClubServer
import com.pedro.library.base.recording.RecordController.Listener
import com.pedro.library.base.recording.RecordController.Status
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** An input device of that AudioSystem type (the builder maps types as output devices; an input's port carries the input code). */
internal fun device(inputType: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().build().also {
    // Reflection writes the input code into mType on the device's private port object.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it, "mPort"), "mType", inputType)
}

/** Rules the stream parts rest on: music volume, recorder states, the mixer's input list. */
@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun musicVolumeIsAFractionOrAPercentage() {
        fun volume(json: String) = MusicState.fromJson(JSONObject(json))!!.volume
        assertEquals(1f, volume("{}"))
        assertEquals(1f, volume("""{"volume":"NaN"}"""))
        assertEquals(0.5f, volume("""{"volume":0.5}"""))
        assertEquals(1f, volume("""{"volume":1}"""))
        // Values above 1 count as percentages, so 80 becomes 0.8, and 250 caps at 1. Negatives
        // floor at 0, NaN and a missing key give 1, and exactly 1 is read as a fraction, not as
        // 1%.
        assertEquals(0.8f, volume("""{"volume":80}"""), 1e-6f)
        assertEquals(1f, volume("""{"volume":250}"""))
        assertEquals(0f, volume("""{"volume":-2}"""))
        assertNull(MusicState.fromJson(null))
    }

    /**
     * Offset 0, the given size and presentation time in microseconds, and no flags.
     */
    private fun info(size: Int, timeUs: Long) = MediaCodec.BufferInfo().apply { set(0, size, timeUs, 0) }
    /**
     * Takes ints so bytes above 0x7F can be written as plain literals before being cut to bytes.
     */
    private fun nal(vararg b: Int) = ByteBuffer.wrap(ByteArray(b.size) { b[it].toByte() })

    @Test
    fun recorderStartsOnAudioOrAKeyFrameAndStopResets() {
        val seen = ArrayList<Status>()
        val listener = object : Listener {
            override fun onStatusChange(status: Status) { seen += status }
            override fun onError(e: Exception) = throw e
        }
        val pcm = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2)
            .apply { setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT) }
        // A 16x16 baseline SPS and its PPS.
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16).apply {
            setByteBuffer("csd-0", nal(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x0A, 0xDA, 0x79))
            setByteBuffer("csd-1", nal(0, 0, 0, 1, 0x68, 0xCE, 0x38, 0x80))
        }
        val rc = FragmentedRecordController()

        // With only an audio format, startRecord goes straight from STARTED to RECORDING.
        rc.setAudioFormat(pcm, true)
        rc.startRecord(File(app.filesDir, "audio.mp4").path, listener)
        assertEquals(listOf(Status.STARTED, Status.RECORDING), seen)
        rc.recordAudio(ByteBuffer.allocate(3840), info(3840, 5_000_000))
        // One audio buffer, then stop; STOPPED is the last status seen.
        rc.stopRecord()
        assertEquals(Status.STOPPED, seen.last())

        // Once a video format is set, the recording waits for a key frame before RECORDING.
        rc.setVideoFormat(avc, false)
        rc.setAudioFormat(pcm, false)
        // The same controller records twice, so stopRecord must reset its state for the second
        // file to wait for a key frame again.
        for (file in listOf("video1.mp4", "video2.mp4")) {
            seen.clear()
            rc.startRecord(File(app.filesDir, file).path, listener)
            rc.recordVideo(nal(0, 0, 0, 1, 0x41, 0x9A, 0x10), info(7, 1_000_000))   // not a key frame
            assertEquals(listOf(Status.STARTED), seen)
            // Only the buffer flagged as a key frame moves the status to RECORDING.
            rc.recordVideo(nal(0, 0, 0, 1, 0x65, 0x88, 0x84),
                info(7, 1_040_000).apply { flags = MediaCodec.BUFFER_FLAG_KEY_FRAME })
            rc.recordAudio(ByteBuffer.allocate(3840), info(3840, 1_050_000))
            rc.stopRecord()
            assertEquals(listOf(Status.STARTED, Status.RECORDING, Status.STOPPED), seen)
            val mp4 = File(app.filesDir, file).readBytes().toString(Charsets.ISO_8859_1)
            // avcC shows the video format was written, and moof shows the file is in fragments.
            assertTrue(mp4.contains("avcC") && mp4.contains("moof"))
        }
    }

    @Test
    fun mixerListsOneBuiltInFirstAndFallsBackWhenTheChosenMicIsUnplugged() {
        val am = app.getSystemService(AudioManager::class.java)
        val usb = device(AudioSystem.DEVICE_IN_USB_DEVICE)
        // Four inputs: USB, two built-in mics and a telephony receive input. The list must hold
        // one built-in row first, named by the string resource, then USB; the second built-in and
        // the telephony input are left out.
        shadowOf(am).setInputDevices(listOf(usb, device(AudioSystem.DEVICE_IN_BUILTIN_MIC),
            device(AudioSystem.DEVICE_IN_TELEPHONY_RX), device(AudioSystem.DEVICE_IN_BUILTIN_MIC)))
        val mixer = AudioMixerSource(app, StreamAudioPrefs(app))
        val rows = mixer.inputs()
        assertEquals(listOf(true, false), rows.map { it.builtIn })
        assertEquals(app.getString(R.string.stream_mic_builtin), rows[0].name)

        val notices = ArrayList<String>()
        mixer.onNotice = { notices += it }
        mixer.selectInput(rows[1].key)
        assertEquals(rows[1].key, mixer.selectedInput()!!.key)
        mixer.startMonitor()
        try {
            // The USB device is removed with a notification and the main looper is idled so the
            // callback runs. The finally block shuts the mixer down even if that fails.
            shadowOf(am).removeInputDevice(usb, true)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            mixer.shutdown()
        }
        // One unplug notice, no stored input key and a fall back to the built-in mic.
        assertEquals(listOf(app.getString(R.string.stream_notice_mic_unplugged)), notices)
        assertNull(StreamAudioPrefs(app).inputKey)
        assertTrue(mixer.selectedInput()!!.builtIn)
    }

    @Test
    fun aMixerRestartedWhileItOpensABluetoothMicRunsOneLoopAndRestoresTheMode() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val am = app.getSystemService(AudioManager::class.java)!!
        shadowOf(am).setInputDevices(listOf(device(AudioSystem.DEVICE_IN_BLUETOOTH_SCO_HEADSET)))
        val mixer = AudioMixerSource(app, StreamAudioPrefs(app))
        mixer.startMonitor()
        // The private loop thread of the first start is taken before the restart.
        val first = ReflectionHelpers.getField<Thread>(mixer, "thread")
        // The loop switches the mode, then waits 600 ms for the Bluetooth route.
        ClubServer.waitFor { am.mode == AudioManager.MODE_IN_COMMUNICATION }
        mixer.shutdown()
        mixer.startMonitor()
        // One second of real time covers the first loop's 600 ms route wait.
        Thread.sleep(1_000)
        val firstStillRuns = first.isAlive
        mixer.shutdown()
        // The first loop must have ended, so only one loop ran, and the audio mode must be back to
        // normal.
        assertFalse(firstStillRuns)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
    }
}
