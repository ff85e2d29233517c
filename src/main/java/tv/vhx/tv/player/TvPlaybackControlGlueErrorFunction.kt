/*
 * RxJava error mapper: each failure goes, with the video info given at construction, to
 * handleLoadError, whose result is returned.
 */
package tv.vhx.tv.player

import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.functions.Function

class TvPlaybackControlGlueErrorFunction(private val info: OttVideoInfo) : Function<Throwable, OttVideoInfo?> {
    override fun apply(error: Throwable): OttVideoInfo? {
        return handleLoadError(info, error)
    }
}
