package ru.evnotia.tv

import kotlinx.serialization.Serializable

/** Событие просмотра ролика. */
@Serializable
data class WatchEvent(val key: String)
