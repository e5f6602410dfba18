/*
 * Tests the local library end to end: adding a watched folder of TestMusic files and removing it,
 * rescanning, browsing by tab and search, and building the play queue from lists, sheets,
 * favourites and playlists. Queue checks read AppHost.service.queueManager directly and compare it
 * with ids of titles.
 */
package com.quatavex.sgmusiclibrary.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.quatavex.sgmusiclibrary.AppTest
import com.quatavex.sgmusiclibrary.TestMusic
import com.quatavex.sgmusiclibrary.data.scanner.LibraryScanner
import com.quatavex.sgmusiclibrary.host.AppHost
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
class LibraryJobsTest : AppTest() {
    @Test
    fun addFolderReadsEveryAudioFileUnderItAndTheDialogRemovesIt() {
        // startWithFolder comes from AppTest and starts the app with the test folder added.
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
        // The folder's tracks leave the library with it.
        assertGone("Alpha Song")
    }

    @Test
    fun rescanDropsFilesGoneFromWatchedFoldersAndKeepsFilesAddedOneByOne() = runBlocking {
        val dir = TestMusic.folder(tmp.newFolder("music"))
        val scanner = LibraryScanner(ApplicationProvider.getApplicationContext())
        // Beta is added on its own by document URI before the folder is watched; the last
        // assertion looks for that URI form.
        scanner.addFiles(AppHost.documentUris().filter { it.toString().endsWith("Beta.wav") })
        scanner.addWatchedFolder(AppHost.treeUri())
        // Beta shows twice: once from the folder's top level and once from its sub folder.
        assertEquals(listOf("Alpha Song", "Beta", "Beta", "Gamma"), db.trackDao().observeAll().first().map { it.title })
        File(dir, "sub/Beta.wav").delete()
        File(dir, "Alpha.wav").delete()
        // The rescan drops tracks whose files were deleted under the watched folder.
        scanner.rescanAll()
        assertEquals(listOf("Beta", "Gamma"), db.trackDao().observeAll().first().map { it.title })
        assertTrue(db.trackDao().observeAll().first().first().contentUriOrPath.contains("/document/"))
    }

    @Test
    fun browseTabsDrillDownAndSearch() {
        startWithFolder()
        // Lower-case "bet" still finds "Beta".
        type("bet")
        assertShown("Beta")
        assertGone("Gamma")
        type("zzz")
        assertShown("No results.")
        tap("Clear")
        tap("Artists")
        // Tracks with no artist are grouped under "Unknown Artist".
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
        // In the Year tab the search goes by year, and none contains "20".
        type("20")
        assertShown("No results.")
    }

    @Test
    fun tapPlaysTheListAndTheSheetsQueue() {
        startWithFolder()
        tap("Beta")
        // Tapping a track queues the whole shown list and makes the tapped one current, here
        // position 1.
        assertEquals(ids("Alpha Song", "Beta", "Gamma"), AppHost.service.queueManager.queue)
        assertEquals(1, AppHost.service.queueManager.currentPos)
        longPress("Gamma")
        tap("Add to queue")
        // Add to queue appends even a track already queued, so Gamma is there twice.
        assertEquals(ids("Alpha Song", "Beta", "Gamma", "Gamma"), AppHost.service.queueManager.queue)
        assertGone("Add to queue") // the track's sheet has closed
        tap("Artists")
        longPress("Ann")
        // The compose test resumes effects on the thread a Room flow emits on (the app, on the main thread); a write
        // landing as the sheet's window first composes is missed, so a sheet that never loads is opened once more.
        if (!AppHost.waitUntil(compose, 5_000) { shown("1 track") }) {
            // The sheet is dismissed through its drag handle's semantics action, and the test
            // waits for it to go before opening it again.
            node("Drag handle").performSemanticsAction(SemanticsActions.Dismiss)
            assertGone("Drag handle")
            longPress("Ann")
        }
        assertShown("1 track")
        tap("Add all to queue")
        // Ann has one track, which Add all to queue appends at the end.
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
        // From the Favourites screen, only the favourites list is queued.
        assertEquals(ids("Beta"), AppHost.service.queueManager.queue)
    }

    @Test
    fun playlistIsCreatedWithItsOrderPlayedAndDeleted() {
        startWithFolder()
        tap("Playlists")
        assertShown("No playlists yet — tap + to create one.")
        tap("New playlist")
        type("Mix")
        // Tracks picked in the dialog keep the order tapped, Gamma before Alpha Song, and Play all
        // queues them in that order.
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
