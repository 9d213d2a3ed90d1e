/*
 * Serializable record, via kotlinx.serialization, pairing a string key with a boolean enabled
 * flag.
 */
package ru.evnotia.tv

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteChange(val key: String, val enabled: Boolean)
