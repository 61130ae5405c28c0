package app.journal

import name.dortalio.netmode.app.R

/** How a diagnostics row is coloured. */
enum class Severity(val colorRes: Int) {
    OK(R.color.probe_ok),
    INFO(R.color.mode_national),
    WARN(R.color.probe_partial),
    FAIL(R.color.probe_fail),
    NEUTRAL(R.color.mode_neutral)
}
