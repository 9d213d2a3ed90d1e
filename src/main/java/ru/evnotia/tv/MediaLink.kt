/*
 * Pairs a media URL with its expiry time, kept as an unparsed string.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaLink(val url: String, @SerialName("expires_at") val expiresAt: String)
