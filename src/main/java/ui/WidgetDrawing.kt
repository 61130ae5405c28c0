/*
 * Helpers for drawing the mode widgets. They pick the network to show, the colours for a mode on
 * that network, and a filled shape for each mode inside the ring.
 */
package ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.ConnectivityManager
import app.model.NetMode
import app.model.TransportType
import core.palette
import java.util.Locale
import state.Snapshot

/**
 * Compares only the language code of the default locale.
 */
fun isRussian() = Locale.getDefault().language == "ru"

/** The transport of the last check, else the one of the active network now. */
fun resolveNetwork(context: Context, snapshot: Snapshot): TransportType? = snapshot.summary?.detail
    ?: context.getSystemService(ConnectivityManager::class.java)?.let { TransportType.of(it.getNetworkCapabilities(it.activeNetwork)) }

/**
 * Dark widgets take the palette's dark icon colour; light widgets take its light icon colour.
 */
fun modeArmColor(mode: NetMode, network: TransportType, dark: Boolean): Long =
    palette(mode, network).let { if (dark) it.darkIcon else it.lightIcon }

fun innerRingColor(mode: NetMode, network: TransportType): Long = palette(mode, network).lightBackground

/**
 * Draws one solid shape per mode in the middle of the ring, [fraction] of its size: a circle when
 * open, else a polygon with a corner count of its own.
 */
fun drawModeIcon(context: Context, canvas: Canvas, mode: NetMode, color: Int, sizePx: Int, fraction: Float) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
    val center = sizePx / 2f
    val radius = sizePx * fraction / 2f
    // OPEN returns after drawing its circle; every other mode becomes a polygon.
    if (mode == NetMode.OPEN) {
        canvas.drawCircle(center, center, radius, paint)
        return
    }
    // The corner count follows the enum order: ordinal 0 gives a triangle and ordinal 2 a
    // pentagon.
    val corners = 3 + mode.ordinal
    val path = Path()
    for (corner in 0 until corners) {
        // Starting a quarter turn back puts the first corner straight above the centre, since
        // canvas y grows downwards. For example, sizePx 100 and fraction 0.5 give centre 50,
        // radius 25 and a first corner at (50, 25).
        val angle = -Math.PI / 2 + 2 * Math.PI * corner / corners
        val x = center + radius * Math.cos(angle).toFloat()
        val y = center + radius * Math.sin(angle).toFloat()
        if (corner == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing the path joins the last corner back to the first before filling.
    path.close()
    canvas.drawPath(path, paint)
}
