package graphics

import app.model.NetMode
import app.model.TransportType
import ui.modeArmColor

/** One arc of the widget ring; angles in degrees, clockwise from three o'clock. */
data class RingArc(val color: Long, val emphasized: Boolean, val startAngle: Float, val sweepAngle: Float)

/** The stroke in dp: thinner as the ring has more segments. */
fun ringStrokeWidth(segments: Int, sizeDp: Float): Float = sizeDp / (segments + 8)

/**
 * The ring shows how open the network is: from the top, as many of its [segments] lit in the mode's
 * colour as the mode allows, the last lit one emphasized, the rest in the track colour. Each arc
 * leaves room for the round caps of the stroke.
 */
fun buildRingArcs(
    mode: NetMode,
    network: TransportType,
    segments: Int,
    isDark: Boolean,
    trackColor: Long,
    radius: Float,
    strokePx: Float
): List<RingArc> {
    val level = when (mode) {
        NetMode.OPEN -> 4
        NetMode.FILTERED -> 3
        NetMode.NATIONAL -> 2
        NetMode.WHITELIST, NetMode.GOV_ONLY -> 1
        else -> 0
    }
    val lit = level * segments / 4
    val step = 360f / segments
    val gap = Math.toDegrees((strokePx / radius).toDouble()).toFloat() + 4f
    return (0 until segments).map { index ->
        RingArc(
            if (index < lit) modeArmColor(mode, network, isDark) else trackColor,
            index == lit - 1,
            -90f + index * step + gap / 2,
            step - gap
        )
    }
}
