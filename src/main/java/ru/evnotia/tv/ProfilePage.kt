/*
 * Holds one serializable page of profile items, with a nullable offset read from JSON key
 * next_offset.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfilePage(val items: List<ProfileItem>, @SerialName("next_offset") val nextOffset: Int?)
