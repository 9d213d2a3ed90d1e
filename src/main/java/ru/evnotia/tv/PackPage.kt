/*
 * Serializable page of pack cards, with the nullable offset read from the next_offset key.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackPage(
    val items: List<PackCard>,
    @SerialName("next_offset") val nextOffset: Int?,
)
