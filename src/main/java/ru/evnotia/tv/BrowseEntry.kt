/*
 * Pairs a browse item's title and nullable cover with an optional card and playback target, both
 * null by default.
 */
package ru.evnotia.tv

internal data class BrowseEntry(
    val title: String,
    val cover: String?,
    val card: PackCard? = null,
    val playback: PlaybackTarget? = null,
)
