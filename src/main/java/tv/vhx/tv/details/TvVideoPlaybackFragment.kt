package tv.vhx.tv.details

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.addToContainer
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.player.TvPlaybackControlGlue
import tv.vhx.tv.player.TvPlayerAdapter
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * Plays a video (or a live event's video) full screen with the leanback transport controls of
 * [TvPlaybackControlGlue]. Back closes it.
 */
class TvVideoPlaybackFragment : PlaybackSupportFragment(), TvPlaybackControlGlue.Listener {

    private var glue: TvPlaybackControlGlue? = null
    private val disposables = CompositeDisposable()
    private var started = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        val playerContainer = FrameLayout(inflater.context).apply { id = R.id.tv_playback_player_container }
        root.addView(playerContainer, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        glue = TvPlaybackControlGlue(playerContainer, this, TvPlayerAdapter(playerContainer)).apply {
            host = PlaybackSupportFragmentGlueHost(this@TvVideoPlaybackFragment)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoToPlay()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video ->
                started = true
                glue?.startPlayback(OttVideoInfo(video))?.addToContainer(disposables)
                AnalyticsClient.sendScreenEvent(Screen.VIDEO_TV_DETAIL, video.id, AnalyticsItemType.Video)
            }, { onError(it as? Exception ?: Exception(it)) })
            .addToContainer(disposables)
    }

    /** The video of the arguments: the video itself, or the live event's video. */
    private fun videoToPlay(): Single<OttVideo> {
        val args = requireArguments()
        val api = BrandInteractor.siteApiClient
        val liveEventId = args.getLong(ARG_LIVE_EVENT_ID)
        val videoId = if (liveEventId > 0L) {
            api.liveEvent(liveEventId).get().map { it.videoId ?: throw IllegalStateException("Live event without video") }
        } else {
            Single.just(args.getLong(ARG_VIDEO_ID))
        }
        return videoId.flatMap { api.video(it).get().lastOrError() }
    }

    override fun onPause() {
        if (started) glue?.savePositionAndStopPlayback()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        glue?.restorePositionAndStartPlayback()?.addToContainer(disposables)
    }

    override fun onDestroyView() {
        disposables.clear()
        glue = null
        super.onDestroyView()
    }

    override fun onError(exception: Exception) {
        AnalyticsClient.logException(exception)
        VHXApplication.showToast(R.string.tv_playback_error_text)
        activity?.onBackPressed()
    }

    /** There is no playlist here: previous/next do nothing. */
    override fun onNextMediaAction() = Unit

    override fun onPreviousMediaAction() = Unit

    /** Moves to the next speed, back to the slowest after the fastest. */
    override fun onPlaybackSpeedAction() {
        val speeds = PlaybackSpeed.values()
        val next = speeds[(PlaybackSpeed.indexOf(VHXApplication.preferences.playbackSpeed.value) + 1) % speeds.size]
        VHXApplication.preferences.playbackSpeed = next
        glue?.setPlaybackSpeed(next.value)
    }

    /** Turns subtitles on (first track) or off. */
    override fun onSubtitlesAction() {
        val glue = glue ?: return
        val subtitlesOn = VHXApplication.preferences.textTrackId != null
        glue.selectTextTrack(if (subtitlesOn || glue.textTracks.isNullOrEmpty()) -1 else 0)
    }

    override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
        val tag = TvMessageDialog::class.java.canonicalName
        val shown = parentFragmentManager.findFragmentByTag(tag) as? TvMessageDialog
        if (show && shown == null) {
            TvMessageDialog.newInstance(SpannableString(getString(R.string.tv_playback_live_not_started_text))).show(parentFragmentManager)
        } else if (!show) {
            shown?.dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_LIVE_EVENT_ID = "arg_live_event_id"

        fun newInstance(videoId: Long) = TvVideoPlaybackFragment().apply {
            arguments = Bundle().apply { putLong(ARG_VIDEO_ID, videoId) }
        }

        fun newInstanceForLiveEvent(liveEventId: Long) = TvVideoPlaybackFragment().apply {
            arguments = Bundle().apply { putLong(ARG_LIVE_EVENT_ID, liveEventId) }
        }
    }
}
