/*
 * One page of trainings, with nullable offsets for the previous and next pages.
 */
package ru.evnotia.tv

data class TrainingPage(val items: List<Training>, val previousOffset: Int?, val nextOffset: Int?)
