/*
 * Serializable release descriptor that maps the snake_case JSON keys version_code and apk_path,
 * plus sha256, onto properties.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvRelease(
  @SerialName("version_code") val versionCode: Long,
  @SerialName("apk_path") val apkPath: String,
  val sha256: String
)
