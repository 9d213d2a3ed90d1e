package ru.evnotia.tv

/** A page of browse entries and the offset of the next page, if any. */
internal data class BrowsePage(val items: List<BrowseEntry>, val nextOffset: Int?)
