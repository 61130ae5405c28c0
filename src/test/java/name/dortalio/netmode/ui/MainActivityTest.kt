/*
 * Robolectric tests for the main screen, with native graphics so views really draw. They cover the
 * journal list and opening an event from it, sharing the state as a PNG through the file provider,
 * and exporting the report zip.
 */
package name.dortalio.netmode.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import app.model.CheckStats
import app.model.NetMode
import java.io.File
import java.util.zip.ZipFile
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import name.dortalio.netmode.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as NetModeApp

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsWithTheJournalAndARowOpensItsEvent() {
        // A single recorded check; the test later waits for two rows in the event list.
        app.journal.recordCheck(1_000, CheckStats(null, NetMode.NO_NETWORK, 5, emptyList(), emptyList()))
        val activity = start()
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Writes the drawn screen to target/main-screen.png; no assertion reads the file.
        File("target/main-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val events = activity.requireViewById<LinearLayout>(R.id.events)
        waitFor { events.childCount == 2 }
        events.getChildAt(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(EventActivity::class.java.name, opened.component?.className)
        assertEquals(app.journal.recent(1)[0].id, opened.getLongExtra(EventActivity.EXTRA_EVENT_ID, -1))
        // With no connection the network key is NONE, the name of TransportType.NONE.
        assertEquals("NONE", opened.getStringExtra(EventActivity.EXTRA_NETWORK_KEY))
    }

    @Test
    fun shareOffersTheStateAsA1080x620Png() {
        val activity = start()
        activity.requireViewById<android.view.View>(R.id.shareState).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The chooser wraps the send intent, which carries the image URI.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        val info = app.packageManager.resolveContentProvider("${app.packageName}.fileprovider", PackageManager.GET_META_DATA)!!
        // The file provider is created by hand so the content resolver can open the content URI
        // under Robolectric.
        Robolectric.buildContentProvider(FileProvider::class.java).create(info)
        val image = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(1080 to 620, image.width to image.height)
    }

    @Test
    fun exportWritesTheReportZip() {
        val activity = start()
        activity.requireViewById<android.view.View>(R.id.exportReport).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.main_export_done), ShadowToast.getTextOfLatestToast())
        // single() requires exactly one file in cacheDir/reports.
        val zip = File(app.cacheDir, "reports").listFiles()!!.single()
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        // The entries must appear in this order.
        assertEquals(listOf("snapshot.txt", "journal.txt", "diagnostics.txt"), names)
    }
}
