/*
 * A pairing result is either still pending, or accepted and carrying a session.
 */
package ru.evnotia.tv

sealed interface PairingResult {
    data object Pending : PairingResult
    data class Accepted(val session: TvSession) : PairingResult
}
