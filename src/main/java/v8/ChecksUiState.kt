/*
 * Holds whether a diagnostics run is in progress right now.
 */
package v8

data class ChecksUiState(val running: Boolean)
