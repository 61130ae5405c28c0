/*
 * Draws the home-screen widgets from the application's current snapshot and lets a custom
 * broadcast refresh them; the wide widget gets all of this behaviour by subclassing.
 */
package name.dortalio.netmode.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.ModeWidgetUpdater
import name.dortalio.netmode.NetModeApp

/** The square widget: shows the app's snapshot; a tap runs a check. */
open class ModeWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // The custom action is handled here and not passed on; every other broadcast goes to
        // AppWidgetProvider, which calls onUpdate for widget updates.
        if (intent.action == REFRESH) ModeWidgetUpdater.refresh(context) else super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Renders the snapshot value as it is at this moment; appWidgetIds is not consulted.
        ModeWidgetUpdater.update(context, NetModeApp.from(context).snapshot.value)
    }

    companion object {
        const val REFRESH = "example.netmode.app.widget.REFRESH"
    }
}

/** The wide widget: the ring with the mode's title and the last check's time. */
class WideModeWidgetProvider : ModeWidgetProvider()
