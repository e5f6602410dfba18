package com.quatavex.sgmusiclibrary.playback

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import com.quatavex.sgmusiclibrary.AppTest
import com.quatavex.sgmusiclibrary.TestMusic
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.eq.EqPresets
import com.quatavex.sgmusiclibrary.host.AppHost
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.queue.RepeatMode
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest : AppTest() {
    /**
     * This is read anew each time because createService() replaces AppHost.service partway through
     * a test.
     */
    private val service get() = AppHost.service
    private val state get() = service.uiState.value

    private fun startWithWavs(first: Double = 4.0, rest: Double = 60.0) = startWithFolder({ dir ->
        TestMusic.wav(File(dir, "A1.wav"), 440.0, first)
        TestMusic.wav(File(dir, "A2.wav"), 550.0, rest)
        TestMusic.wav(File(dir, "A3.wav"), 660.0, rest)
        AppHost.serveFolder(dir)
    }, last = "A3")

    @Test
    fun playsTheListThroughToItsEndFromTheLibraryAndTheMiniPlayer() {
        // A long first track for the taps, short ones to play through: a slow run plays a minute of audio in more than 20 s.
        startWithWavs(first = 60.0, rest = 4.0)
        tap("A1")
        play { state.isPlaying }
        tap("Pause")
        val before = service.queueManager.currentPos
        tap("Next")
        // Next moves on; by one is QueueManagerTest's to check (here the player can reach the track's end first).
        assertTrue(service.queueManager.currentPos > before)
        play { state.currentPos == 2 }
        // Stopped with a position past zero means A3 played to its end, not that playback never
        // started.
        play { !state.isPlaying && state.positionMs > 0 }
        assertEquals(2, state.currentPos)
        // The mini player (its artist line is the plain artist) opens Now Playing.
        tap("Unknown Artist")
        assertShown("Queue")
    }

    @Test
    fun nowPlayingControlsAndTheQueueSheet() {
        startWithWavs()
        tap("A2")
        tap("Now Playing")
        play { state.isPlaying }
        tap("Pause")
        assertFalse(state.isPlaying)
        // The slider seeks; Previous goes back, or rewinds past 3 s (the player's position under Robolectric runs
        // ahead of the clock, so which one is QueueManagerTest's to check).
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        play { state.positionMs >= 30_000 }
        tap("Previous")
        play { service.queueManager.currentPos == 0 || state.positionMs < 3000 }
        tap("Next")
        assertTrue(service.queueManager.currentPos >= 1)
        tap("Shuffle")
        tap("Repeat")
        assertTrue(state.shuffle)
        assertEquals(RepeatMode.ALL, state.repeatMode)
        tap("Queue")
        // Removing A1 leaves A2 and A3, so tapping A3 puts it at position 1.
        assertShown("Queue — 3 tracks")
        tap("Remove A1")
        assertShown("Queue — 2 tracks")
        tap("A3")
        assertEquals(1, state.currentPos)
        // At the next start, the service restores the queue, the position and the modes.
        val queue = state.queue
        val destroyed = service
        AppHost.createService()
        // The destroyed service's loops have ended: it publishes nothing more.
        destroyed.queueManager.jumpTo(0)
        AppHost.idle(500)
        assertEquals(1, destroyed.uiState.value.currentPos)
        // Wait for the new service's restored queue to equal the one saved before it was replaced.
        play { service.queueManager.queue == queue }
        assertEquals(1, service.queueManager.currentPos)
        assertTrue(service.queueManager.shuffle)
        assertEquals(RepeatMode.ALL, service.queueManager.repeatMode)
    }

    @Test
    fun aMediaControllerConnectsThroughTheSessionPausesAndSkips() {
        // A1 plays on until the controller's pause arrives, some tens of seconds ahead of the clock here.
        startWithWavs(first = 180.0)
        tap("A1")
        play { state.isPlaying }
        // The system binds a controller with the session service's action; the service's onBind answers it.
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // Robolectric binds nothing itself, so the shadow hands the intent's bind the binder from
        // the service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        val controller = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        // buildAsync returns a future; waiting on isDone lets the get() calls below return at
        // once.
        play { controller.isDone }
        controller.get().pause()
        play { !state.isPlaying }
        // Paused, not between two tracks: it stays so.
        AppHost.idle(1000)
        assertFalse(state.isPlaying)
        // After a track change, Next through the session still follows the queue.
        tap("Next")
        play { state.currentPos == 1 && state.isPlaying }
        controller.get().pause()
        play { !state.isPlaying }
        AppHost.idle(500)
        controller.get().seekToNext()
        play { state.currentPos == 2 }
        controller.get().release()
    }

    @Test
    fun quickSkipsPlayOnlyTheQueuesCurrentEntry() {
        startWithWavs(first = 60.0)
        // A1's lookup ends after the next entry (of a desktop that is not connected) has loaded: A1 must not start.
        service.playQueue(ids("A1") + QueueEntry.Remote("offline-desktop", 1), 0)
        service.next()
        // About 3 s of looper time (300 × 10 ms) and 1.5 s of real time, with playback checked at
        // every step.
        repeat(300) { AppHost.idle(10); Thread.sleep(5); assertFalse(state.isPlaying) }
        assertEquals(1, state.currentPos)
    }

    private fun startWithTone(hz: Double, extra: (File) -> Unit = {}) = startWithFolder({ dir ->
        TestMusic.wav(File(dir, "Tone.wav"), hz, 60.0)
        extra(dir)
        AppHost.serveFolder(dir)
    }, last = "Tone")

    /**
     * This is the loudest bar, whatever its frequency.
     */
    private fun peakBar() = service.visualizerBars.value.max()

    @Test
    fun eqPresetIsSavedAndAppliedToTheAudio() {
        startWithTone(60.0)
        tap("Tone")
        tap("Now Playing")
        play { peakBar() > 0.1f }
        // This is the baseline at flat gains, taken before any preset is chosen.
        val flat = peakBar()
        tap("EQ")
        tap("Bass Boost")
        assertShown("+7 dB")
        assertEquals(EqPresets.PRESETS.getValue("Bass Boost"), runBlocking { SettingsRepository(activity).eqGains.first() })
        // The sink has taken the audio ahead; from the rewind on, it goes through the new gains.
        tap("Close")
        tap("Previous")
        // AudioProcessorsTest finds Bass Boost more than doubles a 60 Hz sine, so the bars are
        // held to a little under that.
        play { peakBar() > flat * 1.8f }
    }

    @Test
    fun visualiserShowsBarsOfTheAudioBeingPlayed() {
        startWithTone(1_000.0)
        tap("Tone")
        tap("Now Playing")
        tap("Show visualizer")
        assertShown("Show album art")
        // Bar 16 is where AudioProcessorsTest finds a 1 kHz sine peaking.
        play { service.visualizerBars.value.let { bars -> bars[16] > 0.1f && bars.indices.maxBy { bars[it] } == 16 } }
    }

    @Test
    fun albumArtIsTheCoverBesideTheFileElseThePlaceholder() {
        startWithTone(440.0) { dir ->
            val cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            File(dir, "cover.png").outputStream().use { cover.compress(Bitmap.CompressFormat.PNG, 100, it) }
            TestMusic.wav(File(dir, "sub/Zed.wav"), 440.0, 60.0)
        }
        // The scan may reach sub/ after Tone is listed: Zed is in the library before the queue is made.
        assertShown("Zed")
        tap("Tone")
        tap("Now Playing")
        assertShown("Album art")
        tap("Next")
        assertShown("Zed")
        assertGone("Album art")
    }
}
