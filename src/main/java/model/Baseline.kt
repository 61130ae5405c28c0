package model

import android.content.Context
import name.dortalio.netmode.AppSettings
import name.dortalio.netmode.app.R

/** The targets every check probes, one per line: tier, category, title and address, tab-separated. */
class Baseline(val targets: List<ProbeTarget>) {
    companion object {
        fun parse(text: String) = Baseline(text.lines().filter { it.isNotBlank() }.map { line ->
            val (tier, category, title, address) = line.split('\t')
            ProbeTarget(title, address, tier, category)
        })

        /** The baseline setting when one is stored, else the list that ships with the app. */
        fun load(context: Context) = parse(
            AppSettings(context).current().baseline
                ?: context.resources.openRawResource(R.raw.baseline).use { it.reader().readText() }
        )
    }
}
