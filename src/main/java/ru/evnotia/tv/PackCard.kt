/*
 * Serializable pack summary whose cover media is read from the nullable cover_media JSON key.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackCard(
    val section: Section,
    val slug: String,
    val title: String,
    @SerialName("cover_media") val coverMedia: String?,
)
