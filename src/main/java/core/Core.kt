package core

import app.model.NetMode
import app.model.TransportType

/** LONG reads "5 min ago", SHORT "5 min". */
enum class TimeStyle { SHORT, LONG }

val defaultTimeStyle = TimeStyle.LONG

/**
 * How long ago the last check ran, with the clock time the mode last changed when that was
 * earlier; null before the first check.
 */
fun formatTimeAgo(checkedAt: Long, changedAt: Long, russian: Boolean, style: TimeStyle): String? {
    if (checkedAt <= 0) return null
    val minutes = (System.currentTimeMillis() - checkedAt) / 60_000
    val amount = when {
        minutes < 1 -> return if (russian) "только что" else "just now"
        minutes < 60 -> if (russian) "$minutes мин" else "$minutes min"
        minutes < 1_440 -> if (russian) "${minutes / 60} ч" else "${minutes / 60} h"
        else -> if (russian) "${minutes / 1_440} д" else "${minutes / 1_440} d"
    }
    val ago = if (style == TimeStyle.SHORT) amount else if (russian) "$amount назад" else "$amount ago"
    if (changedAt <= 0 || changedAt >= checkedAt) return ago
    return String.format(if (russian) "%s, с %tR" else "%s, since %tR", ago, changedAt)
}

/** Widget colours as 0xAARRGGBB. */
data class Palette(val darkBackground: Long, val lightBackground: Long, val darkIcon: Long, val lightIcon: Long)

/** One hue per mode: light and dark backgrounds are tints and shades of it. */
fun palette(mode: NetMode, network: TransportType): Palette {
    val hue = when (mode) {
        NetMode.OPEN -> 0xFF2E7D32
        NetMode.FILTERED -> 0xFF9E9D24
        NetMode.NATIONAL -> 0xFF1565C0
        NetMode.WHITELIST -> 0xFF6A1B9A
        NetMode.GOV_ONLY -> 0xFFAD1457
        NetMode.CAPTIVE_PORTAL -> 0xFFEF6C00
        NetMode.BLACKOUT -> 0xFF212121
        else -> 0xFF607D8B
    }
    // With no transport under it the mode cannot be trusted, so the icon fades.
    val icon = if (network == TransportType.NONE) mix(hue, 0xFF9E9E9E, 0.5) else hue
    return Palette(mix(hue, 0xFF000000, 0.7), mix(hue, 0xFFFFFFFF, 0.85), mix(icon, 0xFFFFFFFF, 0.3), icon)
}

private fun mix(color: Long, with: Long, amount: Double): Long {
    fun channel(shift: Int) = (((color shr shift) and 0xFF) * (1 - amount) + ((with shr shift) and 0xFF) * amount).toLong() shl shift
    return 0xFF000000 or channel(16) or channel(8) or channel(0)
}
