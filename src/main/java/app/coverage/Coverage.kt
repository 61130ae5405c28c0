package app.coverage

import model.ProbeOutcome
import model.ProbeResult

enum class CategoryState { WORKS, PARTIAL, DOWN, UNKNOWN }

/** How many of a category's targets were reachable in one check. */
data class CategoryRow(val name: String, val state: CategoryState, val working: Int, val total: Int) {
    companion object {
        fun of(results: List<ProbeResult>): List<CategoryRow> =
            results.groupBy { it.target.category }.map { (name, probes) ->
                val working = probes.count { it.outcome == ProbeOutcome.REACHABLE }
                val state = when (working) {
                    probes.size -> CategoryState.WORKS
                    0 -> CategoryState.DOWN
                    else -> CategoryState.PARTIAL
                }
                CategoryRow(name, state, working, probes.size)
            }
    }
}
