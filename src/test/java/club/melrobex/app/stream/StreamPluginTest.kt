/*
 * Calls the Stream plugin through MainActivity's bridge as the page does, checking both its
 * answers and what they lead to. A recording is saved to the gallery as fragmented MP4, and an
 * http overlay link is refused with its string resource message. The off-screen overlay WebView is
 * attached while streaming and its snapshots reach the stream client, and the chosen audio input
 * takes the mic volume. page() prepares the phone with onboarding done and returns the bridge
 * WebView; call() sends a method and options through Host.callPlugin and returns the answer with
 * success, data or error.
 */
package club.melrobex.app.stream

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.AudioSystem
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import club.melrobex.app.MainActivity
import club.melrobex.app.R
import club.melrobex.host.Host
import club.melrobex.host.ShadowServiceWorkerController
import club.melrobex.stubs.ClubServer
import com.pedro.library.StreamClient
import java.io.ByteArrayOutputStream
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
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The `Stream` plugin as the page calls it through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class StreamPluginTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun page(): WebView {
        Host.preparePhone(true)
        app.getSharedPreferences("melrobex", Context.MODE_PRIVATE).edit()
            .putBoolean("onboarding_completed", true).commit()
        return (Host.start(Intent(app, MainActivity::class.java)) as MainActivity).bridge.webView
    }

    private fun call(web: WebView, method: String, options: JSONObject = JSONObject()) =
        Host.callPlugin(web, "Stream", method, options)

    @Test
    fun recordingGoesToGalleryAsFragmentedMp4() {
        val web = page()
        // Robolectric has no media provider: the gallery's first new video is written here.
        val gallery = ByteArrayOutputStream()
        // The first inserted video is expected to get id 1, so that URI is tied to the buffer and
        // must be the uri the plugin reports.
        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(app.contentResolver).registerOutputStream(uri, gallery)

        val start = call(web, "start", JSONObject().put("overlayUrl", "https://club.scoreboard.example/court/1"))
        assertTrue(start.toString(), start.getBoolean("success"))
        assertTrue(call(web, "startRecord").getBoolean("success"))
        // 400 ms of real time lets several frames reach the recorder before it stops.
        Thread.sleep(400)   // the mixer sends a 20 ms frame at a time
        val saved = call(web, "stopRecord").getJSONObject("data")
        assertEquals("GALLERY", saved.getString("dest"))
        assertEquals(uri.toString(), saved.getString("uri"))
        // ISO-8859-1 turns each byte into one char, so box types can be found as text: bytes 4 to
        // 8 hold the first box's type, ftyp, and a moof box shows the file is fragmented.
        val mp4 = String(gallery.toByteArray(), Charsets.ISO_8859_1)
        assertEquals("ftyp", mp4.substring(4, 8))
        assertTrue(mp4.contains("moof"))
        assertTrue(call(web, "stop").getBoolean("success"))
    }

    @Test
    fun badOverlayLinkIsRejected() {
        // Only the scheme differs from the accepted link, so http alone causes the refusal.
        val answer = call(page(), "start", JSONObject().put("overlayUrl", "http://club.scoreboard.example/court/1"))
        assertEquals(false, answer.getBoolean("success"))
        assertEquals(app.getString(R.string.stream_status_bad_overlay_link),
            answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun overlaySnapshotsReachTheStreamClientWhileItsWebViewIsInTheWindow() {
        val web = page()
        assertTrue(call(web, "start", JSONObject().put("overlayUrl", "https://club.scoreboard.example/court/1"))
            .getBoolean("success"))
        // The overlay WebView is added as the first child of the page WebView's parent, so it is
        // drawn beneath the page while still attached to the window.
        val board = (web.parent as ViewGroup).getChildAt(0) as WebView
        assertTrue(board.isAttachedToWindow)
        // The page loads as the WebView reports it; snapshots start a second later.
        shadowOf(board).webViewClient.onPageFinished(board, shadowOf(board).lastLoadedUrl)
        val client = ReflectionHelpers.getField<StreamClient>((web.context as MainActivity).bridge
            .getPlugin("Stream").instance, "client")
        // The stream client's private overlay bitmap stays null until the first snapshot arrives;
        // it is read by reflection and must be 1920 by 1080.
        ClubServer.waitFor { ReflectionHelpers.getField<Bitmap?>(client, "overlay") != null }
        val overlay = ReflectionHelpers.getField<Bitmap>(client, "overlay")
        assertEquals(1920 to 1080, overlay.width to overlay.height)
        assertTrue(call(web, "stop").getBoolean("success"))
        // stop removes the overlay WebView from its parent, which also detaches it from the
        // window.
        assertNull(board.parent)
        assertFalse(board.isAttachedToWindow)
    }

    @Test
    fun setAudioPutsTheMicVolumeOnTheInputItChooses() {
        // Two inputs, built-in first and USB second; getAudio lists them in that order, so index 1
        // is the USB key.
        val usb = device(AudioSystem.DEVICE_IN_USB_DEVICE)
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setInputDevices(listOf(device(AudioSystem.DEVICE_IN_BUILTIN_MIC), usb))
        // RECORD_AUDIO is granted before start, so the mixer can open the chosen input.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val web = page()
        assertTrue(call(web, "start", JSONObject().put("overlayUrl", "https://club.scoreboard.example/court/1"))
            .getBoolean("success"))
        val key = call(web, "getAudio").getJSONObject("data").getJSONArray("inputs").getJSONObject(1).getString("key")
        call(web, "setAudio", JSONObject().put("inputKey", key).put("micVolume", 0.65))
        var audio = JSONObject()
        // setAudio takes effect later, so getAudio is polled until the external input shows as
        // selected.
        ClubServer.waitFor {
            audio = call(web, "getAudio").getJSONObject("data")
            audio.getBoolean("externalSelected")
        }
        assertEquals(key, audio.getString("selected"))
        assertEquals(0.65, audio.getDouble("micVolume"), 1e-6)
        // Setting the mic volume leaves the stored hall volume at 1.
        assertEquals(1f, StreamAudioPrefs(app).hallVolume)
        call(web, "stop")
    }
}
