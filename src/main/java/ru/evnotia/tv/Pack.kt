package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Pack(
    val section: Section,
    val slug: String,
    val title: String,
    @SerialName("cover_media") val coverMedia: String?,
    val trainings: List<Training>,
) {
    // Page of up to 24 trainings from offset, with the previous and next page offsets when they exist.
    internal fun trainingPage(offset: Int): TrainingPage {
        // Offset must lie within 0..size or subList throws. For example, with 50 trainings, offset
        // 24 gives previous 0 and next 48.
        val to = minOf(offset + PAGE_SIZE, trainings.size)
        return TrainingPage(
            trainings.subList(offset, to),
            if (offset - PAGE_SIZE >= 0) offset - PAGE_SIZE else null,
            if (to < trainings.size) to else null,
        )
    }
}
