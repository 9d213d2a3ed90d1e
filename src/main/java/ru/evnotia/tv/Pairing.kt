/*
 * Holds a pairing code, device secret and expiry string decoded from snake_case JSON keys.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Pairing(
    val code: String,
    @SerialName("device_secret") val deviceSecret: String,
    @SerialName("expires_at") val expiresAt: String,
)
