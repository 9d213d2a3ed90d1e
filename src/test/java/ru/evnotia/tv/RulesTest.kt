/*
 * Unit tests of pure rules on the app's data and of WatchProgress, needing no activity or backend.
 * They cover paging a pack's trainings 24 at a time, which profile items may open the player or
 * show as a favourite card, and how playing time adds up across pauses.
 */
package ru.evnotia.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    private fun training(id: Int) = Training("$id", "T$id", "m$id")

    @Test
    fun trainingPages() {
        val pack = Pack(Section.Programs, "p", "P", null, (1..50).map(::training))
        // TrainingPage holds the items, the previous offset and the next offset; 50 trainings give
        // pages at 0, 24 and 48, and the last page has two items and no next offset.
        assertEquals(TrainingPage((1..24).map(::training), null, 24), pack.trainingPage(0))
        assertEquals(TrainingPage((25..48).map(::training), 0, 48), pack.trainingPage(24))
        assertEquals(TrainingPage((49..50).map(::training), 24, null), pack.trainingPage(48))
        assertEquals(TrainingPage(emptyList(), null, null), pack.copy(trainings = emptyList()).trainingPage(0))
    }

    @Test
    fun historyPlaybackNeedsAKeyMatchingItsOwnFields() {
        val item = ProfileItem("courses/yoga/7", "courses", "yoga", "Дыхание", "Йога", "7", "m7", null, "h")
        assertEquals(PlaybackTarget("courses/yoga/7", "Дыхание", "m7"), item.historyPlayback())
        // The key must equal section/slug/trainingId built from the item's own fields.
        assertNull(item.copy(key = "courses/yoga/8").historyPlayback())
        // A blank video media id gives no playback.
        assertNull(item.copy(videoMedia = " ").historyPlayback())
        // A training id with a slash is refused even when the key matches it.
        assertNull(item.copy(trainingId = "7/8", key = "courses/yoga/7/8").historyPlayback())
        // A section other than the app's own, such as news, gives null.
        assertNull(item.copy(section = "news", key = "news/yoga/7").historyPlayback())
    }

    @Test
    fun favoriteCardIsOnlyAWholeCourse() {
        val item = ProfileItem("courses/yoga", "courses", "yoga", "Йога", coverMedia = "c", href = "h")
        // Only a whole course becomes a card: the key must be "courses/" plus a slug without a
        // slash.
        assertEquals(PackCard(Section.Courses, "yoga", "Йога", "c"), item.favoriteCard())
        assertNull(item.copy(key = "courses/yoga/1").favoriteCard())
        assertNull(item.copy(section = "programs", key = "programs/yoga").favoriteCard())
        assertNull(item.copy(slug = "a/b", key = "courses/a/b").favoriteCard())
    }
}

class WatchProgressTest {
    @Test
    fun pausesDoNotCountAndRepeatedCallsChangeNothing() {
        val progress = WatchProgress()
        progress.setPlaying(true, 0)
        progress.setPlaying(true, 3_000)
        progress.setPlaying(false, 4_000)
        progress.setPlaying(false, 8_000)
        progress.setPlaying(true, 10_000)
        // Playing runs from 0 to 4 s, since the repeated true at 3 s changes nothing; the repeated
        // false at 8 s adds nothing; playing resumes at 10 s. At 15 s that is 4 + 5 = 9 s, leaving
        // 1 000 ms of the 10 s.
        assertEquals(1_000, progress.remaining(15_000))
        assertEquals(false, progress.eligible(15_000))
        // At 16 s the played time reaches 10 s.
        assertEquals(true, progress.eligible(16_000))
    }

    @Test
    fun aShortClipCountsOnceItEndsAfterSomePlaying() {
        val progress = WatchProgress()
        // A clip that ended counts only after some playing; here none has happened yet.
        assertEquals(false, progress.eligible(0, completedDuration = 6_000))
        progress.setPlaying(true, 0)
        // A 6 s clip that ended after 500 ms of playing counts.
        assertEquals(true, progress.eligible(500, completedDuration = 6_000))
        // A 12 s clip does not count merely by ending, and a zero duration never counts.
        assertEquals(false, progress.eligible(500, completedDuration = 12_000))
        assertEquals(false, progress.eligible(500, completedDuration = 0))
    }
}
