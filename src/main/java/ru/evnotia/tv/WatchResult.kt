package ru.evnotia.tv

import kotlinx.serialization.Serializable

/** Результат отправки события просмотра: saved — сохранено ли событие. */
@Serializable
data class WatchResult(val saved: Boolean)
