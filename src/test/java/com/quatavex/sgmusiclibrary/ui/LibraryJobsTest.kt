package com.quatavex.sgmusiclibrary.ui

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
import com.quatavex.sgmusiclibrary.MainActivity
import com.quatavex.sgmusiclibrary.TestMusic
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.scanner.LibraryScanner
import com.quatavex.sgmusiclibrary.host.AppHost
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: MainActivity
    private val db get() = LibraryDatabase.get(ApplicationProvider.getApplicationContext())

    /** Starts the app over the test folder and adds it through ⋮ → Add folder. */
    private fun startWithFolder() {
        TestMusic.folder(tmp.newFolder("music"))
        // The clock moves only in waits: a focused field's blinking cursor would otherwise never let Compose idle.
        compose.mainClock.autoAdvance = false
        activity = AppHost.launch().get()
        tap("More options")
        tap("Add folder")
        assertTrue(AppHost.answerPicker(activity))
        assertShown("Gamma")
    }

    private fun node(label: String) = compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst()
    private fun settle() = repeat(20) { compose.mainClock.advanceTimeBy(50) }
    private fun tap(label: String) { assertShown(label); node(label).performClick(); settle() }
    private fun longPress(label: String) { assertShown(label); node(label).performTouchInput { longClick() }; settle() }
    private fun type(text: String) { compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text); settle() }
    private fun shown(label: String) = compose.onAllNodes(hasText(label) or hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()
    private fun assertShown(label: String) = assertTrue("$label not shown", AppHost.waitUntil(compose) { shown(label) })
    private fun assertGone(label: String) = assertTrue("$label still shown", AppHost.waitUntil(compose) { !shown(label) })
    private fun ids(vararg titles: String): List<QueueEntry> {
        val all = runBlocking { db.trackDao().observeAll().first() }
        return titles.map { title -> QueueEntry.Local(all.first { it.title == title }.id) }
    }

    @Test
    fun addFolderReadsEveryAudioFileUnderItAndTheDialogRemovesIt() {
        startWithFolder()
        assertShown("Alpha Song")
        assertShown("Beta")
        assertShown("Ann — First")
        assertFalse(shown("notes"))
        tap("More options")
        tap("Watched folders")
        assertShown("music")
        tap("Remove")
        assertShown("No folders yet.")
    }

    @Test
    fun rescanDropsFilesGoneFromWatchedFoldersAndKeepsFilesAddedOneByOne() = runBlocking {
        val dir = TestMusic.folder(tmp.newFolder("music"))
        val scanner = LibraryScanner(ApplicationProvider.getApplicationContext())
        scanner.addFiles(AppHost.documentUris().filter { it.toString().endsWith("Beta.wav") })
        scanner.addWatchedFolder(AppHost.treeUri())
        assertEquals(listOf("Alpha Song", "Beta", "Beta", "Gamma"), db.trackDao().observeAll().first().map { it.title })
        File(dir, "sub/Beta.wav").delete()
        File(dir, "Alpha.wav").delete()
        scanner.rescanAll()
        assertEquals(listOf("Beta", "Gamma"), db.trackDao().observeAll().first().map { it.title })
        assertTrue(db.trackDao().observeAll().first().first().contentUriOrPath.contains("/document/"))
    }

    @Test
    fun browseTabsDrillDownAndSearch() {
        startWithFolder()
        type("bet")
        assertShown("Beta")
        assertGone("Gamma")
        type("zzz")
        assertShown("No results.")
        tap("Clear")
        tap("Artists")
        assertShown("Unknown Artist")
        tap("Ann")
        assertShown("Alpha Song")
        assertGone("Beta")
        tap("Back")
        assertShown("Unknown Artist")
        tap("Genre")
        assertShown("Jazz")
        tap("Year")
        assertShown("1999")
        type("20")
        assertShown("No results.")
    }

    @Test
    fun tapPlaysTheListAndTheSheetsQueue() {
        startWithFolder()
        tap("Beta")
        assertEquals(ids("Alpha Song", "Beta", "Gamma"), AppHost.service.queueManager.queue)
        assertEquals(1, AppHost.service.queueManager.currentPos)
        longPress("Gamma")
        tap("Add to queue")
        assertEquals(ids("Alpha Song", "Beta", "Gamma", "Gamma"), AppHost.service.queueManager.queue)
        tap("Artists")
        longPress("Ann")
        assertShown("1 track")
        tap("Add all to queue")
        assertEquals(ids("Alpha Song", "Beta", "Gamma", "Gamma", "Alpha Song"), AppHost.service.queueManager.queue)
    }

    @Test
    fun favouriteHeartIsStoredAndTheFavouritesScreenPlaysIt() {
        startWithFolder()
        tap("Favourite Beta")
        assertShown("Unfavourite Beta")
        tap("Favourites")
        assertShown("Beta")
        assertFalse(shown("Gamma"))
        tap("Beta")
        assertEquals(ids("Beta"), AppHost.service.queueManager.queue)
    }

    @Test
    fun playlistIsCreatedWithItsOrderPlayedAndDeleted() {
        startWithFolder()
        tap("Playlists")
        assertShown("No playlists yet — tap + to create one.")
        tap("New playlist")
        type("Mix")
        tap("Gamma")
        tap("Alpha Song")
        tap("Create")
        tap("Mix")
        assertShown("Gamma")
        tap("Play all")
        assertEquals(ids("Gamma", "Alpha Song"), AppHost.service.queueManager.queue)
        tap("Back")
        tap("Delete Mix")
        assertShown("No playlists yet — tap + to create one.")
    }
}
