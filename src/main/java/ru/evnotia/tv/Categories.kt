/*
 * Serializable wrapper, via kotlinx.serialization, around a list of category strings.
 */
package ru.evnotia.tv

import kotlinx.serialization.Serializable

@Serializable
data class Categories(val categories: List<String>)
