package app.model

import java.io.Serializable
import model.ProbeOutcome
import model.ProbeResult

/** What one check found: stored with its CHECK event in the journal. */
data class CheckStats(
    val connection: ConnectionSnapshot?,
    val mode: NetMode,
    val durationMs: Long,
    val tiers: List<TierScore>,
    val results: List<ProbeResult>
) : Serializable {
    fun passedCount() = results.count { it.outcome == ProbeOutcome.REACHABLE }

    fun probeCount() = results.size

    companion object {
        /** One tier per baseline tier name, in the order the targets list them. */
        fun tiersOf(results: List<ProbeResult>): List<TierScore> =
            results.groupBy { it.target.tier }.map { (name, tier) ->
                TierScore(name, tier.count { it.outcome == ProbeOutcome.REACHABLE }, tier.size)
            }
    }
}

/** A tier passes when more than half of its targets were reachable. */
data class TierScore(val name: String, val score: Int, val maxScore: Int) : Serializable {
    fun isPassed() = score > maxScore / 2
}
