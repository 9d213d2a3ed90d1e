/*
 * Drives the paired app through the catalogue screens against the in-process Backend. It covers
 * program pages and covers, empty and failed lists, category filtering, pack and training pages
 * with back navigation, and a course favourite. Each test starts from paired(), finds controls by
 * their shown labels, and waits with await, because loads finish on the backend's own threads.
 * withBackendDown makes one screen's load fail so that its retry path can be checked once the
 * backend is up again.
 */
package ru.evnotia.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.evnotia.tv.stub.Backend
import ru.evnotia.tv.stub.texts

class CatalogueTest : AppTest() {
    @Test
    fun browsesProgramPagesWithCovers() {
        val app = paired()
        // Index 0 is left out; the next five texts must be the menu entries in exactly this order.
        assertEquals(listOf("Программы", "Курсы", "Избранное", "История", "Выйти"), app.texts().subList(1, 6))
        // The Backend's default page limit is 24, so the first page ends at Программа 24 and the
        // 25th program must not be shown.
        app.await("Программа 24")
        assertFalse("Программа 25" in app.texts())
        // Cover images are fetched by their own GET under /media, which the Backend logs by raw
        // path without the query.
        app.await { "GET /media/cover-24" in Backend.requests }
        app.click("Следующая страница")
        // The next page starts at offset 24, so it holds Программа 26 and no longer holds the
        // first program.
        app.await { "Программа 26" in texts() && "Программа 1" !in texts() }
        app.click("Предыдущая страница")
        app.await("Программа 1")
    }

    @Test
    fun emptyAndFailedPages() {
        val app = paired()
        app.click("Избранное")
        // A new session has no favourites, so the empty-list text is expected.
        app.await("Нет доступных материалов")
        withBackendDown {
            app.click("История")
            app.await { "Не удалось загрузить список" in texts() && "Повторить" in texts() }
        }
        // Once the backend is running again, the retry reloads the history, which is still empty.
        app.click("Повторить")
        app.await("Нет доступных материалов")
    }

    @Test
    fun filtersByCategory() {
        val app = paired()
        app.click("Категория: Все")
        app.await("Сила")
        // The Backend sends the distinct categories sorted by name; the picker must show them
        // after a heading and the Все entry.
        assertEquals(listOf("Категории", "Все", "Кардио", "Растяжка", "Сила"), app.texts())
        app.click("Сила")
        app.await { "Категория: Сила" in texts() && "Программа 3" in texts() }
        assertFalse("Программа 1" in app.texts())
        // Opening the picker and leaving it with back must keep the chosen filter.
        app.click("Категория: Сила")
        app.back()
        assertTrue("Категория: Сила" in app.texts())
        app.click("Категория: Сила")
        app.await("Все")
        app.click("Все")
        app.await("Программа 1")
        withBackendDown {
            app.click("Категория: Все")
            app.await("Не удалось загрузить категории")
        }
        app.click("Повторить")
        app.await("Кардио")
    }

    @Test
    fun opensPacksAndTrainingsAndGoesBack() {
        val app = paired()
        app.click("Программа 1")
        // A pack's trainings are paged 24 at a time, like the programs.
        app.await("Тренировка 24")
        assertFalse("Тренировка 25" in app.texts())
        app.click("Следующая страница")
        app.await("Тренировка 26")
        app.click("Тренировка 26")
        assertTrue("Воспроизвести" in app.texts())
        app.back()
        // Back from a training returns to the second page it was opened from, not to the first
        // page.
        assertTrue("Тренировка 25" in app.texts())
        app.back()
        app.await("Программа 2")
        app.click("Программа 2")
        app.await("Тренировка 2")
        app.click("Тренировка 2")
        // Тренировка 2 of Программа 2 is expected to have no playable video, so its page shows a
        // notice instead.
        assertTrue("Видео недоступно" in app.texts())
        app.back()
        app.back()
        withBackendDown {
            app.click("Программа 3")
            app.await("Не удалось загрузить каталог")
        }
        app.click("Повторить")
        app.await("Тренировка 1")
    }

    @Test
    fun togglesACourseFavourite() {
        val app = paired()
        app.click("Курсы")
        app.await("Йога для начинающих")
        app.click("Йога для начинающих")
        app.await("Добавить в избранное")
        app.click("Добавить в избранное")
        app.await("Убрать из избранного")
        // The Backend stores a course favourite under the key "courses/" followed by the slug.
        assertEquals(setOf("courses/yoga"), Backend.sessions.getValue(token).favorites)
        app.back()
        app.click("Избранное")
        app.await("Йога для начинающих")
        app.click("Йога для начинающих")
        app.await("Убрать из избранного")
        withBackendDown {
            app.click("Убрать из избранного")
            // A failed toggle offers its own retry label, not the generic Повторить.
            app.await("Повторить запрос избранного")
        }
        app.click("Повторить запрос избранного")
        app.await("Добавить в избранное")
        app.back()
        // After the removal, back leads to Избранное, which must reload and now be empty.
        app.await("Нет доступных материалов")
    }

    @Test
    fun historyOpensThePlayerDirectly() {
        val app = paired().openFromHistory("programs/program-01/1", "Программа 1 — Тренировка 1")
        // Choosing a history entry must request its media link and leave the История screen
        // without first showing a training page.
        app.await { "GET /api/tv/v1/media/clip-long" in Backend.requests && "История" !in texts() }
        app.back()
        app.await("Программа 1 — Тренировка 1")
    }
}
