package app.journal

import android.view.View
import android.view.WindowInsets

/**
 * Pads a view by the system-bar insets on the flagged sides, on top of the padding it had. The
 * start and end padding stay as given.
 */
class WindowInsetsPadding(
    private val start: Int,
    private val end: Int,
    private val applyTop: Boolean,
    private val top: Int,
    private val applyBottom: Boolean,
    private val bottom: Int
) : View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        view.setPaddingRelative(
            start,
            if (applyTop) top + bars.top else top,
            end,
            if (applyBottom) bottom + bars.bottom else bottom
        )
        return insets
    }
}
