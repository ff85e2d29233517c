package tv.vhx.video.playback

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

/**
 * Owns the media session that headset and Bluetooth media buttons reach. The latest registered
 * handler receives the commands; unregistering it gives them back to the one before.
 */
class BluetoothController {

    private var mediaSession: MediaSessionCompat? = null
    private val handlers = mutableListOf<PlayerMediaSessionHandler>()

    fun initiateMediaSession(context: Context) {
        if (mediaSession != null) return
        mediaSession = MediaSessionCompat(context, "VHXPlayerService").apply {
            setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    )
                    .build()
            )
            setCallback(handlers.lastOrNull())
            isActive = true
        }
    }

    fun registerMediaSessionCallback(handler: PlayerMediaSessionHandler) {
        handlers.remove(handler)
        handlers.add(handler)
        mediaSession?.setCallback(handler)
    }

    fun unregisterMediaSessionCallback(handler: PlayerMediaSessionHandler) {
        handlers.remove(handler)
        mediaSession?.setCallback(handlers.lastOrNull())
    }

    fun releaseMediaSession() {
        mediaSession?.run {
            isActive = false
            release()
        }
        mediaSession = null
    }
}
