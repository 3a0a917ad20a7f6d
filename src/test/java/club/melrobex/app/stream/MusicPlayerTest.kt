/*
 * Checks MusicPlayer's file cache. A track URL is fetched once into cacheDir/music under a name
 * made from the first 10 bytes of the URL's SHA-256 in hex, and further calls on the same player
 * or a new one cause no second GET. It also checks that after a switch to a failing track the
 * player becomes ready again on the first one. The server's request count and a byte comparison
 * with a fresh download confirm a single fetch and a whole copy.
 */
package club.melrobex.app.stream

import android.media.MediaFormat
import club.melrobex.stubs.ClubServer
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest {
    @Test
    fun theTrackIsDownloadedIntoTheCacheOnce() {
        ClubServer.start().use { server ->
            val ctx = RuntimeEnvironment.getApplication()
            val url = "https://${ClubServer.SCOREBOARD_HOST}/music/warmup.wav"
            // 10 bytes give a 20-character name, and %02x keeps each byte's leading zero.
            val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
                .take(10).joinToString("") { "%02x".format(it) }
            val cached = File(ctx.cacheDir, "music/$name.wav")
            // Robolectric's MediaExtractor parses no file; it is told which track this one holds.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(cached.path),
                MediaFormat.createAudioFormat("audio/raw", 48000, 2), ByteArray(19200))

            val player = MusicPlayer(ctx)
            player.ensureTrack(url)
            ClubServer.waitFor { player.ready }
            // A repeat call on a ready player and a call on a new player must both be served
            // without another GET.
            player.ensureTrack(url)
            val next = MusicPlayer(ctx)
            next.ensureTrack(url)
            ClubServer.waitFor { next.ready }
            // A switch to a track that fails, then back: once the 10 s pause after a failure is
            // over, the first track plays again.
            player.ensureTrack("https://${ClubServer.SCOREBOARD_HOST}/music/missing.wav")
            ClubServer.waitFor { !player.ready }
            // ensureTrack is repeated inside the wait because a call made during the pause after
            // the failure may not start the track.
            ClubServer.waitFor { player.ensureTrack(url); player.ready }
            player.release()
            next.release()

            // The count is taken before the download below, which also reaches the server.
            assertEquals(1, server.requests("GET", "/music/warmup").size)
            // URL(url).readBytes() fetches the track again and compares it byte for byte with the
            // cached file.
            assertArrayEquals(URL(url).readBytes(), cached.readBytes())
        }
    }
}
