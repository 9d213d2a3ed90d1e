package ru.evnotia.tv

/** Top-level browse tabs: Программы, Курсы plus Favorites/History, which have no section. */
internal enum class BrowseTab(val title: String, val section: Section? = null) {
    /**
     * Declaration order fixes ordinal and the order of entries.
     */
    Programs("Программы", Section.Programs),
    Courses("Курсы", Section.Courses),
    Favorites("Избранное"),
    History("История"),
}
