package f5

import w.ChecksResult

object LeakAnalyzer {
    enum class Verdict { NONE, LEAK, UNDETERMINED }

    /**
     * Resolvers outside the exit country leak: the exit country is the leak test's own view of the
     * client, else the IP service's. Without a country or without resolver countries nothing is
     * determined.
     */
    fun classify(result: ChecksResult): Verdict {
        val leak = result.leak ?: return Verdict.UNDETERMINED
        val home = leak.client?.countryCode ?: result.probe?.countryCode ?: return Verdict.UNDETERMINED
        val countries = leak.resolvers.mapNotNull { it.countryCode }
        if (countries.isEmpty()) return Verdict.UNDETERMINED
        return if (countries.all { it.equals(home, true) }) Verdict.NONE else Verdict.LEAK
    }
}
