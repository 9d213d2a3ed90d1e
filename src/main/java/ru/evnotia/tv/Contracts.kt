package ru.evnotia.tv

/** Items per page. */
const val PAGE_SIZE = 24
