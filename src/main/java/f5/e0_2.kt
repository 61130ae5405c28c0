package f5

import android.view.View

object e0_2 {
    /** Finds a child view of [view] by id, or null when the layout has none. */
    @JvmStatic
    fun D(view: View, id: Int): View? = view.findViewById(id)
}
