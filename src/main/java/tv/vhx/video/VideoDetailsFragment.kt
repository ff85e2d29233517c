/*
 * Hosts the video detail screen: the player, its fullscreen and collapsed layouts, the settings
 * and comments tabs, and links to casting, picture-in-picture and Bluetooth media controls. The
 * view model owns the state and the PlaybackControlGlue. Its state flows come back through
 * videoDetailStateObserver and playerViewStateObserver, which redraw the pager, the mini-player
 * views and the player view. User input goes the other way: taps, glue actions, cast and player
 * callbacks either change the layout here or call the model. The lateinit glue and constraints are
 * assigned in onViewCreated, so most callbacks assume the view exists, and onDestroyView undoes
 * each listener registered there.
 */
package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.mediarouter.media.MediaRouter
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2

import com.valrebex.player.chromecast.SimpleCastManagerListener
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.extensions.onTapListener
import com.valrebex.player.ott.models.video.OttVideo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import tv.vhx.EspressoIdlingResource
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ErrorResponse
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentOptionsListener
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.dialog.showComingSoonMessage
import tv.vhx.dialog.showFileNotFoundError
import tv.vhx.dialog.showUnsupportedDrmError
import tv.vhx.extension.debugLog
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.onClick
import tv.vhx.extension.setPadding
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.player.ShouldPlayInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.ViewCutoutInsetListener
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerControlInterface
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.preferences.PlaybackPreferencesDialog
import tv.vhx.video.playback.preferences.SubtitlesDialog
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

class VideoDetailsFragment : ModalBaseFragment() {

    /**
     * The factory runs on first access of model and reads the arguments then, so requireArguments
     * throws if the fragment was created without them. newInstance and newInstanceForLiveEvent
     * always set them.
     */
    internal val model: VideoDetailsViewModel by viewModels {
        val contextParent = requireArguments().getParcelable<ContextParent>(CONTEXT_PARENT_EXTRA)
        val isTrailer = requireArguments().getBoolean(IS_TRAILER_EXTRA)
        VideoDetailsViewModel.Factory(contextParent, isTrailer)
    }

    private val preferences = VHXApplication.preferences

    /**
     * Read once at construction. When it is true (tablets), a cast session only leaves the
     * fullscreen layout and the orientation manager keeps running. On phones, casting locks
     * portrait and disables the manager.
     */
    private val allowRotationWhenCasting = Device.isTablet

    /**
     * Stays 0 until PiP is first left. While it is 0, the elapsed time in inPipModeOrJustLeft is
     * the full epoch time, far above 200, so the check is false.
     */
    private var leftPipTimeMillis = 0L

    /**
     * Taps toggle the controls. If the HUD is hidden or playback is not PLAYING, they are shown
     * and any pending fade is cancelled. Otherwise a fade with delay 0 is posted, so hiding still
     * goes through the handler's checks and does nothing while seeking, casting or showing the
     * continuous-play popup.
     */
    private val onSingleTap: () -> Unit = {
        val viewState = model.playerViewState.value
        if (!viewState.showHUD || viewState.playbackState != PlayerView.PlaybackState.PLAYING) {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
        } else {
            startPlaybackControlsFadeTimer(0)
        }
    }

    /**
     * A state with an error only runs handleError. Tabs, mini-player views and dialogs are left as
     * they were for that emission.
     */
    internal val videoDetailStateObserver: (State) -> Unit = observer@{ state ->
        if (state.error != null) {
            handleError(state.error)
            return@observer
        }

        // Rebuilt on every emission: the settings tab always, the comments tab only when
        // commentsTabState is non-null.
        setupVideoPager(
                commentsViewState = state.commentsTabState,
                itemContentViewState = VideoDetailTab.PlaybackSettingsTab.State(state.itemContentViewState)
        )

        // Mini-player views are only overwritten when the state carries them; a null keeps the
        // previous title and thumbnail.
        state.collapsedDetailsViewState?.let {
            playerBinding.videoThumbnailCollapsed.loadImage(it.thumbnail)
            playerBinding.collapsedSubtitle.text = it.subtitle
            playerBinding.collapsedTitle.text = it.title
        }

        // Shown on every emission that carries a message. The callback wraps the model, so the
        // model decides when the message goes away.
        state.dialogMessage?.let { dialogMessage ->
            showComingSoonMessage(dialogMessage, VideoDetailsFragmentPreOrderDialogDismissedCallback(model))
        }
    }

    /**
     * Maps each player failure reason to one user-facing reaction; there is no default branch, so
     * a new Reason subtype must be added here.
     */
    private fun handleError(error: VHXPlayerService.Reason) {
        when (error) {
            is VHXPlayerService.Reason.ConcurrentLimitExceeded -> {
                showConcurrentViewingDialog(error.errorResponse)
            }
            VHXPlayerService.Reason.FileNotFound -> {
                // The two callbacks re-download or stop the download of the current item. Both do
                // nothing when the model has no item loaded.
                showFileNotFoundError(
                        {
                            model.videoContext.value?.item?.let {
                                DLManager.reDownload(it.id)
                            }
                        },
                        {
                            model.videoContext.value?.item?.let {
                                DLManager.stop(it.id)
                            }
                        }
                )
            }
            VHXPlayerService.Reason.UnsupportedDrmLicense -> {
                showUnsupportedDrmError()
            }
            is VHXPlayerService.Reason.Unauthorized -> model.onWatchAccessDenied()
            VHXPlayerService.Reason.Unknown -> VHXApplication.showToast(error.message.toString())
            // Only a Product parent with a loaded video context turns this into a purchase gate
            // and navigates to its target. A Product parent without a context does nothing. Every
            // other parent, including null, gets a toast and a back press.
            VHXPlayerService.Reason.VideoNotFound -> {
                when (contextParent) {
                    is ContextParent.Product -> model.videoContext.value?.let {
                        GateAction.Factory(BrandInteractor.siteApiClient)
                                .from(AccessResult.AccessDenied.RequiresPurchase(it))
                                .map(GateActionTargetMapper)
                                .subscribeBy { target: NavigationTarget ->
                                    videoDetailsUiActions.navigateTo(target)
                                }
                    }
                    else -> {
                        VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
                        activity?.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Registered with HomeActivity in onCreate and removed in onDestroyView; a retry starts
     * playback again through the model.
     */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    /**
     * Nullable backing fields, set in onCreateView and cleared in onDestroyView.
     */
    private var _detailsBinding: FragmentVideoDetailBinding? = null
    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null

    /**
     * checkNotNull makes any access outside the view's lifetime throw IllegalStateException
     * instead of touching a stale view.
     */
    internal val detailsBinding: FragmentVideoDetailBinding get() = checkNotNull(_detailsBinding)
    private val playerBinding: VideoDetailsPlayerContainerBinding get() = checkNotNull(_playerBinding)

    internal var itemActionDialog: ItemActionsDialog? = null

    /**
     * Both lateinit values are assigned in onViewCreated, constraints directly and the glue in
     * setupTransportControls. Code reached before then, such as a fade message or the
     * launchWhenStarted block, assumes they are set.
     */
    lateinit var constraints: VideoDetailConstraints
    lateinit var playbackControlGlue: PlaybackControlGlue
    internal var wasPlayingBeforeCollapsing = false
    /**
     * Main-thread handler for the delayed control fade. START_FADE_OUT is the only message it acts
     * on. Posting is done only through startPlaybackControlsFadeTimer, which first drops any
     * earlier one, so at most one fade is pending.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == START_FADE_OUT) {
                // Auto-hide is skipped while scrubbing, while casting, or while the
                // continuous-playback popup is shown, so the controls stay up in those cases even
                // after the delay.
                val shouldAutoHideController = !playbackControlGlue.isSeeking &&
                        !playbackControlGlue.playerAdapter.isCasting &&
                        model.playerViewState.value.continuousPopupInfo == null

                if (shouldAutoHideController) {
                    playbackControlGlue.hideControls()
                }
            }
        }
    }

    /**
     * Drives the fade timer from the playback state. While playing and not seeking, a visible HUD
     * with no pending fade schedules one 3000 ms out; seeking cancels it. Other states are handled
     * below.
     */
    internal val playerViewStateObserver: (PlayerView.State) -> Unit = {
        when (it.playbackState) {
            PlayerView.PlaybackState.PLAYING -> if (playbackControlGlue.isSeeking) {
                stopPlaybackControlsFadeTimer()
            } else if (it.showHUD && !handler.hasMessages(START_FADE_OUT)) {
                startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
            }
            else -> {
                // While not playing, show the controls unless in PiP, already shown or an error is displayed.
                val showController = playbackControlGlue.isInPictureInPictureMode ||
                        it.showHUD ||
                        it.error != null
                if (!showController) {
                    playbackControlGlue.showControls()
                    stopPlaybackControlsFadeTimer()
                }
            }
        }

        if (!inPipModeOrJustLeft) {
            // The animated transition is skipped in PiP and for 200 ms after leaving it, so the
            // layout jump at that moment is not animated.
            TransitionManager.beginDelayedTransition(playerBinding.playerView)
        }

        playerBinding.videoCloseButton.isVisible =
                it.showHUD || it.error != null || it.liveEventMessage != null

        playerBinding.playerView.setState(it)
    }

    /**
     * Gives comment option sheets access to this fragment, the model's comments controller, and a
     * refresh of the current comments page source. The refresh is a no-op once the view is gone,
     * because commentsPagingAdapter is then null.
     */
    private val commentOptionsListener: CommentOptionsListener = object : CommentOptionsListener {
        override val fragment: Fragment = this@VideoDetailsFragment
        override val commentsController: CommentsController
            get() = model.commentsController

        override fun updateBlockedUsers() {
            model.updateBlockedUsers()
        }

        override fun refreshComments() {
            commentsPagingAdapter?.refresh()
        }
    }

    private val videoPlayerListener = object : SimpleVimeoVideoPlayerListener {

        // When playback ends in fullscreen (and not PiP), a back press leaves fullscreen. The
        // exception is continuous playback with a non-empty playlist, where the next video follows
        // in place.
        override fun onVideoPlayerFinished() {
            dismissSubtitlesDialog()
            val shouldStayInFullscreen = VHXApplication.preferences.continuousPlayback && !model.playlist.value.isNullOrEmpty()
            if (isInFullscreen && !isInPictureInPictureMode && !shouldStayInFullscreen) {
                activity?.onBackPressed()
            }
        }

        override fun onVideoLoaded() {
            // Only acts when loading finishes while the fragment is not resumed and not in PiP,
            // for example in the background. ShouldPlayInteractor then decides from
            // playbackRequested and the background audio preference, and playback is paused when
            // it says no.
            if (!isInPictureInPictureMode && !isResumed) {
                if (!playbackControlGlue.playerAdapter.isCasting) {
                    val shouldResume = ShouldPlayInteractor(
                            isCasting = playbackControlGlue.playerAdapter.isCasting,
                            isInPipMode = playbackControlGlue.isInPictureInPictureMode,
                            isResumed = isResumed,
                            playbackRequested = model.playbackRequested,
                            backgroundAudioPreferenceEnabled = VHXApplication.preferences.backgroundAudio
                    ).shouldPlay()

                    if (!shouldResume) {
                        playbackControlGlue.pause()
                    }
                }
            }
        }
    }

    private val castManagerListener = object : SimpleCastManagerListener {
        // Trailers on phones never restart the orientation manager here; trailers on tablets and
        // all non-trailers do.
        fun resumeOrientationManager() {
            if (!isTrailer || Device.isTablet) {
                context?.let { orientationManager.onResume(it) }
            }
        }

        // Tablets just leave the fullscreen layout. Phones stop automatic rotation and force
        // portrait for the whole session, until one of the callbacks below resumes the manager.
        override fun onSessionStarting() {
            if (allowRotationWhenCasting) {
                exitFullscreenLayout()
            } else {
                orientationManager.disable()
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }

        // A failed cast start returns to local behaviour: the normal fade timer and automatic
        // rotation again.
        override fun onSessionStartFailed() {
            startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
            resumeOrientationManager()
        }

        // Controls stay visible during a session, since the fade is stopped here and the handler
        // also refuses to hide while casting.
        override fun onSessionStarted() {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
            super.onSessionStarted()
        }

        override fun onVideoLoadingSuccess() {
            resumeOrientationManager()
        }

        override fun onSessionEnded() {
            resumeOrientationManager()
        }

        override fun onVideoPlaybackFinished() {
            dismissSubtitlesDialog()
        }
    }

    /**
     * Registered only while in PiP. Each "media_control" broadcast toggles play/pause through the
     * same listener as the on-screen button.
     */
    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "media_control") {
                playbackControlGlue.controlsListener.onPlayPausePressed()
            }
        }
    }

    /**
     * Uses the application context, so the manager does not hold this fragment's activity. It
     * rotates the screen through setOrientation, which does nothing once the fragment is detached.
     */
    internal val orientationManager = OrientationManager(
            VHXApplication.context,
            ::setOrientation
    )

    private val onTryAgainListener: OnTryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() {
            model.startPlayback()
        }
    }

    /**
     * Maps media-session commands from Bluetooth devices onto the glue and the model.
     */
    private val bluetoothMediaSessionHandler = PlayerMediaSessionHandler(object : PlayerControlInterface {
        override fun pause() {
            playbackControlGlue.pause()
            super.pause()
        }

        // ENDED starts playback from the model; READY restarts at the adapter's current position;
        // any other state resumes through the glue.
        override fun play() {
            when (model.playerViewState.value.playbackState) {
                PlayerView.PlaybackState.ENDED -> model.startPlayback()
                PlayerView.PlaybackState.READY -> model.restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
                else -> playbackControlGlue.play()
            }
        }

        // Skip commands run only when the current player state marks the action as enabled; a
        // missing entry counts as disabled.
        override fun skipNext() {
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipNext] == true) playbackControlGlue.skipNext()
        }

        override fun skipPrevious() {
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipPrevious] == true) playbackControlGlue.skipPrevious()
        }
    })

    /**
     * Created with the fragment and handed to the model in onViewCreated; the model loses it again
     * in onDestroyView.
     */
    internal val videoDetailsUiActions: VideoDetailsFragmentUiActions = VideoDetailsFragmentUiActions(this)

    private val isInFullscreen: Boolean
        get() = model.playerViewState.value.isFullscreen

    /**
     * Null until the model has a video context, so branches on it, for example in handleError,
     * fall to their else case before loading.
     */
    internal val contextParent: ContextParent?
        get() = model.videoContext.value?.parent

    private val isTrailer: Boolean
        get() = arguments?.getBoolean(IS_TRAILER_EXTRA) == true

    /**
     * Example: PiP left at t = 10000 ms and checked at t = 10150 ms gives 150 ≤ 200, so true; at t
     * = 10300 ms it is false.
     */
    private val inPipModeOrJustLeft: Boolean
        get() = isInPictureInPictureMode || System.currentTimeMillis() - leftPipTimeMillis <= 200L

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity as HomeActivity).apply {
            // The cast throws if the host is not a HomeActivity, so this fragment may only be
            // added there.
            setOnTryAgainListener(onTryAgainListener)
            registerBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        }

        // Loading is deferred to STARTED inside loadVideoFromBundle, so it runs after
        // onViewCreated has set the glue and constraints.
        loadVideoFromBundle(requireArguments())

        // Fullscreen start only applies when the model is not already fullscreen. The layout
        // switch is posted, because views do not exist yet in onCreate, and landscape is locked
        // with automatic rotation off.
        if (arguments?.getBoolean(START_FULLSCREEN_EXTRA, false) == true && !isInFullscreen) {
            enterFullscreenLayout()
            orientationManager.disable()
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The player binding wraps a child of the details root, so both bindings share one view
        // tree and become invalid together.
        _detailsBinding = FragmentVideoDetailBinding.inflate(inflater, container, false)
        _playerBinding = VideoDetailsPlayerContainerBinding.bind(
            detailsBinding.root.findViewById(R.id.video_player_container)
        )

        // The returned view is the modal wrapper from the base class, not detailsBinding.root
        // itself.
        return createModalContainer(inflater, detailsBinding.root, container)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EspressoIdlingResource.increment()
        model.setUiActions(videoDetailsUiActions)

        // setupTransportControls must run before anything that reads playbackControlGlue, such as
        // addMediaRouteCallback below and the state observers started by the collector.
        setupTransportControls()
        setupCollapsedDetailsViews()

        // Layout constraints depend on the modal width of the base class, so they are built per
        // view, not per fragment.
        constraints = VideoDetailConstraints(view.context, modalWidth)
        detailsBinding.viewPager.adapter = VideoPagerAdapter(adapterActionHandler())
        detailsBinding.tabLayout.syncWith(detailsBinding.viewPager)

        // Clicks within one second of the last one are ignored, so a double tap does not close
        // twice.
        playerBinding.videoCloseButton.onClick(TimeUnit.SECONDS.toMillis(1)) {
            videoDetailsUiActions.close()
        }

        val viewLifecycleOwner = viewLifecycleOwner
        viewLifecycleOwner.lifecycleScope.launch {
            // The collectors are cancelled when the view drops below STARTED and launched again on
            // return, so the current state is pushed again after a restart.
            // Player state, debounced screen state (with its screen event) and the comments pages.
            VideoDetailsFragmentViewLifecycleCollector(viewLifecycleOwner, this@VideoDetailsFragment).collect()
        }

        VHXApplication.castManager?.addCastManagerListener(castManagerListener)
        VHXApplication.player.addVideoPlayerListener(videoPlayerListener)
        ViewCompat.setOnApplyWindowInsetsListener(
                playerBinding.videoCloseButton,
                ViewCutoutInsetListener(playerBinding.videoCloseButton)
        )

        playbackControlGlue.addMediaRouteCallback()
        // Observed with the view's lifecycle. A change in unlocked products recomputes the
        // call-to-action buttons and whether comments may be posted.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            model.updateCallToActions()
            model.updateCommentsPermission()
        }

        // The callback captures this view, so it is registered once per view.
        detailsBinding.viewPager.registerOnPageChangeCallback(pageChangeCallback(view))
    }

    @Suppress("DEPRECATION")
    fun loadVideoFromBundle(args: Bundle) {
        // Runs once the fragment reaches STARTED. The bundle is stored as the arguments first,
        // because the reads below and isTrailer go through them. It is also callable on a shown
        // fragment to switch videos.
        lifecycleScope.launchWhenStarted {
            arguments = args

            val liveEventId = requireArguments().getLong(LIVE_EVENT_ID_EXTRA)
            val videoId = requireArguments().getLong(VIDEO_ID_EXTRA)
            val playingVideoId = model.videoContext.value?.item?.id
            // A non-zero live event id that differs from the playing id loads the live event.
            // Otherwise a different video id loads the video, and the same id restarts the current
            // item at its position instead of reloading it.
            if (liveEventId != 0L && liveEventId != playingVideoId) {
                model.loadLiveEvent(liveEventId)
            } else if (videoId != playingVideoId) {
                model.loadVideo(videoId)
            } else {
                model.restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
            }

            // Reopening from the mini player expands it, passing whether the loaded item already
            // matches the requested video id.
            if (constraints.isCollapsed) {
                videoDetailsUiActions.expand(model.videoContext.value?.item?.id == videoId)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In PiP, the fullscreen layout is applied synchronously. Portrait always leaves
        // fullscreen. Landscape enters fullscreen only on phones and not in or right after PiP.
        // Tablets in landscape keep their layout, which only the fullscreen button changes.
        when {
            isInPictureInPictureMode -> {
                if (!isInFullscreen) {
                    enterFullscreenLayout(async = false)
                }
            }
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                exitFullscreenLayout()
            }
            Device.isPhone -> {
                if (!inPipModeOrJustLeft) {
                    enterFullscreenLayout()
                }
            }
        }
    }

    override fun onDimBackgroundPressed() {
        videoDetailsUiActions.close()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        @Suppress("DEPRECATION")
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // The glue is told first, so its controls follow PiP before the receiver and dialog
        // changes below.
        playbackControlGlue.notifyPictureInPictureModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            // Any open playback settings dialog is dismissed, since it cannot be used in the PiP
            // window.
            activity?.registerReceiver(pipActionsReceiver, IntentFilter("media_control"))
            dismissPlaybackSettingsDialog()
        } else {
            // Remember when PIP mode was left, so configuration changes right after it are not taken as rotations.
            leftPipTimeMillis = System.currentTimeMillis()
            // Leaving PiP may happen without a registered receiver. Android then throws
            // IllegalArgumentException, which is ignored; any other failure is logged.
            try {
                activity?.unregisterReceiver(pipActionsReceiver)
            } catch (e: IllegalArgumentException) {
                // OK, keep going.
            } catch (e: Exception) {
                AnalyticsClient.logException(e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        homeActivity?.apply {
            // The cast playlist is cleared while this screen is in front and set to the model's
            // playlist again in onPause if a cast session is connected.
            setCastPlaylist(emptyList())
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Returning from PiP while in fullscreen hides the bars again, because they are not
            // restored by the layout code on that path.
            if (isInFullscreen && inPipModeOrJustLeft) {
                setSystemBarsVisible(visible = false)
            }
        }

        // Automatic rotation runs on tablets, or on phones when not casting, and never for
        // trailers. Phones that are casting keep it disabled.
        if (allowRotationWhenCasting || !playbackControlGlue.playerAdapter.isCasting) {
            // Only start orientation manager on tablets or if we are not casting.
            if (!isTrailer) {
                context?.let { orientationManager.onResume(it) }
            }
        } else {
            orientationManager.disable()
        }
    }

    override fun onStart() {
        // onStart requests discovery, while onViewCreated and onStop use the default argument.
        playbackControlGlue.addMediaRouteCallback(MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the keep-screen-on flag added in onResume.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (VHXApplication.castManager?.isConnected == true) {
            homeActivity?.setCastPlaylist(model.playlist.value ?: emptyList())
        }

        // Open dialogs are dismissed and the play state is saved before the orientation manager
        // stops listening.
        itemActionDialog?.dismiss()
        dismissPlaybackSettingsDialog()
        model.savePlayState()
        context?.let { orientationManager.onPause(it) }
    }

    override fun onStop() {
        playbackControlGlue.addMediaRouteCallback()
        // Records whether the shared player is playing when the fragment stops. onVideoLoaded
        // later passes this value to ShouldPlayInteractor to decide on resuming.
        model.playbackRequested = VHXApplication.player.isPlaying
        super.onStop()
    }

    override fun onBackPressed(): Boolean {
        // Returns true when the press was consumed here and false to let the host handle it. Each
        // branch is checked in order: fullscreen, collapsed mini player, open comment detail, then
        // skipping back in the playlist.
        when {
            // Leaving fullscreen restores the orientation and the bars. Trailers return false, so
            // the host also handles the press.
            isInFullscreen -> {
                orientationManager.undoOrientationChanges()
                setSystemBarsVisible(true)
                if (isTrailer) return false
            }

            constraints.isCollapsed -> {
                videoDetailsUiActions.expand()
            }

            closeCommentDetailFragmentIfOpen() -> {
                model.refreshComments()
            }

            // Only when there is no earlier playlist item to go back to is the screen dismissed:
            // the metadata search list refreshes if empty, listeners get DISMISSED, and false
            // hands the press to the host.
            !model.skipPrevious(shouldPlayVideo = preferences.autoplay || playbackControlGlue.playerAdapter.isPlaying)-> {
                val metadataSearchFragment = parentFragmentManager.findFragmentByTag(METADATA_SEARCH_FRAGMENT_TAG)
                if (metadataSearchFragment is MetadataSearchFragment) {
                    metadataSearchFragment.refreshIfEmpty()
                }

                notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
                return false
            }
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending fade messages are dropped first, so none reaches the glue after its views are
        // released.
        handler.removeCallbacksAndMessages(null)
        VHXApplication.castManager?.removeCastManagerListener(castManagerListener)
        VHXApplication.player.removeVideoPlayerListener(videoPlayerListener)
        // Removes the glue listeners added in setupTransportControls. Each add in onViewCreated
        // has a remove here, so a recreated view does not register them twice.
        VHXApplication.player.removeVideoPlayerListener(playbackControlGlue.playerEventListener)
        VHXApplication.player.removeVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        playbackControlGlue.release()
        playbackControlGlue.setupPlayerView(null)
        homeActivity?.removeOnTryAgainListener()
        homeActivity?.unregisterBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        playbackControlGlue.removeMediaRouteCallback()

        // After this, detailsBinding and playerBinding throw IllegalStateException, while
        // commentsPagingAdapter reads the nullable field and returns null.
        _detailsBinding = null
        _playerBinding = null
        // The model drops its reference to the UI actions, which hold this fragment.
        model.setUiActions(null)
    }
    // endregion

    // region Handlers
    private fun onFullscreenButtonClicked() {
        // Tablets switch both orientation and layout here. Phones only request an orientation, and
        // onConfigurationChanged then enters fullscreen for landscape and leaves it for portrait.
        if (Device.isTablet) {
            if (isInFullscreen) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                exitFullscreenLayout()
            } else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
                enterFullscreenLayout()
            }
        } else {
            if (isInFullscreen) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            } else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            }
        }
    }

    private fun toggleScaleAndControlsVisibility() {
        // In fullscreen a tap changes the video scale type; otherwise it acts like a single tap on
        // the controls.
        if (isInFullscreen) {
            VHXApplication.player.toggleScaleType()
        } else {
            onSingleTap()
        }
    }

    private fun startPlaybackControlsFadeTimer(fadeOutTimeout: Int) {
        // Removing first restarts the countdown. Example: a timer at 1000 ms left, restarted with
        // 3000, now fires 3000 ms from this call.
        handler.removeMessages(START_FADE_OUT)
        handler.sendEmptyMessageDelayed(START_FADE_OUT, fadeOutTimeout.toLong())
    }

    private fun stopPlaybackControlsFadeTimer() {
        handler.removeMessages(START_FADE_OUT)
    }

    /**
     * Handles actions coming from the comments list.
     */
    internal fun onAdapterAction(action: CommentsPagingAdapter.Action) {
        when (action) {
            is CommentsPagingAdapter.Action.LongPressedComment -> {
                val comment = action.comment
                // Deleted comments have no options. The keyboard is hidden before the bottom sheet
                // opens.
                if (!comment.wasDeleted) {
                    view?.let { ViewCompat.getWindowInsetsController(it)?.hide(WindowInsetsCompat.Type.ime()) }
                    val bottomSheetDialog = CommentOptionsBottomSheetDialog(
                            comment,
                            (context as? HomeActivity)?.supportFragmentManager
                    ).apply {
                        setItemSelectedListener(commentOptionsListener.optionsListener)
                    }
                    bottomSheetDialog.show()
                }
            }
            is CommentsPagingAdapter.Action.SelectedComment -> {
                // allowStateLoss lets the commit proceed after state has been saved. The detail
                // fragment is added over the video info container under one tag, so
                // closeCommentDetailFragmentIfOpen can pop it and all above it.
                childFragmentManager.commit(allowStateLoss = true) {
                    setReorderingAllowed(true)
                    setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)

                    val commentDetailsFragment = CommentDetailFragment.newInstance(
                            comment = action.comment,
                            contextParent = contextParent,
                            actionCallback = { commentDetailAction ->
                                when (commentDetailAction) {
                                    is CommentDetailFragment.Action.RequestPermission -> model.onCommentAccessDenied()
                                }
                            }
                    )
                    add(R.id.video_info_container, commentDetailsFragment, COMMENT_DETAIL_FRAGMENT_TAG)
                    addToBackStack(COMMENT_DETAIL_FRAGMENT_TAG)
                }
            }
            CommentsPagingAdapter.Action.Retry -> commentsPagingAdapter?.retry()
        }
    }

    private fun closeCommentDetailFragmentIfOpen(): Boolean {
        // Returns true only if a comment detail entry was popped. After onSaveInstanceState,
        // popBackStackImmediate throws IllegalStateException, which is logged and reported as
        // false.
        return try {
            childFragmentManager.popBackStackImmediate(
                    COMMENT_DETAIL_FRAGMENT_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        } catch (exception: IllegalStateException) {
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState()")
            exception.printStackTrace()
            false
        }
    }

    private fun closeCommentFragmentAndHideSoftKeyboard() {
        if (closeCommentDetailFragmentIfOpen()) {
            // The pages stay (setupVideoPager fills them with the next video's tabs); they are rebound.
            detailsBinding.viewPager.adapter?.notifyDataSetChanged()
        } else {
            // With no detail open, the first tab is selected and the keyboard is closed for
            // whichever view has focus.
            detailsBinding.viewPager.currentItem = 0
            activity?.apply {
                currentFocus?.let {
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it.windowToken, 0)
                }
            }
        }
    }
    // endregion

    // region UI Helpers
    private fun dismissSubtitlesDialog() {
        (childFragmentManager.findFragmentByTag(SUBTITLES_DIALOG_TAG) as? SubtitlesDialog)?.dismiss()
    }

    private fun dismissPlaybackSettingsDialog() {
        (childFragmentManager.findFragmentByTag(PLAYBACK_SETTINGS_DIALOG_TAG) as? PlaybackPreferencesDialog)?.dismiss()
    }

    private fun enterFullscreenLayout(async: Boolean = true) {
        // The default asynchronous path posts the work to the main thread and returns. The
        // companion's enterFullscreenLayoutNow calls this again with async = false to do the
        // layout.
        if (async) {
            AndroidSchedulers.mainThread().scheduleDirect(VideoDetailsFragmentEnterFullscreenRunnable(this))
            return
        }

        // 8 dp in pixels. Example: at density 2.0 this is 16, so the controls get 16 px start and
        // end and 32 px top and bottom.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8f, resources.displayMetrics
        ).toInt()
        // A nullable first value selects the padding extension instead of View.setPadding.
        val startPadding: Int? = padding
        playerBinding.playerView.controlsContainer.setPadding(
            startPadding,
            2 * padding,
            padding,
            2 * padding
        )
        // Hides the bars, applies the fullscreen constraints, drops the modal frame and notifies
        // the glue, in that order.
        setSystemBarsVisible(visible = false)
        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.FULL_SCREEN)
        setUseModalLayout(false)
        playbackControlGlue.notifyFullscreenStateChanged(isFullscreen = true)
    }

    private fun exitFullscreenLayout(async: Boolean = true) {
        if (async) {
            AndroidSchedulers.mainThread().scheduleDirect(VideoDetailsFragmentExitFullscreenRunnable(this))
            return
        }
        // Reverses enterFullscreenLayout; the modal frame comes back only on tablets.
        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)
        setSystemBarsVisible(visible = true)
        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.EXPANDED)
        setUseModalLayout(Device.isTablet)
        playbackControlGlue.notifyFullscreenStateChanged(isFullscreen = false)
    }

    internal fun setOrientation(orientation: Int) {
        // Silently ignored while detached.
        val activity = activity ?: return
        activity.requestedOrientation = orientation
    }

    private fun setupTransportControls() {
        // The glue comes from the view model, so it outlives this view. Its player listeners are
        // added here and removed in onDestroyView.
        playbackControlGlue = model.playbackControlGlue
        VHXApplication.player.addVideoPlayerListener(playbackControlGlue.playerEventListener)
        VHXApplication.player.addVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)

        // The glue is bound to this view's video container; onDestroyView unbinds it with null.
        playbackControlGlue.setupPlayerView(playerBinding.playerView.videoContainer)
        playbackControlGlue.setUpMediaRouteButton(playerBinding.playerView.castMediaButton)
        // Routes glue actions: skipping either way first closes any comment detail or resets the
        // tabs, then asks the model to move in the playlist.
        playbackControlGlue.setActionCallback { action ->
            when (action) {
                is PlaybackControlGlue.Action.Subtitle -> showSubtitleDialog()
                PlaybackControlGlue.Action.FullScreen -> onFullscreenButtonClicked()
                PlaybackControlGlue.Action.AdTapped -> onSingleTap()
                PlaybackControlGlue.Action.SkipNext -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipNext()
                }
                PlaybackControlGlue.Action.SkipPrevious -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipPrevious(shouldPlayVideo = true)
                }
                PlaybackControlGlue.Action.StartPlayback -> model.startPlayback()
                is PlaybackControlGlue.Action.RestartPlayback -> model.restartPlayback(action.initialTimeCode)
                PlaybackControlGlue.Action.PlaybackSettings -> showPlaybackSettingsDialog()
            }
        }

        playerBinding.playerView.setPlayerControlsListener(playbackControlGlue.controlsListener)

        // Both the controls overlay and the player root use onSingleTap for single taps and toggle
        // scale or controls for the second handler.
        playerBinding.playerView.controlsContainer.onTapListener(onSingleTap) {
            toggleScaleAndControlsVisibility()
        }
        playerBinding.root.onTapListener(onSingleTap) {
            toggleScaleAndControlsVisibility()
        }
    }

    private fun setupCollapsedDetailsViews() {
        // Setup collapsed buttons
        playerBinding.collapsedCloseButton.setOnClickListener(VideoDetailsFragmentCollapsedCloseClickListener(this))
        // Both the thumbnail and the info area expand the mini player, through the companion
        // functions.
        playerBinding.videoThumbnailCollapsed.setOnClickListener(VideoDetailsFragmentCollapsedThumbnailClickListener(this))
        playerBinding.collapsedInfoContainer.setOnClickListener(VideoDetailsFragmentCollapsedInfoClickListener(this))
    }

    private fun showConcurrentViewingDialog(errorResponse: ErrorResponse) {
        // Orientation is restored and, except for trailers, the shared player is removed before
        // the result is published.
        orientationManager.undoOrientationChanges()

        if (!isTrailer) {
            VHXApplication.player.removeVideoPlayer()
        }

        val videoId = model.videoContext.value?.item?.id
        // Published as a fragment result under CONCURRENT_VIEW_RESULT_KEY. The video id may be
        // null when nothing is loaded, and source_tag is this fragment's tag.
        val data = bundleOf(
            Pair("concurrent_action_key", CONCURRENT_VIEW_DEVICE_COUNT_KEY),
            Pair("video_id", videoId),
            Pair("is_trailer", isTrailer),
            Pair("source_tag", tag)
        ).apply {
            // device_count is only added when the error response carries a limit.
            val count = errorResponse.details?.limit
            if (count != null) {
                putInt("device_count", count)
            }
        }

        setFragmentResult(CONCURRENT_VIEW_RESULT_KEY, data)
    }

    private fun setupVideoPager(
            itemContentViewState: VideoDetailTab.PlaybackSettingsTab.State,
            commentsViewState: VideoDetailTab.CommentsTab.State? = null
    ) {
        // The settings tab is always first, and the comments tab is only present when its state is
        // non-null, so the list has one or two entries.
        val tabs = mutableListOf<VideoDetailTab>()
        tabs.add(VideoDetailTab.PlaybackSettingsTab(itemContentViewState))

        commentsViewState?.let {
            tabs.add(VideoDetailTab.CommentsTab(it))
        }

        // The selected index is read before the list is submitted, so the tab layout keeps the
        // user's tab across updates. Nothing happens until the pager adapter set in onViewCreated
        // exists.
        val selectedIndex = detailsBinding.viewPager.currentItem
        (detailsBinding.viewPager.adapter as? VideoPagerAdapter)?.let { adapter ->
            adapter.submitList(tabs)
            detailsBinding.tabLayout.configureTabs(tabs, selectedIndex)
        }
    }

    private fun showPlaybackSettingsDialog() {
        PlaybackPreferencesDialog().show(
                childFragmentManager,
                PLAYBACK_SETTINGS_DIALOG_TAG
        )
        // Once the dialog is shown, the bars are hidden again after 200 ms when in fullscreen.
        hideFullScreenSystemBarWithDelay(FULLSCREEN_WORKAROUND_DELAY_TIME_IN_MS)
    }

    private fun showSubtitleDialog() {
        SubtitlesDialog().show(childFragmentManager, SUBTITLES_DIALOG_TAG)
        hideFullScreenSystemBarWithDelay(FULLSCREEN_WORKAROUND_DELAY_TIME_IN_MS)
    }

    private fun setSystemBarsVisible(visible: Boolean) {
        val activity = activity
        // Without an insets controller there is nothing to change.
        val controller = ViewCompat.getWindowInsetsController(detailsBinding.root) ?: return
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (visible) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // Android R and later hide the bars through the controller. Older releases set the
            // immersive-sticky system UI flags and FLAG_FULLSCREEN on the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                @Suppress("DEPRECATION")
                activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                @Suppress("DEPRECATION")
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }
    }

    /**
     * Hides the system bars again after [timeInMillis] when in fullscreen.
     */
    private fun hideFullScreenSystemBarWithDelay(timeInMillis: Long) {
        // Fullscreen is checked when the call is made, not when the runnable runs.
        if (isInFullscreen) {
            Handler(Looper.getMainLooper()).postDelayed(VideoDetailsFragmentHideSystemBarsRunnable(this), timeInMillis)
        }
    }

    /**
     * Reads the nullable binding field, so it returns null before the adapter is set or after the
     * view is destroyed, instead of throwing.
     */
    internal val commentsPagingAdapter: CommentsPagingAdapter?
        get() = (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.commentsPagingAdapter

    /**
     * Returns null when productIds is null or none of its ids is unlocked.
     */
    private fun OttVideo.firstUnlockedProduct(): Long? {
        return productIds?.firstOrNull {
            AccessController.isProductUnlocked(it)
        }
    }
    // endregion

    data class State(
        val itemContentViewState: ItemContentView.State = ItemContentView.State(),
        val commentsTabState: VideoDetailTab.CommentsTab.State? = null,
        val collapsedDetailsViewState: VideoDetailsViewModel.CollapsedDetailsViewState? = null,
        val isLoadingVideo: Boolean = true,
        val dialogMessage: String? = null,
        val error: VHXPlayerService.Reason? = null
    )

    internal fun sendScreenEvent() {
        /**
         * No event is sent until the model has an item.
         */
        model.videoContext.value?.item?.let {
            val item = it.extractRealItem()
            // Falls back in order: the current context parent, then the first unlocked product,
            // then the first product id. With none, the event is sent with a null parent.
            val contextParent = contextParent
                    ?: it.firstUnlockedProduct()?.let { productId ->
                        ContextParent.Product(productId)
                    } ?: it.productIds?.firstOrNull()?.let { productId ->
                        ContextParent.Product(productId)
                    }
            // Live events are reported with the live event screen, and anything else with the
            // mobile video screen.
            AnalyticsClient.sendScreenEvent(
                    if (item is LiveEvent) Screen.LIVE_EVENT else Screen.VIDEO_MOBILE,
                    item.id,
                    AnalyticsItemType.Video,
                    contextParent
            )
        }
    }

    internal fun notifyUiStateChangeToChildFragments(uiState: VideoDetailUiStateListener.UiState) {
        (activity?.supportFragmentManager?.fragments.orEmpty() + childFragmentManager.fragments).forEach {
            if (it is VideoDetailUiStateListener) {
                it.onVideoDetailUiStateChanged(uiState)
            }
        }
    }

    private fun Fragment.adapterActionHandler(): (CommentsPagingAdapter.Action) -> Unit =
            {
                onAdapterAction(it)
            }

    /**
     * Returning to the first tab hides the keyboard, which may be open from the comments tab.
     */
    private fun Fragment.pageChangeCallback(view: View): ViewPager2.OnPageChangeCallback =
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.ime())
                    }
                }
            }

    /**
     * Implemented by fragments that react when the detail screen is collapsed, expanded or
     * dismissed.
     */
    interface VideoDetailUiStateListener {
        enum class UiState {
            COLLAPSED,
            DISMISSED,
            EXPANDED
        }

        fun onVideoDetailUiStateChanged(currentState: UiState)
    }

    companion object {
        const val VIDEO_ID_EXTRA = "videoId"
        const val TAG = "tv.vhx.video.VideoDetailsFragment"

        private const val CONTEXT_PARENT_EXTRA = "contextParent"
        private const val IS_TRAILER_EXTRA = "isTrailer"
        private const val START_FULLSCREEN_EXTRA = "startFullscreen"
        private const val LIVE_EVENT_ID_EXTRA = "liveEventIdExtra"
        /**
         * The message code handled by the fade handler.
         */
        private const val START_FADE_OUT = 1
        /**
         * Delay in ms before controls fade while playing; also used when a cast session fails to
         * start.
         */
        private const val AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS = 3000
        private const val FULLSCREEN_WORKAROUND_DELAY_TIME_IN_MS = 200L
        private const val PLAYBACK_SETTINGS_DIALOG_TAG = "tv.vhx.video.playback.preferences.PlaybackSettingsDialog"
        private const val SUBTITLES_DIALOG_TAG = "tv.vhx.video.playback.preferences.SubtitlesDialog"
        private const val COMMENT_DETAIL_FRAGMENT_TAG = "tv.vhx.comment.CommentDetailFragment"
        private const val METADATA_SEARCH_FRAGMENT_TAG = "tv.vhx.video.metadata.MetadataSearchFragment"
        private const val CONCURRENT_VIEW_DEVICE_COUNT_KEY = "device_count"
        private const val CONCURRENT_VIEW_RESULT_KEY = "concurrent_view"

        /** The mini player's close button. */
        internal fun onCollapsedCloseClicked(fragment: VideoDetailsFragment, @Suppress("UNUSED_PARAMETER") view: View) = fragment.videoDetailsUiActions.close()

        /** The mini player's thumbnail. */
        internal fun onCollapsedThumbnailClicked(fragment: VideoDetailsFragment, @Suppress("UNUSED_PARAMETER") view: View) = fragment.videoDetailsUiActions.expand()

        /** The mini player's title and subtitle. */
        internal fun onCollapsedInfoClicked(fragment: VideoDetailsFragment, @Suppress("UNUSED_PARAMETER") view: View) = fragment.videoDetailsUiActions.expand()

        internal fun mapValue(function: (Any?) -> Any?, t: Any?): Any? = function(t)

        internal fun observeValue(function: (Any?) -> Unit, t: Any?) = function(t)

        /** The posted half of entering / leaving fullscreen, and hiding the bars again. */
        internal fun enterFullscreenLayoutNow(fragment: VideoDetailsFragment) = fragment.enterFullscreenLayout(async = false)

        internal fun exitFullscreenLayoutNow(fragment: VideoDetailsFragment) = fragment.exitFullscreenLayout(async = false)

        internal fun hideSystemBars(fragment: VideoDetailsFragment) = fragment.setSystemBarsVisible(visible = false)

        fun newInstance(
            videoId: Long,
            contextParent: ContextParent? = null,
            vararg options: NavigationOptions
        ): VideoDetailsFragment = VideoDetailsFragment().apply {
            // A trailer always starts in fullscreen, whether or not FULLSCREEN is also passed.
            val isTrailer = NavigationOptions.TRAILER in options
            val startFullscreen = NavigationOptions.FULLSCREEN in options || isTrailer
            arguments = bundleOf(
                Pair(VIDEO_ID_EXTRA, videoId),
                Pair(CONTEXT_PARENT_EXTRA, contextParent),
                Pair(START_FULLSCREEN_EXTRA, startFullscreen),
                Pair(IS_TRAILER_EXTRA, isTrailer)
            )
        }

        fun newInstanceForLiveEvent(
                liveEventId: Long,
                contextParent: ContextParent? = null,
                vararg options: NavigationOptions
        ): VideoDetailsFragment = VideoDetailsFragment().apply {
            // Stores no video id, so loadVideoFromBundle reads 0 for it. The given parent is
            // wrapped in a LiveEvent context, and the trailer flag is absent, so isTrailer is
            // false.
            arguments = bundleOf(
                    Pair(LIVE_EVENT_ID_EXTRA, liveEventId),
                    Pair(CONTEXT_PARENT_EXTRA, ContextParent.LiveEvent(liveEventId, contextParent)),
                    Pair(START_FULLSCREEN_EXTRA, NavigationOptions.FULLSCREEN in options)
            )
        }
    }
}
