/*
 * Serializable training record whose JSON key video_media fills the nullable videoMedia.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Training(val id: String, val title: String, @SerialName("video_media") val videoMedia: String?)
