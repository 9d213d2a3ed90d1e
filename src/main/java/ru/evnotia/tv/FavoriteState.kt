/*
 * Serializable value type carrying one boolean flag named enabled.
 */
package ru.evnotia.tv

import kotlinx.serialization.Serializable

@Serializable
internal data class FavoriteState(val enabled: Boolean)
