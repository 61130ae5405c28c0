/*
 * Redraws the square and wide home-screen mode widgets from a network-check Snapshot, and starts a
 * new check when asked. update turns the snapshot and the dark-theme setting into one
 * ModeWidgetState, then builds a RemoteViews for each provider that has placed widgets. bindRing
 * paints the background tint, the ring bitmap and the mode icon, and makes a tap broadcast REFRESH
 * to that provider. refresh runs the app's check on the IO scope, and the refreshing flag keeps
 * refresh from starting a second check while one it started is still running.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.widget.RemoteViews

import core.defaultTimeStyle
import core.formatTimeAgo
import core.palette

import graphics.buildRingArcs
import graphics.ringStrokeWidth

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import app.model.NetMode

import name.dortalio.netmode.NetModeApp
import name.dortalio.netmode.app.R
import name.dortalio.netmode.widget.ModeWidgetProvider
import name.dortalio.netmode.widget.WideModeWidgetProvider

import state.Snapshot

import theme.WidgetColors

import ui.drawModeIcon
import ui.innerRingColor
import ui.isRussian
import ui.modeArmColor
import ui.resolveNetwork

object ModeWidgetUpdater {

    /**
     * The SupervisorJob keeps the scope usable after a launched check throws, so later refreshes
     * can still launch.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Guards against starting a second refresh while one is running.
    val refreshing = AtomicBoolean(false)

    /**
     * Returns the ids of all placed instances of the given provider, or an empty array when none
     * are placed.
     */
    fun getWidgetIds(context: Context, providerClass: Class<*>): IntArray {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        return appWidgetManager.getAppWidgetIds(ComponentName(context, providerClass))
    }

    /**
     * compareAndSet flips the flag only when no refresh is running, so a second call returns at
     * once. The finally block clears the flag even if checkNow throws, so refresh cannot stay
     * blocked.
     */
    fun refresh(context: Context) {
        if (!refreshing.compareAndSet(false, true)) return

        val app = NetModeApp.from(context)
        scope.launch {
            try {
                app.checkNow()
            } finally {
                refreshing.set(false)
            }
        }
    }

    /**
     * Returns early and leaves the widgets unchanged when neither kind is placed or resolveNetwork
     * gives null.
     */
    fun update(context: Context, snapshot: Snapshot) {
        val checkedAt = snapshot.checkedAt

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val modeWidgetIds = getWidgetIds(context, ModeWidgetProvider::class.java)
        val wideWidgetIds = getWidgetIds(context, WideModeWidgetProvider::class.java)

        if (modeWidgetIds.isEmpty() && wideWidgetIds.isEmpty()) {
            return
        }

        val network = resolveNetwork(context, snapshot) ?: return

        // CHECKING shows only while a check runs and no check has finished yet (checkedAt 0). A
        // re-check keeps showing the previous mode.
        val actualMode = if (snapshot.isChecking && checkedAt == 0L) NetMode.CHECKING else snapshot.mode

        val colors = if (NetModeApp.from(context).settings().current().darkTheme) WidgetColors.DARK else WidgetColors.LIGHT

        // Stale example: a result 61 minutes old is 3,660,000 ms, which is over 3,600,000, so
        // isStale is true. A checkedAt of 0 is never stale.
        val state = ModeWidgetState(
            actualMode,
            network,
            colors,
            modeArmColor(actualMode, network, false),
            innerRingColor(actualMode, network),
            formatTimeAgo(checkedAt, snapshot.changedAt, isRussian(), defaultTimeStyle),
            // A result older than one hour is shown as stale.
            checkedAt > 0 && System.currentTimeMillis() - checkedAt > 3600000L
        )

        // Every square widget gets the same RemoteViews, with a 64dp ring.
        if (modeWidgetIds.isNotEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.widget_mode)
            bindRing(views, context, state, ModeWidgetProvider::class.java, 64)
            views.setContentDescription(R.id.widgetRoot, state.contentDescription())
            appWidgetManager.updateAppWidget(modeWidgetIds, views)
        }

        if (wideWidgetIds.isNotEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.widget_wide)
            bindRing(views, context, state, WideModeWidgetProvider::class.java, 40)

            val isWideStale = state.isStale
            val wideColors = state.colors

            views.setTextViewText(R.id.widgetTitle, state.title)
            // A null lastCheckedLabel leaves the time text empty. A stale label gets a middle dot
            // and a "long ago" suffix.
            views.setTextViewText(R.id.widgetTime, state.lastCheckedLabel?.let { time ->
                if (isWideStale) {
                    // The suffix language comes from the default locale's language code, not from
                    // isRussian().
                    val language = if (Locale.getDefault().language == "ru") "ru" else "en"
                    time + " \u00b7 " + (if (language == "ru") "давно" else "long ago")
                } else {
                    time
                }
            } ?: "")

            views.setTextColor(R.id.widgetTitle, wideColors.textColor.toInt())
            // Only the time line switches to staleTextColor. The title always uses textColor.
            views.setTextColor(R.id.widgetTime, (if (isWideStale) wideColors.staleTextColor else wideColors.textColor).toInt())

            views.setContentDescription(R.id.widgetRoot, state.contentDescription())
            appWidgetManager.updateAppWidget(wideWidgetIds, views)
        }
    }

    fun bindRing(
        views: RemoteViews,
        context: Context,
        state: ModeWidgetState,
        providerClass: Class<*>,
        sizeDp: Int
    ) {
        val mode = state.mode
        val network = state.network
        val colors = state.colors
        val backgroundPalette = palette(mode, network)
        val isDark = colors.isDark

        views.setInt(
            R.id.widgetBackground,
            "setColorFilter",
            (if (isDark) backgroundPalette.darkBackground else backgroundPalette.lightBackground).toInt()
        )

        // Example: 64dp at density 2.75 gives 176 px, and the bitmap is that size square.
        val sizePx = (sizeDp * context.resources.displayMetrics.density).toInt()
        val density = context.resources.displayMetrics.density
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The size passed to ringStrokeWidth is in dp (px divided by density). Its result is
        // multiplied back by density to get px.
        val strokePx = ringStrokeWidth(4, sizePx / density) * density
        // Emphasized arcs are drawn 2dp thicker than the rest.
        val scaledStroke = 2 * density + strokePx
        val center = sizePx / 2f
        // The radius leaves room for half of the thicker emphasized stroke, so no arc is clipped
        // at the bitmap edge. Example: with a 176 px bitmap and a 16.5 px scaled stroke, the
        // radius is 88 − 8.25 = 79.75 px.
        val radius = center - scaledStroke / 2f
        val oval = RectF(center - radius, center - radius, center + radius, center + radius)

        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        val arcs = buildRingArcs(mode, network, 4, colors.isDark, colors.trackColor, radius, strokePx)

        // Arcs are drawn in list order, so a later arc covers an earlier one where they overlap.
        arcs.forEach { arc ->
            arcPaint.color = arc.color.toInt()
            arcPaint.strokeWidth = if (arc.emphasized) scaledStroke else strokePx
            canvas.drawArc(oval, arc.startAngle, arc.sweepAngle, false, arcPaint)
        }

        val iconPalette = palette(mode, network)
        val centerColor = (if (isDark) iconPalette.darkIcon else iconPalette.lightIcon).toInt()
        drawModeIcon(
            context, canvas, mode,
            centerColor, sizePx, 0.42f
        )

        views.setImageViewBitmap(R.id.widgetRing, bitmap)

        val refreshIntent = Intent(context, providerClass).apply {
            action = ModeWidgetProvider.REFRESH
        }
        // The request code comes from the provider's class name. It stays the same for each
        // provider, so each rebind updates that provider's existing PendingIntent.
        val refreshPending = PendingIntent.getBroadcast(
            context,
            providerClass.name.hashCode(),
            refreshIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widgetRoot, refreshPending)
    }
}
