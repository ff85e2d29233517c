/*
 * Supplies leanback's seek bar with a fixed list of positions, built lazily on first request and
 * then returned unchanged.
 */
package tv.vhx.tv.player

import androidx.leanback.widget.PlaybackSeekDataProvider

/** Seek positions every [SEEK_STEP_MILLIS] (at most [MAX_POSITIONS] of them) across [durationMs]. */
class TvPlaybackSeekProvider(private val durationMs: Long) : PlaybackSeekDataProvider() {

    private val positions: LongArray by lazy {
        // The step is 10 s or a hundredth of the length, whichever is larger, so there are at most
        // 101 positions: 60,000 ms gives 7 (0 to 60,000), and 3,600,000 ms gives a 36,000 step and
        // 101.
        val step = maxOf(SEEK_STEP_MILLIS, durationMs / MAX_POSITIONS)
        LongArray((durationMs / step).toInt() + 1) { minOf(it * step, durationMs) }
    }

    override fun getSeekPositions(): LongArray = positions

    private companion object {
        const val SEEK_STEP_MILLIS = 10_000L
        const val MAX_POSITIONS = 100L
    }
}
