/*
 * Two fixed widget palettes, each giving the normal text, stale text and track colours, with
 * isDark marking the dark one.
 */
package theme

/** Text and track colours of the widgets, as 0xAARRGGBB. */
enum class WidgetColors(val textColor: Long, val staleTextColor: Long, val trackColor: Long, val isDark: Boolean) {
    DARK(0xFFF1F5F9, 0xFFFFB74D, 0x40FFFFFF, true),
    LIGHT(0xFF15243A, 0xFFC62828, 0x3315243A, false)
}
