package p3

import android.view.View

object z_2 {
    /** Asks for the window insets to be dispatched to [view] again. */
    @JvmStatic
    fun c(view: View) = view.requestApplyInsets()
}
