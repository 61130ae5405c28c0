/*
 * Robolectric test of the widget refresh: a REFRESH broadcast runs a check against local targets,
 * records it in the journal and redraws both widget sizes.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import app.model.NetworkEvent
import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import name.dortalio.netmode.freePort
import name.dortalio.netmode.origin
import name.dortalio.netmode.setting
import name.dortalio.netmode.waitFor
import name.dortalio.netmode.widget.ModeWidgetProvider
import name.dortalio.netmode.widget.WideModeWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModeWidgetTest {
    @Test
    fun refreshChecksJournalsAndRedrawsBothWidgets() {
        val app = RuntimeEnvironment.getApplication() as NetModeApp
        val up = origin()
        val ok = "http://127.0.0.1:${up.address.port}/"
        // Each row holds four tab-separated fields ending in a URL. gov and national reach the
        // local origin, foreign a port with no listener, and blocked a name under the reserved
        // .invalid domain, which never resolves.
        setting(app, "baseline", "gov\tgovernment\tGov\t$ok\nnational\tnews\tNews\t$ok\n" +
            "foreign\tsearch\tRefusing\thttp://127.0.0.1:${freePort()}/\nblocked\tsocial\tNowhere\thttp://nothing.invalid/\n")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val square = widgets.createWidget(ModeWidgetProvider::class.java, R.layout.widget_mode)
        val wide = widgets.createWidget(WideModeWidgetProvider::class.java, R.layout.widget_wide)

        app.sendBroadcast(Intent(app, WideModeWidgetProvider::class.java).setAction(ModeWidgetProvider.REFRESH))
        // Done when the snapshot has a check time and the updater's refreshing flag has dropped.
        waitFor { app.snapshot.value.checkedAt > 0 && !ModeWidgetUpdater.refreshing.get() }

        val view = widgets.getViewFor(wide)
        // Only gov and national pass, which gives the National only mode, matching the NATIONAL
        // value in the journal.
        assertEquals("National only", view.requireViewById<TextView>(R.id.widgetTitle).text.toString())
        assertEquals("just now", view.requireViewById<TextView>(R.id.widgetTime).text.toString())
        // The square widget is redrawn too, although the broadcast named the wide provider.
        assertNotNull(widgets.getViewFor(square).requireViewById<ImageView>(R.id.widgetRing).drawable)
        val check = app.journal.recent(5).first { it.kind == NetworkEvent.Kind.CHECK }
        assertEquals("NATIONAL", check.value)
        up.stop(0)
    }
}
