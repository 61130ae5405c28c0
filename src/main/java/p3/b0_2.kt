package p3

import android.view.View

object b0_2 {
    /** Sets the listener that receives the window insets of [view]. */
    @JvmStatic
    fun j(view: View, listener: View.OnApplyWindowInsetsListener) = view.setOnApplyWindowInsetsListener(listener)
}
