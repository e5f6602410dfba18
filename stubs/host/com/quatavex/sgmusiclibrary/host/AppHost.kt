// Stand-in for the Android host, under Robolectric: what the system does around the app
// (creating and binding PlaybackService, launching MainActivity, reading the screen).
package com.quatavex.sgmusiclibrary.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.quatavex.sgmusiclibrary.MainActivity
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

object AppHost {
    /** Creates [PlaybackService] and registers its binder, as the system would for bindService. */
    fun createService(): ServiceController<PlaybackService> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = controller.get().onBind(Intent(app, PlaybackService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return controller
    }

    /** Starts the app as the launcher does: the service, then MainActivity, run until idle. */
    fun launch(): ActivityController<MainActivity> {
        createService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Lets the main looper and the fake clock run for [ms]. */
    fun idle(ms: Long = 100) {
        repeat((ms / 10).toInt().coerceAtLeast(1)) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
    }

    /** The texts and content descriptions the screen shows, in layout order. */
    fun visibleTexts(activity: MainActivity): List<String> {
        val roots = mutableListOf<ViewRootForTest>()
        fun collect(view: android.view.View) {
            if (view is ViewRootForTest) roots += view
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.children.flatMap { texts(it) }
        return roots.flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Writes what the screen shows to [png] (drawn from the decor view) and its texts to [txt]. */
    fun capture(activity: MainActivity, png: File, txt: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        txt.writeText(visibleTexts(activity).joinToString("\n"))
    }
}
