/*
 * Serializable list of packs, tagged with a version number read from schema_version.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Snapshot(@SerialName("schema_version") val schemaVersion: Int, val packs: List<Pack>)
