/*
 * Adapts a Kotlin lambda to an RxJava BiConsumer, forwarding the video info and the error as
 * received; either may be null.
 */
package tv.vhx.tv.player

import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.functions.BiConsumer

class TvPlaybackControlGlueBiConsumer(private val function: (OttVideoInfo?, Throwable?) -> Unit) : BiConsumer<OttVideoInfo, Throwable> {
    override fun accept(info: OttVideoInfo?, throwable: Throwable?) = function(info, throwable)
}
