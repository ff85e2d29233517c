// Stand-in for the maker's player SDK (not available here): follows a live video's status and
// starts the player once the stream is live.
package com.valrebex.player.ott.live

import android.os.Handler
import android.os.Looper
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Tells [onLiveEvent] each status of [video] (given by [loadLiveStatus] or asked of the content
 * API every [POLL_MILLIS] until the stream starts or ends). When it has started, loads
 * [playbackInfo] into [player] (unless it holds this video already) and starts playback. Added to
 * the player as a listener, it checks the status again when the stream stops.
 */
class OttLiveStreamManager(
    private val video: OttVideo,
    private val playbackInfo: () -> PlaybackInfo,
    private val player: VimeoVideoPlayer,
    private val onLiveEvent: (LiveEvent) -> Unit,
) : SimpleVimeoVideoPlayerListener {

    sealed class LiveEvent {
        data class Scheduled(val scheduledAt: String?) : LiveEvent()
        object Started : LiveEvent()
        object Ended : LiveEvent()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val poll = Runnable { fetchStatus() }
    private var request: Disposable? = null
    private var destroyed = false

    init {
        if (video.liveStatus == null) fetchStatus()
    }

    fun loadLiveStatus(status: LatestVideoLiveStatus) {
        if (destroyed) return
        handler.removeCallbacks(poll)
        when {
            status.isEnded -> onLiveEvent(LiveEvent.Ended)
            status.isStarted -> {
                onLiveEvent(LiveEvent.Started)
                if (player.playbackInfo?.videoId != video.id) player.loadVideo(playbackInfo())
                if (!player.isPlaying) player.startPlayback()
            }
            else -> {
                onLiveEvent(LiveEvent.Scheduled(status.scheduledAt))
                handler.postDelayed(poll, POLL_MILLIS)
            }
        }
    }

    override fun onVideoPlayerFinished() = fetchStatus()

    fun destroy() {
        destroyed = true
        handler.removeCallbacks(poll)
        request?.dispose()
    }

    private fun fetchStatus() {
        request?.dispose()
        request = OttClient.instance.liveStatus(video.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadLiveStatus(it) }, { if (!destroyed) handler.postDelayed(poll, POLL_MILLIS) })
    }

    companion object {
        const val POLL_MILLIS = 20_000L
    }
}
