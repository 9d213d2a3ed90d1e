/*
 * Serializable payload carrying a device secret under the JSON key device_secret.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class RedeemPairing(@SerialName("device_secret") val deviceSecret: String)
