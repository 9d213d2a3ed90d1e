/*
 * Selects a profile list; path holds each list's lowercase name.
 */
package ru.evnotia.tv

enum class ProfileList(val path: String) {
    Favorites("favorites"),
    History("history"),
}
