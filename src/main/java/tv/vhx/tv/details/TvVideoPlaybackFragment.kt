/*
 * Resolves the video to play from the fragment arguments on an IO thread, starts it through the
 * glue, and loads the parent collection's videos alongside it so previous/next can step through
 * them. The glue and its adapter are built in onCreateView, before onViewCreated starts anything.
 * The adapter's info provider reads the shared playlist and current video on each query. The glue
 * reports errors, speed, subtitle and live-not-started requests back through the Listener methods.
 * Every subscription goes into one CompositeDisposable, which is cleared together with the glue
 * reference when the view is destroyed.
 */
package tv.vhx.tv.details

import android.app.AlertDialog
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
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.addToContainer
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.player.TvPlaybackControlGlue
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlayerAdapter
import tv.vhx.ui.item.ContextParent
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * Plays a video (or a live event's video) full screen with the leanback transport controls of
 * [TvPlaybackControlGlue]; previous/next move through the videos of the collection it was reached
 * from. A refusal for too many devices opens the concurrent-limit [OttDialog]. Back closes it.
 */
class TvVideoPlaybackFragment : PlaybackSupportFragment(), TvPlaybackControlGlue.Listener {

    private var glue: TvPlaybackControlGlue? = null
    private val disposables = CompositeDisposable()
    private var started = false
    private var video: OttVideo? = null
    private var playlist: List<OttVideo> = emptyList()
    /**
     * Position of the current video in the playlist, recomputed on each read. It is -1 while the
     * playlist is empty, not yet loaded, or lacks the video.
     */
    private val playlistIndex: Int get() = playlist.indexOfFirst { it.id == video?.id }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        val playerContainer = FrameLayout(inflater.context).apply { id = R.id.tv_playback_player_container }
        // Added at index 0 so the player is drawn beneath the leanback control overlay that the
        // superclass view already holds.
        root.addView(playerContainer, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val adapter = TvPlayerAdapter(playerContainer).apply {
            infoProvider = object : TvPlayerAdapter.InfoProvider {
                override fun hasPreviousMedia() = playlistIndex > 0
                // True only when a later video exists. With 3 videos and the current one at index
                // 2, 2 is outside 0 until 2, so this is false; an index of -1 is false too.
                override fun hasNextMedia() = playlistIndex in 0 until playlist.size - 1
            }
        }
        glue = TvPlaybackControlGlue(playerContainer, this, adapter).apply {
            // Binds the glue to this fragment's leanback controls row and key handling.
            host = PlaybackSupportFragmentGlueHost(this@TvVideoPlaybackFragment)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throwables that are not Exceptions are wrapped so onError always gets an Exception. A
        // failed lookup ends in onError, and started becomes true only on success, which gates the
        // position save in onPause.
        videoToPlay()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video ->
                started = true
                play(video)
                AnalyticsClient.sendScreenEvent(Screen.VIDEO_TV_DETAIL, video.id, AnalyticsItemType.Video)
            }, { onError(it as? Exception ?: Exception(it)) })
            .addToContainer(disposables)
        // Runs alongside the video lookup; until it completes, playlistIndex is -1 and
        // previous/next stay unavailable. A failed load is ignored and leaves the playlist empty.
        loadPlaylist()
        // The listener is tied to the view lifecycle, so answers from the concurrent-limit dialog
        // are handled only while the view exists.
        childFragmentManager.setFragmentResultListener(OttDialog.CONCURRENT_VIEW, viewLifecycleOwner) { _, result ->
            when (result.getString(OttDialog.ACTION_KEY)) {
                // Retries the video that was refused; nothing happens if none was set.
                OttDialog.ACTION_TRY_AGAIN -> video?.let(::play)
                OttDialog.ACTION_MANAGE_DEVICES -> OttDialog.newInstanceForManageDevicesDialog().show(childFragmentManager)
                OttDialog.MANAGE_DEVICES_SIGN_OUT -> (activity as? TvHomeActivity)?.signOut()
            }
        }
    }

    private fun play(video: OttVideo) {
        this.video = video
        // video is set before playback starts, so playlistIndex and onError already refer to the
        // new one.
        glue?.startPlayback(OttVideoInfo(video))?.addToContainer(disposables)
    }

    /** The videos of the collection the video was reached from (none without one). */
    private fun loadPlaylist() {
        // Only a Collection parent yields a playlist; any other parent, or none, returns early and
        // keeps the list empty.
        val collectionId = (requireArguments().getParcelable<ContextParent>(ARG_PARENT) as? ContextParent.Collection)?.id ?: return
        // Requests only the first page of PLAYLIST_SIZE items. filterIsInstance then drops entries
        // that are not videos, so indexes count videos only.
        BrandInteractor.siteApiClient.collection(collectionId).items(1, PLAYLIST_SIZE, true).lastOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page -> playlist = page.items.filterIsInstance<OttVideo>() }, { })
            .addToContainer(disposables)
    }

    override fun tickle() {
        // A seek by left/right while the controls are hidden keeps them hidden.
        if (glue?.suppressShowControls != true) super.tickle()
    }

    /** The video of the arguments: the video itself, or the live event's video. */
    private fun videoToPlay(): Single<OttVideo> {
        val args = requireArguments()
        val api = BrandInteractor.siteApiClient
        // getLong yields 0 when the key is absent, so arguments from newInstance take the plain
        // video path and those from newInstanceForLiveEvent take the live path.
        val liveEventId = args.getLong(ARG_LIVE_EVENT_ID)
        val videoId = if (liveEventId > 0L) {
            // A live event without a video fails the Single, which reaches onError.
            api.liveEvent(liveEventId).get().map { it.videoId ?: throw IllegalStateException("Live event without video") }
        } else {
            Single.just(args.getLong(ARG_VIDEO_ID))
        }
        // Either branch ends in a video id that is then fetched; lastOrError keeps the final
        // emission and fails if there is none.
        return videoId.flatMap { api.video(it).get().lastOrError() }
    }

    override fun onPause() {
        // Skipped until the first video has started, so a pause during the initial lookup saves
        // nothing.
        if (started) glue?.savePositionAndStopPlayback()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after the view is created.
        glue?.restorePositionAndStartPlayback()?.addToContainer(disposables)
    }

    override fun onDestroyView() {
        // clear disposes the subscriptions but keeps the container usable for a later view.
        // Nulling glue turns every later glue?. call into a no-op.
        disposables.clear()
        glue = null
        super.onDestroyView()
    }

    override fun onError(exception: Exception) {
        AnalyticsClient.logException(exception)
        // Only HTTP failures that map to a known reason are classified; anything else falls
        // through to the toast.
        val reason = (exception as? HttpException)?.let { VHXPlayerService.Reason.fromHttpExceptionOrNull(it) }
        if (reason is VHXPlayerService.Reason.ConcurrentLimitExceeded) {
            val limit = reason.errorResponse.details?.limit
            // The device-limit case keeps the screen open and lets the dialog offer retry, device
            // management or sign-out. The limit may be null, and the id falls back to 0 when no
            // video was set.
            return OttDialog.newInstanceForConcurrentDialog(limit, video?.id ?: 0L, false).show(childFragmentManager)
        }
        VHXApplication.showToast(R.string.tv_playback_error_text)
        // Closes this screen, which sits on the back stack over the previous one.
        activity?.onBackPressed()
    }

    override fun onNextMediaAction() {
        // With index -1 this resolves to the first video, while hasNextMedia reports false in that
        // case. At the last video getOrNull returns null and nothing plays.
        playlist.getOrNull(playlistIndex + 1)?.let(::play)
    }

    override fun onPreviousMediaAction() {
        // At index 0 or -1 the target is out of range and nothing plays.
        playlist.getOrNull(playlistIndex - 1)?.let(::play)
    }

    /** Picks a speed from a list; the choice is kept in the preferences. */
    override fun onPlaybackSpeedAction() {
        // The dialog rows follow the enum order. The checked row comes from PlaybackSpeed.indexOf
        // of the saved value, and a tapped row maps back through speeds[which].
        val speeds = PlaybackSpeed.values()
        val names = speeds.map { getString(it.nameRes) }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.video_player_dialog_playback_speed_title_text)
            .setSingleChoiceItems(names, PlaybackSpeed.indexOf(VHXApplication.preferences.playbackSpeed.value)) { dialog, which ->
                VHXApplication.preferences.playbackSpeed = speeds[which]
                // The speed is saved to the preferences first, then applied to the running player.
                glue?.setPlaybackSpeed(speeds[which].value)
                dialog.dismiss()
            }
            .show()
    }

    /** Picks a subtitle track (or none) from a list; the glue keeps the choice in the preferences. */
    override fun onSubtitlesAction() {
        val tracks = glue?.textTracks.orEmpty()
        // Row 0 is the off option, so every track row is shifted by one.
        val names = listOf(getString(R.string.video_player_dialog_select_subtitle_disable_option_text)) + tracks.map { it.label }
        // No matching language gives -1 + 1 = 0, which checks off; a match at tracks[1] checks row
        // 2.
        val selected = tracks.indexOfFirst { it.languageCode == VHXApplication.preferences.textTrackId } + 1
        // A tap passes which - 1 to the glue: row 0 passes -1, and row 2 passes track index 1.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.video_player_subtitles_text)
            .setSingleChoiceItems(names.toTypedArray(), selected) { dialog, which ->
                glue?.selectTextTrack(which - 1)
                dialog.dismiss()
            }
            .show()
    }

    override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
        val tag = TvMessageDialog::class.java.canonicalName
        // The dialog is looked up in the parent manager by the class's canonical name. A show
        // request while one is found adds nothing, and a hide request dismisses it even after
        // state is saved.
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
        private const val ARG_PARENT = "arg_context_parent"
        /**
         * Size of the single playlist page requested; previous/next never reach beyond it.
         */
        private const val PLAYLIST_SIZE = 50

        /** Plays [videoId]; previous/next go through the videos of [parent] when it is a collection. */
        fun newInstance(videoId: Long, parent: ContextParent? = null) = TvVideoPlaybackFragment().apply {
            // parent may be null; loadPlaylist then finds no collection and the playlist stays
            // empty.
            arguments = Bundle().apply { putLong(ARG_VIDEO_ID, videoId); putParcelable(ARG_PARENT, parent) }
        }

        fun newInstanceForLiveEvent(liveEventId: Long) = TvVideoPlaybackFragment().apply {
            // No parent is stored, so a live event never gets a playlist.
            arguments = Bundle().apply { putLong(ARG_LIVE_EVENT_ID, liveEventId) }
        }
    }
}
