/*
 * Serializable enum whose two values encode as the strings programs and courses.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Section { @SerialName("programs") Programs, @SerialName("courses") Courses }
