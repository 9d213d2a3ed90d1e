/*
 * Serializable session token and its expiry, read from JSON key "expires_at".
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvSession(
    val token: String,
    @SerialName("expires_at") val expiresAt: String,
)
