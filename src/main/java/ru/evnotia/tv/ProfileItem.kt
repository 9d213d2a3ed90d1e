/*
 * Holds one profile list entry decoded from snake_case JSON and turns it into a playback target or
 * a course pack card. Each converter returns null instead of throwing when the fields disagree.
 */
package ru.evnotia.tv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileItem(
    val key: String,
    val section: String,
    val slug: String,
    val title: String,
    @SerialName("pack_title") val packTitle: String? = null,
    @SerialName("training_id") val trainingId: String? = null,
    @SerialName("video_media") val videoMedia: String? = null,
    @SerialName("cover_media") val coverMedia: String? = null,
    val href: String,
) {
    internal fun historyPlayback(): PlaybackTarget? {
        val entryId = trainingId.takeUnless { it.isNullOrBlank() || it.contains('/') } ?: return null
        val media = videoMedia.takeUnless { it.isNullOrBlank() } ?: return null
        if (section != "courses" && section != "programs") return null
        val slug = slug.takeUnless { it.isBlank() || it.contains('/') } ?: return null
        // The key must equal section/slug/trainingId, such as courses/yoga/42. Slashes are
        // rejected in the slug and id so that no other split can build the same key.
        val expectedKey = "$section/$slug/$entryId"
        if (key != expectedKey) return null
        return PlaybackTarget(key, title, media)
    }

    internal fun favoriteCard(): PackCard? {
        if (section != "courses") return null
        val packSlug = slug.takeUnless { it.isBlank() || it.contains('/') } ?: return null
        // A favorite course is keyed by courses/slug alone.
        if (key != "courses/$packSlug") return null
        return PackCard(Section.Courses, packSlug, title, coverMedia)
    }
}
