/*
 * Checks OverlaySnapshotter's state feed for court7. A first HTTP poll is made, then a socket
 * subscription to court.court7, and changes pushed by the operator reach onMode and onMusic. A
 * late message with an older seq is not applied. The board is created for the overlay URL with its
 * query, given the key and socket URL, then started; after teardown the main looper is idled so
 * anything it posted runs before the server closes.
 */
package club.melrobex.app.stream

import club.melrobex.stubs.ClubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The off-screen scoreboard's state path: `/state` and the Reverb socket of the club stand-in. */
@RunWith(RobolectricTestRunner::class)
class OverlaySnapshotterTest {
    private lateinit var server: ClubServer

    @Before
    fun setUp() {
        server = ClubServer.start()
    }

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun polledAndPushedStatesReachTheCallbacksAndAnOlderSeqIsNotApplied() {
        val modes = mutableListOf<String>()
        val music = mutableListOf<MusicState?>()
        val board = OverlaySnapshotter.create(RuntimeEnvironment.getApplication(),
            "https://${ClubServer.SCOREBOARD_HOST}/overlay/court7?theme=dark", false)!!
        board.onMode = { mode, _, _ -> modes += mode }
        board.onMusic = { music += it }
        board.configureRealtime("court7", ClubServer.REVERB_KEY,
            "wss://${ClubServer.SCOREBOARD_HOST}/app/${ClubServer.REVERB_KEY}?protocol=7&client=melrobex-app")
        board.start()
        // The first poll, then the socket and the poll made once it is up.
        ClubServer.waitFor { board.wsConnected && modes.size >= 2 }
        assertEquals("score", modes[0])
        assertEquals("https://${ClubServer.SCOREBOARD_HOST}/music/warmup.wav", music[0]!!.url)
        // The music state from the first poll carries the warm-up track at volume 0.8.
        assertEquals(0.8f, music[0]!!.volume)
        assertEquals(1, server.subscribers("court.court7"))

        // The poll count is taken here; later changes must come over the socket alone, so it must
        // not grow.
        val polls = server.requests("GET", "/overlay/court7/state").size
        // An operator change sets mode and music play, and it arrives through the socket.
        server.operate("court7", JSONObject().put("mode", "timeout").put("music", JSONObject().put("play", true)))
        ClubServer.waitFor { modes.last() == "timeout" }
        assertTrue(music.last()!!.play)
        // seq 1 arrives again late, then seq 3: only seq 3 is applied.
        server.replay("court7", 1)
        server.operate("court7", JSONObject().put("mode", "break"))
        ClubServer.waitFor { modes.last() == "break" }
        // Equal poll counts show that the socket, not a new poll, delivered these changes.
        assertEquals(polls, server.requests("GET", "/overlay/court7/state").size)
        // From the first timeout onward the modes must read timeout then break once duplicates go,
        // so the replay brought in no other mode.
        assertEquals(listOf("timeout", "break"), modes.subList(modes.indexOf("timeout"), modes.size).distinct())

        board.teardown()
        ShadowLooper.idleMainLooper()
    }
}
