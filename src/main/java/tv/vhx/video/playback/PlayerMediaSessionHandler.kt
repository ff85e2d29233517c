package tv.vhx.video.playback

import android.support.v4.media.session.MediaSessionCompat

/** Media session callback that passes media button commands to [controls]. */
class PlayerMediaSessionHandler(private val controls: PlayerControlInterface) : MediaSessionCompat.Callback() {
    override fun onPlay() = controls.play()

    override fun onPause() = controls.pause()

    override fun onSkipToNext() = controls.skipNext()

    override fun onSkipToPrevious() = controls.skipPrevious()
}
