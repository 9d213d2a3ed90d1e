/*
 * Groups a key, title and media ID, and data-class equality compares all three.
 */
package ru.evnotia.tv

data class PlaybackTarget(
    val key: String,
    val title: String,
    val mediaId: String,
)
