package tv.vhx.tv.player

import com.valrebex.player.ott.models.video.OttVideoInfo
import java.util.concurrent.Callable

class TvPlaybackControlGlueCallable constructor(
    private val glue: TvPlaybackControlGlue,
    private val info: OttVideoInfo
) : Callable<OttVideoInfo> {
    override fun call(): OttVideoInfo {
        // withSavedPlayState runs only when this is called, not when it is constructed.
        return glue.withSavedPlayState(info)
    }
}
