// Stand-in for the Android host, under Robolectric: what the system does around the app
// (creating and binding PlaybackService, launching MainActivity, reading the screen).
package com.quatavex.sgmusiclibrary.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.provider.DocumentsContract
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.MimeTypeMap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.quatavex.sgmusiclibrary.MainActivity
import com.quatavex.sgmusiclibrary.SgMusicLibraryApp
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.remote.SignalingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

object AppHost {
    /** A rule that ends each run's process (see [endProcess]). */
    fun processRule() = object : TestWatcher() {
        override fun finished(description: Description) = endProcess()
    }

    /** Serves [folder] through the storage stand-in, as the system's documents provider would. */
    fun serveFolder(folder: File) {
        FolderDocumentsProvider.root = folder
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(
            ProviderInfo().apply {
                authority = FolderDocumentsProvider.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            },
        )
    }

    /** The served folder as the folder picker returns it. */
    fun treeUri(): Uri = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID)

    /** Document URIs of the served folder's files of [mimePrefix], as the file picker returns them. */
    fun documentUris(mimePrefix: String = "audio/"): List<Uri> =
        FolderDocumentsProvider.root.walkTopDown().filter { it.isFile }.sorted()
            .filter { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase())?.startsWith(mimePrefix) == true }
            .map {
                val id = FolderDocumentsProvider.ROOT_ID + "/" + it.relativeTo(FolderDocumentsProvider.root).path
                DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, id)
            }.toList()

    /** Answers a picker the activity opened: the folder for a tree pick, its audio files for a file pick. */
    fun answerPicker(activity: MainActivity): Boolean {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return false
        val data = Intent()
        when (started.intent.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> data.data = treeUri()
            Intent.ACTION_OPEN_DOCUMENT -> {
                val uris = documentUris()
                data.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            else -> return false
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        return true
    }

    /** Lets background work go on while the looper and Compose's clock run, until [done] or [timeoutMs]. */
    fun waitUntil(compose: ComposeTestRule, timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** The service the last [createService] made. */
    lateinit var service: PlaybackService
    private var serviceController: ServiceController<PlaybackService>? = null

    /**
     * Ends a run as its process would end: Robolectric keeps one class loader for every run, so the run's
     * service is destroyed and the app's process-wide database and settings store are dropped for the next run.
     */
    fun endProcess() {
        endBackgroundWork()
        // AndroidViewModels are made by a process-wide factory that keeps the first Application it was given.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val database = LibraryDatabase.Companion::class.java.declaringClass.getDeclaredField("INSTANCE").apply { isAccessible = true }
        database.set(null, null)
        val delegate = Class.forName("com.quatavex.sgmusiclibrary.data.settings.SettingsRepositoryKt")
            .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }

    /** Ends the run's service and the app's own background work (the relay connection, peer sessions, reconnect loops). */
    private fun endBackgroundWork() {
        serviceController?.destroy()
        serviceController = null
        (ApplicationProvider.getApplicationContext<Application>() as SgMusicLibraryApp).remoteDeviceManager.let { manager ->
            fun field(name: String) = RemoteDeviceManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(manager)
            (field("signalingClient") as SignalingClient?)?.stop()
            (field("scope") as CoroutineScope).cancel()
        }
    }

    /** Ends the app and starts it in a new process over the data it stored, as after the system killed it. */
    fun relaunch(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        controller.pause().stop().destroy()
        endBackgroundWork()
        ApplicationProvider.getApplicationContext<SgMusicLibraryApp>().onCreate()
        return launch()
    }

    /** Creates [PlaybackService] and registers its binder, as the system would for bindService. */
    fun createService(): ServiceController<PlaybackService> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        serviceController?.destroy()
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        serviceController = controller
        service = controller.get()
        val binder = controller.get().onBind(Intent(app, PlaybackService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return controller
    }

    /**
     * Starts the app as the launcher does: the manifest's startup provider (which the system creates with the
     * process and Robolectric only on demand; it starts ProcessLifecycleOwner), the service, then MainActivity.
     */
    fun launch(): ActivityController<MainActivity> {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatavex.sgmusiclibrary.androidx-startup")
        // The app's first settings write (its device id, at start) creates the settings file; a read racing that
        // first write can fail in DataStore, and a user's tap comes well after it.
        val settings = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "datastore/settings.preferences_pb")
        val end = System.currentTimeMillis() + 5_000
        while (!settings.exists() && System.currentTimeMillis() < end) Thread.sleep(10)
        createService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Lets the main looper and the fake clock run for [ms]. */
    fun idle(ms: Long = 100) {
        repeat((ms / 10).toInt().coerceAtLeast(1)) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
    }

    /** The windows on the screen in the order they were opened: the activity's, then its menus, dialogs and sheets. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** The texts and content descriptions the screen shows, window by window, in layout order. */
    fun visibleTexts(): List<String> {
        val roots = mutableListOf<ViewRootForTest>()
        fun collect(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        windows().forEach { collect(it) }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.children.flatMap { texts(it) }
        return roots.flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Writes what the screen shows to [png] (each window over the ones opened before it) and its texts to [txt]. */
    fun capture(activity: MainActivity, png: File, txt: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { window ->
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Robolectric lays each window out at the screen's corner: place it by its gravity, as the window manager does.
            val frame = Rect()
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        txt.writeText(visibleTexts().joinToString("\n"))
    }
}
