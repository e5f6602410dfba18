/*
 * Base for Robolectric tests that drive the whole app through its UI. Its rules supply a Compose
 * test host, AppHost's process rule and a temporary folder. startWithFolder writes music files,
 * launches MainActivity and adds the folder through the overflow menu. Helpers then find nodes by
 * text or content description to tap, long-press, type and wait. Time advances only on request:
 * the Compose clock moves in settle and in AppHost.waitUntil, and play drives the main looper
 * until a condition holds.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.host.AppHost
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The app started over a test folder, driven through its screens as a user would. */
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val process = AppHost.processRule()
    @get:Rule val tmp = TemporaryFolder()
    protected lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after startWithFolder has set controller; reading it earlier throws, since the
     * lateinit is unset.
     */
    protected val activity: MainActivity get() = controller.get()
    /**
     * Looked up from the application context on every read.
     */
    protected val db get() = LibraryDatabase.get(ApplicationProvider.getApplicationContext())

    /** Starts the app over [TestMusic.folder] (or [write]'s files) and adds it through ⋮ → Add folder. */
    protected fun startWithFolder(write: (java.io.File) -> Unit = { TestMusic.folder(it) }, last: String = "Gamma") {
        // write receives a fresh "music" folder under the temporary root; the default fills it
        // through TestMusic.folder.
        write(tmp.newFolder("music"))
        // The clock moves only in waits: a focused field's blinking cursor would otherwise never let Compose idle.
        compose.mainClock.autoAdvance = false
        controller = AppHost.launch()
        tap("More options")
        tap("Add folder")
        // Fails the test at once if AppHost.answerPicker returns false.
        assertTrue(AppHost.answerPicker(activity))
        // Waits until the track named by last is listed, which by default is Gamma from
        // TestMusic.folder.
        assertShown(last)
    }

    /**
     * Matches either text or content description and takes the first match, so duplicate labels
     * resolve to the first in tree order.
     */
    protected fun node(label: String) = compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst()
    /**
     * Twenty 50 ms steps, so one settle moves the paused clock by 1 s.
     */
    protected fun settle() = repeat(20) { compose.mainClock.advanceTimeBy(50) }
    /**
     * Each action waits for its target first, then settles so the click's effects are composed
     * before the next step.
     */
    protected fun tap(label: String) { assertShown(label); node(label).performClick(); settle() }
    protected fun longPress(label: String) { assertShown(label); node(label).performTouchInput { longClick() }; settle() }
    /**
     * Replaces the text of the first editable field on screen, whatever its label.
     */
    protected fun type(text: String) { compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text); settle() }
    protected fun shown(label: String) = compose.onAllNodes(hasText(label) or hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()
    protected fun assertShown(label: String) = assertTrue("$label not shown", AppHost.waitUntil(compose) { shown(label) })
    protected fun assertGone(label: String) = assertTrue("$label still shown", AppHost.waitUntil(compose) { !shown(label) })
    /**
     * Throws NoSuchElementException from first if a title is not in the library.
     */
    protected fun ids(vararg titles: String): List<QueueEntry> {
        val all = runBlocking { db.trackDao().observeAll().first() }
        return titles.map { title -> QueueEntry.Local(all.first { it.title == title }.id) }
    }

    /** Lets playback run on the fake clock until [done], for at most [timeoutMs] of real time. */
    protected fun play(timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The deadline is real wall-clock time, separate from the fake clocks being advanced.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("playback did not get there", System.currentTimeMillis() < end)
            // Each pass runs 10 ms of main-looper time, then sleeps 2 ms of real time so other
            // threads can progress.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        // A final settle lets Compose show the state that playback reached.
        settle()
    }
}
