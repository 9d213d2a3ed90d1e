/*
 * Signals an EvnoTia API failure as an IOException, with the numeric status kept in status and in
 * the message.
 */
package ru.evnotia.tv

import java.io.IOException

class ApiFailure(val status: Int) : IOException("EvnoTia API: $status")
