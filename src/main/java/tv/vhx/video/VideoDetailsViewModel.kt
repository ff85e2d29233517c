/*
 * Drives the video details screen. load() fetches a video, or the video of a live event, and
 * show() publishes it. show() then refreshes comments, blocked users, call to action buttons and
 * the playlist, and starts playback when access allows. State reaches the fragment through
 * StateFlows, while one-off requests go through the UiActions attached with setUiActions. A
 * history of earlier video ids backs skipPrevious, and the loaded playlist backs skipNext. Rx
 * subscriptions share one CompositeDisposable and coroutines run in viewModelScope; onCleared
 * unregisters from the player, disposes them and removes the video player.
 */
package tv.vhx.video

import android.graphics.Rect
import android.media.MediaCodec
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.OttVideoInfo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitFirst
import kotlinx.coroutines.rx2.awaitSingleOrNull
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.ApiException
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getParentName
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.controllers.Comment
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * The logic of the video details screen: loads the video (or live event) and plays it, its details,
 * call to actions, playlist (the other videos of its collection) and comments, and keeps the videos
 * watched here so back / skip previous returns to them.
 */
class VideoDetailsViewModel(
        private val contextParent: ContextParent?,
        private val isTrailer: Boolean,
) : ViewModel() {

    /** What the screen asks its fragment to do. */
    interface UiActions {
        fun close()
        fun collapse(endAction: () -> Unit)
        fun expand(dispatchScreenEvent: Boolean = true, endAction: () -> Unit = {})
        fun navigateTo(navigationTarget: NavigationTarget)
        fun onNewVideoRect(videoRect: Rect?)
        fun openCollectionDetails(collectionId: Long)
        fun openMetadataSearch(metadata: SearchableMetadata)
        fun setReminder(itemContext: ItemContext<*>)
        /**
         * onAccessDenied receives the denial for an action the user picked; this view model passes
         * openGate.
         */
        fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onAccessDenied: (AccessResult.AccessDenied) -> Unit)
        fun showHdcpErrorMessage(cryptoException: MediaCodec.CryptoException, onDismiss: () -> Unit)
        fun showPostCommentErrorMessage(message: String)
        fun showSortItemsDialog()
    }

    /** The mini player's thumbnail (URL), title and subtitle. */
    data class CollapsedDetailsViewState(val thumbnail: String, val title: String, val subtitle: String?)

    /**
     * Passes the context parent and trailer flag into the view model. The cast is unchecked
     * because modelClass is ignored.
     */
    class Factory(private val contextParent: ContextParent?, private val isTrailer: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VideoDetailsViewModel(contextParent, isTrailer) as T
    }

    /**
     * Nullable so the fragment can detach. Every call goes through ?. and is dropped while this is
     * null.
     */
    private var uiActions: UiActions? = null
    /**
     * Holds every Rx subscription made here, so onCleared can clear them in one step.
     */
    private val disposables = CompositeDisposable()
    /**
     * A getter, so each use reads BrandInteractor's current client rather than one captured at
     * construction.
     */
    private val siteApiClient get() = BrandInteractor.siteApiClient

    /**
     * The adapter reports the video's on-screen rectangle, which is forwarded to the fragment only
     * while one is attached.
     */
    val playbackControlGlue = PlaybackControlGlue(PlayerAdapter(VHXApplication.player) { uiActions?.onNewVideoRect(it) })
    val playerViewState: StateFlow<PlayerView.State> get() = playbackControlGlue.playerViewState
    val itemActionsController = ItemActionsController { Screen.VIDEO_MOBILE }

    private val _videoContext = MutableStateFlow<ItemContext<OttVideo>?>(null)
    val videoContext: StateFlow<ItemContext<OttVideo>?> get() = _videoContext

    private val _playlist = MutableStateFlow<List<OttVideo>?>(null)
    val playlist: StateFlow<List<OttVideo>?> get() = _playlist

    private val _videoDetailState = MutableStateFlow(VideoDetailsFragment.State())
    val videoDetailState: StateFlow<VideoDetailsFragment.State> get() = _videoDetailState

    /** Whether the user wants the video playing (kept over stops, for the resume decision). */
    var playbackRequested = true

    /** The playlist's ordering; a change reloads it. */
    var ordering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            // Setting the same ordering again does not reload the playlist.
            if (field == value) return
            field = value
            loadPlaylist()
        }

    /** The videos watched before the current one in this screen, latest last. */
    private val history = ArrayDeque<Long>()
    /**
     * A new video load or call to action load cancels the job still running, so only the latest
     * one publishes.
     */
    private var loadJob: Job? = null
    private var ctaJob: Job? = null

    /**
     * Builds a new controller on each read, bound to the current video's id, or to 0 while none is
     * shown. CommentsPagingSource returns an empty page for id 0.
     */
    val commentsController: CommentsController
        get() = CommentsController(videoContext.value?.item?.id ?: 0L)

    /**
     * Each new paging source captures this set. A change only takes effect after refreshComments
     * invalidates the current source.
     */
    private var blockedUserIds: Set<Long> = emptySet()
    /**
     * After every invalidate() the Pager calls this lambda again, so the new source sees the
     * current video and blocked set.
     */
    private val commentsSourceFactory = InvalidatingPagingSourceFactory {
        CommentsPagingSource(commentsController, blockedUserIds)
    }
    /**
     * cachedIn keeps the loaded pages in viewModelScope, so a collector that starts later gets
     * them without a new fetch.
     */
    val commentsPagerFlow: Flow<PagingData<Comment>> =
            Pager(PagingConfig(pageSize = COMMENTS_PAGE_SIZE, enablePlaceholders = false), pagingSourceFactory = commentsSourceFactory)
                    .flow.cachedIn(viewModelScope)

    fun setUiActions(uiActions: UiActions?) {
        this.uiActions = uiActions
    }

    /**
     * Fetches the video and pushes the current one onto history.
     */
    fun loadVideo(videoId: Long) = load { siteApiClient.video(videoId).get().awaitFirst() }

    /** Plays the live event's video; the video carries the event, so screens see a live event. */
    fun loadLiveEvent(liveEventId: Long) = load {
        val liveEvent = siteApiClient.liveEvent(liveEventId).get().await()
        // An event without a video fails the load with VideoNotFound, which reasonOf passes
        // through unchanged.
        val videoId = liveEvent.videoId ?: throw VHXPlayerService.Reason.VideoNotFound
        // The event is attached only when the fetched object is a Video; other OttVideo types come
        // back without it.
        siteApiClient.video(videoId).get().awaitFirst().also { (it as? Video)?.liveEvent = liveEvent }
    }

    private fun load(addToHistory: Boolean = true, fetch: suspend () -> OttVideo) {
        // Cancelling first stops an earlier, slower fetch from overwriting the newer video.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Starting a load clears the previous error.
            _videoDetailState.update { it.copy(isLoadingVideo = true, error = null) }
            val video = try {
                fetch()
            } catch (e: Exception) {
                // A failure ends the load with the reason from reasonOf. The video shown before
                // stays in place.
                _videoDetailState.update { it.copy(isLoadingVideo = false, error = reasonOf(e)) }
                return@launch
            }
            // The video being replaced joins history, except on a back navigation or a reload of
            // the same id. Loading 7 while 5 is shown pushes 5; reloading 5 pushes nothing.
            _videoContext.value?.item?.id?.takeIf { addToHistory && it != video.id }?.let { history.addLast(it) }
            // The saved play state is awaited before showing. If withResumeManager yields null,
            // the video shows with a null play state.
            show(ItemContext(video, contextParent), UserController.withResumeManager { it.playState(video.id) }?.awaitSingleOrNull())
        }
    }

    /** A refusal by the server while playing (e.g. too many devices) becomes the screen's error. */
    private val playerErrorListener = object : SimpleVimeoVideoPlayerListener {
        // This can fire at any time during playback, not only during a load. Only the error field
        // changes.
        override fun onVideoPlayerError(exception: Exception) = _videoDetailState.update { it.copy(error = reasonOf(exception)) }
    }

    init {
        // Registered on the application-wide player, which is why onCleared must remove it.
        VHXApplication.player.addVideoPlayerListener(playerErrorListener)
    }

    /**
     * Maps a failure to a Reason. A Reason passes through and HTTP errors go through
     * fromHttpExceptionOrNull. An API 404 means not found, 401 or 403 means unauthorized, and
     * anything else, such as an ApiException with code 500, becomes Unknown.
     */
    private fun reasonOf(e: Exception): VHXPlayerService.Reason = when {
        e is VHXPlayerService.Reason -> e
        e is HttpException -> VHXPlayerService.Reason.fromHttpExceptionOrNull(e) ?: VHXPlayerService.Reason.Unknown
        e is ApiException && e.code == 404 -> VHXPlayerService.Reason.VideoNotFound
        e is ApiException && (e.code == 401 || e.code == 403) -> VHXPlayerService.Reason.Unauthorized()
        else -> VHXPlayerService.Reason.Unknown
    }

    /** Shows the video and plays it (when allowed) from [playState], the user's saved position. */
    private fun show(videoContext: ItemContext<OttVideo>, playState: PlayState?) {
        _videoContext.value = videoContext
        val video = videoContext.item
        // Skip previous is offered only when history holds an earlier video.
        playbackControlGlue.canSkipPrevious = history.isNotEmpty()
        // The content stays marked as loading until updateCallToActions finishes. List actions are
        // bound to this view model.
        _videoDetailState.update {
            it.copy(
                    isLoadingVideo = false,
                    collapsedDetailsViewState = CollapsedDetailsViewState(getListThumbnailOrBlank(video), video.title, video.getParentName()),
                    itemContentViewState = it.itemContentViewState.copy(
                            itemDetailsViewState = detailsState(videoContext),
                            isLoading = true,
                            action = ::onItemsListAction,
                    ),
            )
        }
        // Each of the following calls reads videoContext, so it has to be set first, as above.
        updateCommentsPermission()
        // The comments pages belong to the video shown.
        refreshComments()
        // When the blocked ids arrive, the comments are refreshed a second time.
        updateBlockedUsers()
        updateCallToActions()
        loadPlaylist()
        // A locked video stops the one playing before it; play then opens its gate.
        if (isTrailer || AccessController.checkWatch(videoContext) == AccessResult.Granted) startPlayback(playState)
        else playbackControlGlue.playerAdapter.removeVideoPlayer()
    }

    /**
     * Builds the details panel. Header and body actions call back into this view model with the
     * same videoContext.
     */
    private fun detailsState(videoContext: ItemContext<OttVideo>): ItemDetailsView.State {
        val video = videoContext.item
        val headerState = ItemHeaderViewStateFactory.from(videoContext) { action ->
            when (action) {
                is ItemHeaderView.State.Action.MetadataSelected -> uiActions?.openMetadataSearch(action.metadata)
                ItemHeaderView.State.Action.OptionsSelected -> showOptions(videoContext)
                is ItemHeaderView.State.Action.ItemReferenceSelected -> video.canonicalCollectionId?.let { uiActions?.openCollectionDetails(it) }
            }
        }.let { it.copy(subtitle = video.getParentName(), reference = videoContext.takeIf { video.canonicalCollectionId != null }) }
        return ItemDetailsView.State(
                headerState = headerState,
                description = video.descriptionHtml,
                expandState = ItemDetailsView.State.ExpandState.Collapsed,
                cast = video.metadata?.cast.orEmpty(),
                crew = video.metadata?.crew.orEmpty(),
                tags = video.metadata?.tags.orEmpty(),
        ) { action ->
            when (action) {
                is ItemDetailsView.State.Action.MetadataSelected -> uiActions?.openMetadataSearch(action.searchableMetadata)
                is ItemDetailsView.State.Action.ExpandButtonPressed -> updateDetails {
                    // The button toggles: Collapsed becomes Expanded, and any other state goes
                    // back to Collapsed.
                    it.copy(expandState = when (action.currentState) {
                        ItemDetailsView.State.ExpandState.Collapsed -> ItemDetailsView.State.ExpandState.Expanded
                        else -> ItemDetailsView.State.ExpandState.Collapsed
                    })
                }
            }
        }
    }

    /**
     * Applies the transform only when a details state exists; otherwise the details stay null.
     */
    private fun updateDetails(transform: (ItemDetailsView.State) -> ItemDetailsView.State) = _videoDetailState.update {
        it.copy(itemContentViewState = it.itemContentViewState.copy(itemDetailsViewState = it.itemContentViewState.itemDetailsViewState?.let(transform)))
    }

    /** Starts the current video (from [playState], if given), or opens the gate the user needs for it. */
    fun startPlayback(playState: PlayState? = null) {
        // With no video shown there is nothing to start.
        val videoContext = videoContext.value ?: return
        // Trailers skip the access check. A denied video opens the matching gate instead of
        // playing.
        if (!isTrailer && AccessController.checkWatch(videoContext) != AccessResult.Granted) {
            onWatchAccessDenied()
            return
        }
        playbackRequested = true
        // A new attempt clears any earlier error.
        _videoDetailState.update { it.copy(error = null) }
        val adapter = playbackControlGlue.playerAdapter
        // The play state, when given, goes into the playback info for this item. The info and
        // analytics data are set before startPlayback is called.
        adapter.setPlaybackInfo(OttVideoInfo(videoContext.item, playState).playbackInfoBuilder.build())
        adapter.setupAnalyticsData(videoContext.item)
        adapter.startPlayback(videoContext.item)
    }

    /**
     * Starts without a saved play state and seeks to positionMs right after.
     */
    fun restartPlayback(positionMs: Long) {
        startPlayback()
        playbackControlGlue.playerAdapter.seekTo(positionMs)
    }

    /** Plays the playlist's next video, if any. */
    fun skipNext() {
        // If the current video is missing from the list, index is -1 and the first item plays.
        // After the last item getOrNull gives null and nothing happens. For ids [3, 8, 9] with 8
        // current, 9 loads.
        val list = playlist.value ?: return
        val index = list.indexOfFirst { it.id == videoContext.value?.item?.id }
        list.getOrNull(index + 1)?.let { loadVideo(it.id) }
    }

    /**
     * Goes back to the video watched before this one; false when there is none. The video plays if
     * [shouldPlayVideo].
     */
    fun skipPrevious(shouldPlayVideo: Boolean): Boolean {
        // Popping before the load means each press steps one further back. The load skips history,
        // so the video being left is not pushed again.
        val previousId = history.removeLastOrNull() ?: return false
        // Recorded before the load, for the resume decision once the video shows.
        playbackRequested = shouldPlayVideo
        load(addToHistory = false) { siteApiClient.video(previousId).get().awaitFirst() }
        return true
    }

    /** Keeps the watched position for "continue watching". */
    fun savePlayState() {
        val videoId = videoContext.value?.item?.id ?: return
        // Milliseconds are truncated to whole seconds. 1999 ms saves as 1, and anything under 1000
        // ms saves nothing.
        val seconds = playbackControlGlue.playerAdapter.currentPosition / 1000
        if (seconds <= 0) return
        // Runs on the io scheduler and ignores errors. The subscription is kept for disposal in
        // onCleared.
        UserController.withResumeManager { it.savePosition(videoId, seconds) }
                ?.subscribeOn(Schedulers.io())?.subscribeBy(onError = {})?.addTo(disposables)
    }

    /** Reloads the buttons (access may have changed). The video's own watch button is left out. */
    fun updateCallToActions() {
        val videoContext = videoContext.value ?: return
        // A newer request cancels the one in flight.
        ctaJob?.cancel()
        ctaJob = viewModelScope.launch {
            val ctas = try {
                // Loaded off the main thread. Any failure other than cancellation leaves no
                // buttons.
                CallToActionFactory.from(videoContext, siteApiClient).subscribeOn(Schedulers.io()).await()
            } catch (e: Exception) {
                if (e is CancellationException) throw e // a newer load replaced this one
                emptyList()
            }.filter { it !is CallToAction.StartWatching && it !is CallToAction.ResumeWatching }
            // Watch buttons are removed before indexing, so styles follow the remaining order.
            // PreOrdered is always Info, the first other button is Primary and later ones
            // Secondary. For example [A, B, PreOrdered] gives Primary, Secondary, Info.
            val buttons = ctas.mapIndexed { index, cta ->
                val style = when {
                    cta is CallToAction.PreOrdered -> CallToActionButton.Style.Info
                    index > 0 -> CallToActionButton.Style.Secondary
                    else -> CallToActionButton.Style.Primary
                }
                CallToActionButton.State.from(cta, style, ::onCallToActionPressed)
            }
            updateDetails { it.copy(callToActionContainerState = CallToActionContainer.State(buttons)) }
            // Clears the loading flag set by show, even when loading the buttons failed.
            _videoDetailState.update { it.copy(itemContentViewState = it.itemContentViewState.copy(isLoading = false)) }
        }
    }

    private fun onCallToActionPressed(callToAction: CallToAction) {
        // PreOrdered and WatchLive presses do nothing here. Every other action not matched above
        // routes through CallToActionRouter.
        when (callToAction) {
            is CallToAction.StartWatching, is CallToAction.ResumeWatching -> startPlayback()
            is CallToAction.SetReminder -> uiActions?.setReminder(callToAction.itemContext)
            is CallToAction.PreOrdered, is CallToAction.WatchLive -> Unit
            else -> uiActions?.navigateTo(CallToActionRouter(Screen.VIDEO_MOBILE).getTargetFor(callToAction))
        }
    }

    /** The comments tab, with posting allowed or leading to sign in. */
    fun updateCommentsPermission() {
        val videoContext = videoContext.value ?: return
        // Posting is allowed only when comment access is granted. Otherwise the tab's button leads
        // to sign in through postComment.
        val canPost = AccessController.checkComments(videoContext) == AccessResult.Granted
        _videoDetailState.update { it.copy(commentsTabState = VideoDetailTab.CommentsTab.State(canPost, ::postComment)) }
    }

    private fun postComment(text: String) {
        val videoContext = videoContext.value ?: return
        // Access is checked again when posting; a denial opens the authentication gate instead of
        // posting.
        if (AccessController.checkComments(videoContext) != AccessResult.Granted) return onCommentAccessDenied()
        // Blank text is dropped without a message.
        if (text.isBlank()) return
        // The reply is handled on the main thread. Success reloads the comment pages; failure
        // shows the error's message, or a fixed fallback text.
        commentsController.post(text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { uiActions?.showPostCommentErrorMessage(it.message ?: "Could not post the comment") },
                        onSuccess = { refreshComments() }
                )
                .addTo(disposables)
    }

    /**
     * Invalidating makes the Pager build a new CommentsPagingSource from the current video and
     * blocked ids.
     */
    fun refreshComments() = commentsSourceFactory.invalidate()

    /** Reloads the users the viewer blocked, whose comments are hidden. */
    fun updateBlockedUsers() {
        // Signed-out users keep the last blocked set.
        if (!UserController.isSignedIn) return
        commentsController.blockedUserIds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}) { ids ->
                    blockedUserIds = ids.toSet()
                    // Pages already loaded keep blocked users' comments until this refresh.
                    refreshComments()
                }
                .addTo(disposables)
    }

    fun onWatchAccessDenied() {
        val videoContext = videoContext.value ?: return
        // Uses the watch denial when there is one. If watching is now granted, it falls back to
        // asking for authentication.
        openGate(AccessController.checkWatch(videoContext) as? AccessResult.AccessDenied
                ?: AccessResult.AccessDenied.RequiresAuthentication(videoContext))
    }

    fun onCommentAccessDenied() {
        // A comment denial always asks for authentication, whatever caused it.
        videoContext.value?.let { openGate(AccessResult.AccessDenied.RequiresAuthentication(it)) }
    }

    /** The coming-soon dialog was closed: it is not shown again. */
    fun onPreOrderDialogDismissed() = _videoDetailState.update { it.copy(dialogMessage = null) }

    private fun openGate(accessDenied: AccessResult.AccessDenied) {
        // Turns the denial into a gate action, then navigates on the main thread. Errors are
        // ignored.
        GateAction.Factory(siteApiClient).from(accessDenied)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}) { uiActions?.navigateTo(GateActionRouter(Screen.VIDEO_MOBILE).getTargetFor(it)) }
                .addTo(disposables)
    }

    /** The other videos of the video's collection (its parent, or else its canonical collection). */
    private fun loadPlaylist() {
        // Needs a shown video and a collection: the screen's collection parent comes first, then
        // the canonical collection, else there is no playlist.
        val video = videoContext.value?.item ?: return
        val collectionId = (contextParent as? ContextParent.Collection)?.id ?: video.canonicalCollectionId ?: return
        viewModelScope.launch {
            val videos = try {
                // Takes only the first page, up to PLAYLIST_SIZE (50) items, in the chosen
                // ordering. Items that are not videos are dropped.
                siteApiClient.collection(collectionId).items(1, PLAYLIST_SIZE, true, ordering.param).awaitFirst()
                        .items.filterIsInstance<OttVideo>()
            } catch (e: Exception) {
                // A failed load keeps the previous playlist.
                return@launch
            }
            _playlist.value = videos
            // Next is possible only when the video is in the list and is not the last item. For
            // ids [3, 8, 9], video 8 can skip, 9 cannot, and 5 cannot.
            playbackControlGlue.canSkipNext = videos.lastOrNull()?.id != video.id && videos.any { it.id == video.id }
            // Rows get the screen's collection parent, or a Category for the collection that was
            // loaded.
            val parent = contextParent as? ContextParent.Collection ?: ContextParent.Collection.Category(collectionId)
            // The list is handed over as fixed paging data. The sort header is shown only when
            // there are videos.
            _videoDetailState.update {
                it.copy(itemContentViewState = it.itemContentViewState.copy(
                        itemsPagingData = PagingData.from(videos.map { v -> ItemContext<Item>(v, parent) }),
                        itemsListHeader = ItemsListHeader.SortListHeader(video),
                        isListHeaderVisible = videos.isNotEmpty(),
                ))
            }
        }
    }

    private fun onItemsListAction(action: ItemsListAction) {
        // The sort header opens the sort dialog. A selected video loads in place and goes through
        // history; any other item navigates away.
        when (action) {
            is ItemsListAction.HeaderAction -> if (action.header is ItemsListHeader.SortListHeader) uiActions?.showSortItemsDialog()
            is ItemsListAction.ListItemAction -> when (val listItemAction = action.listItemAction) {
                is VHXListItemHolder.ListItemAction.Selected -> when (val item = listItemAction.itemContext.item) {
                    is OttVideo -> loadVideo(item.id)
                    else -> uiActions?.navigateTo(ItemRouter(Screen.VIDEO_MOBILE).getTargetFor(listItemAction.itemContext))
                }
                is VHXListItemHolder.ListItemAction.OptionsSelected -> showOptions(listItemAction.itemContext)
            }
        }
    }

    private fun showOptions(itemContext: ItemContext<*>) {
        // Fetches the item's actions off the main thread. A denied action is passed to openGate.
        itemActionsController.actionsFor(itemContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}) { actions -> uiActions?.showActionsDialog(itemContext, actions, ::openGate) }
                .addTo(disposables)
    }

    override fun onCleared() {
        // Unregistering from the app-wide player stops its errors reaching a cleared view model.
        VHXApplication.player.removeVideoPlayerListener(playerErrorListener)
        // clear() disposes every pending subscription.
        disposables.clear()
        itemActionsController.destroy()
        // The screen is closed for good: its video stops.
        playbackControlGlue.playerAdapter.removeVideoPlayer()
    }

    /** Pages of a video's comments (1-based), without those of blocked users. */
    private class CommentsPagingSource(
            private val controller: CommentsController,
            private val blockedUserIds: Set<Long>,
    ) : PagingSource<Int, Comment>() {
        /**
         * There is no refresh key, so each refresh starts again at page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, Comment>): Int? = null

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Comment> = try {
            // A null key marks the first load, page 1.
            val page = params.key ?: 1
            // With no video (id 0) the source is a single empty page with no further pages.
            if (controller.videoId == 0L) LoadResult.Page(emptyList(), null, null) else {
                val comments = controller.page(page, COMMENTS_PAGE_SIZE).await()
                // Blocked users are filtered per page, so a page can hold fewer than 20 items.
                // Paging stops when the server reports no next page.
                LoadResult.Page(
                        data = comments.items.filter { it.userId !in blockedUserIds },
                        prevKey = null,
                        nextKey = if (comments.pagination.hasNextPage) page + 1 else null
                )
            }
        } catch (e: Exception) {
            // Any exception becomes an error result, which the pager shows as a failed load rather
            // than throwing.
            LoadResult.Error(e)
        }
    }

    private companion object {
        /**
         * Also used as the comments pager's page size.
         */
        const val COMMENTS_PAGE_SIZE = 20
        const val PLAYLIST_SIZE = 50
    }
}
