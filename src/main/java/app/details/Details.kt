package app.details

import android.content.Context

/** Adds a "label: value" detail, or nothing when the value is unknown. */
fun addDetail(details: MutableList<Pair<String, String>>, context: Context, labelRes: Int, value: String?) {
    value?.let { details.add(context.getString(labelRes) to it) }
}
