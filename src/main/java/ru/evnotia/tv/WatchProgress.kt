package ru.evnotia.tv

/**
 * Считает чистое время активного воспроизведения — пауза не накапливает просмотр — и
 * сигнализирует, когда набрано 10 с воспроизведения.
 */
class WatchProgress {
    private var playedMillis = 0L
    private var startedAtMillis: Long? = null

    fun setPlaying(playing: Boolean, at: Long) {
        val started = startedAtMillis
        // Repeated play or pause calls change nothing, so a segment is never restarted or counted
        // twice.
        if (playing && started == null) startedAtMillis = at
        if (!playing && started != null) {
            playedMillis += at - started
            startedAtMillis = null
        }
    }

    /**
     * Просмотр считается засчитанным: набрано 10 с воспроизведения или — для ролика
     * короче 10 с, дошедшего до конца, — было хоть какое-то воспроизведение.
     */
    fun eligible(
        at: Long,
        completedDuration: Long? = null,
    ): Boolean {
        // Counts the open segment up to at without closing it, so checking never changes state.
        val live = playedMillis + (startedAtMillis?.let { at - it } ?: 0L)
        if (live >= 10_000L) return true
        // Only durations of 1 to 9999 ms qualify: a 6000 ms clip played 500 ms counts.
        return completedDuration != null &&
            live > 0 &&
            completedDuration in 1 until 10_000
    }

    /** Сколько ещё воспроизведения нужно до 10 с. */
    fun remaining(at: Long): Long {
        val live = playedMillis + (startedAtMillis?.let { at - it } ?: 0L)
        return (10_000L - live).coerceAtLeast(0L)
    }
}
