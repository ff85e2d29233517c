package tv.vhx.video.player

import com.valrebex.player.core.FullscreenBehavior
import com.valrebex.player.core.VimeoVideoPlayer

/** Puts the player back to fitting the video whenever it enters or leaves fullscreen. */
class ResetScaleTypeFullscreenBehavior(private val player: VimeoVideoPlayer) : FullscreenBehavior {
    override fun finishedFullscreenTransition(isFullscreen: Boolean) {
        player.scaleType = VimeoVideoPlayer.ScaleType.FIT
    }
}
