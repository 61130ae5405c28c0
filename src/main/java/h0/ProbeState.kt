package h0

/** The parts of a diagnostics run, in the order they run. */
enum class ProbeState { NETWORK, ADDRESSES, DNS, LINK }
