package tv.vhx.video.playback

import com.valrebex.player.core.VimeoVideoPlayer

/** The playback controls that media buttons (headset, Bluetooth, media session) reach. */
interface PlayerControlInterface {
    fun play() {}
    fun pause() {}
    fun skipNext() {}
    fun skipPrevious() {}

    object Factory {
        /** Controls that play and pause [player] directly; it has no playlist to skip in. */
        fun from(player: VimeoVideoPlayer): PlayerControlInterface = object : PlayerControlInterface {
            override fun play() {
                AudioFocusHandler.requestAudioFocus()
                player.play()
            }

            override fun pause() = player.pause()
        }
    }
}
