/*
 * Loads one item's context for a TV details screen and publishes everything the screen shows as a
 * single TvItemDetailsViewState flow. Creating the ViewModel runs refresh. Refresh waits for the
 * item context with a timeout, stores an overview row and updates the state. It then invalidates
 * the row paging source, so the Pager rebuilds rows for the newly loaded item type. Coroutine work
 * runs in viewModelScope on Default or IO threads and changes state only through
 * updateItemViewState. Rx subscriptions go into the disposables container, which is disposed in
 * onCleared. Live events also get a polling loop that refreshes their live status.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.Row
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
import androidx.paging.insertHeaderItem

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.ParentMetadata

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.rx2.await

import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.details.data.TvLiveEventRowsPagingSource
import tv.vhx.tv.details.data.TvOttProductRowsPagingSource
import tv.vhx.tv.details.data.TvSeriesRowsPagingSource
import tv.vhx.tv.details.data.TvSingleVideosRowsPagingSource
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/**
 * The constructor is private, so instances are created only through Factory.
 */
class TvItemDetailsViewModel private constructor(internal val itemContextSingle: Single<ItemContext<Item>>) : ViewModel() {

    /**
     * Refresh sets this before invalidating the paging source, so the header mapping in
     * rowsPagingDataFlow can find it. Until the first successful load it is null, and no header
     * row is added.
     */
    internal var itemDetailsOverviewRow: ItemDetailsOverviewRow? = null

    /**
     * Handle to the polling loop, kept so that startLiveCheck can skip a second launch and
     * stopLiveCheck can cancel it.
     */
    private var liveUpdatesJob: Job? = null

    private val item: Item?
        get() = _itemViewState.value.itemContext?.item

    internal val disposables = CompositeDisposable()

    private val _itemViewState: MutableStateFlow<TvItemDetailsViewState> = MutableStateFlow(TvItemDetailsViewState())
    val itemViewState: StateFlow<TvItemDetailsViewState>
        get() = _itemViewState

    /**
     * Read from the current state on every access, so before the item loads it falls back to
     * COLLECTION_DETAIL.
     */
    val screen: Screen get() = if (item is OttVideo) Screen.VIDEO_TV_DETAIL else Screen.COLLECTION_DETAIL

    data class TvItemDetailsViewState(
        val itemContext: ItemContext<Item>? = null,
        val ctas: List<CallToAction>? = null,
        val pagingData: PagingData<Row> = PagingData.empty(),
        val isLoading: Boolean = false,
        val isOnMyList: Boolean? = null,
        val liveStatus: LatestVideoLiveStatus? = null,
        val error: Throwable? = null
    ) {
        /**
         * Both are computed once from itemContext when a state copy is built, so they follow it
         * through every copy made with update.
         */
        val contextParent: ContextParent? = itemContext?.parent
        val item: Item? = itemContext?.item
    }

    /**
     * Does nothing until refresh has stored an item context.
     */
    fun loadCtasAndMyListStatus() {
        _itemViewState.value.itemContext?.let { itemContext ->
            loadCtasAndMyListStatus(itemContext)
        }
    }

    private fun loadCtasAndMyListStatus(itemContext: ItemContext<*>) = viewModelScope.launch(Dispatchers.Default) {
        loadCtasAndMyListStatus(itemContext, this@TvItemDetailsViewModel)
    }

    /**
     * Each invalidate runs this lambda again, and it reads the item from the current state, so the
     * source type follows whatever item refresh stored last. Before any load the item is null, so
     * the empty fallback is used.
     */
    private val rowsPagingSourceFactory = InvalidatingPagingSourceFactory<Int, Row> {
        // Create required row types based on the item we're fetching data for.
        when (val currentItem = item) {
            is Collection -> {
                when (currentItem.type) {
                    // A collection may have multiple types of associated videos, break down the individual types further with specific classes.
                    CollectionType.SERIES -> TvSeriesRowsPagingSource(currentItem, viewModelScope)
                    // Movie and playlist collections share one source type. Any other collection
                    // type yields null and falls through to the empty fallback.
                    CollectionType.MOVIE -> TvSingleVideosRowsPagingSource(currentItem)
                    CollectionType.PLAYLIST -> TvSingleVideosRowsPagingSource(currentItem)
                    else -> null
                }
            }

            is LiveEvent -> TvLiveEventRowsPagingSource(currentItem)

            is OTTProduct -> TvOttProductRowsPagingSource(currentItem)
            else -> null
        } ?: EmptyPagingSourceFactory()
    }

    /**
     * The header is inserted into each new PagingData using itemDetailsOverviewRow as it stands at
     * that moment. cachedIn keeps the latest result shared within viewModelScope.
     */
    private val rowsPagingDataFlow = Pager(
        config = PagingConfig(
            pageSize = 0,
            prefetchDistance = 5,
            enablePlaceholders = false
        ),
        pagingSourceFactory = rowsPagingSourceFactory
    ).flow.map { pagingData ->
        // We need to add the overview row here because at the time of this Pager creation,
        // we don't know what kind of item we have yet.
        itemDetailsOverviewRow?.let { overviewRow ->
            pagingData.insertHeaderItem(item = overviewRow)
        } ?: pagingData
    }.cachedIn(viewModelScope)

    /**
     * Lazy, so screen is captured at first access. If that happens before the item has loaded, the
     * router keeps COLLECTION_DETAIL.
     */
    val itemRouter: ItemRouter by lazy { ItemRouter(screen = screen) }

    // ----------------------------------------------------------------------------
    //  Initialization.
    // ----------------------------------------------------------------------------

    init {
        // The first refresh is launched before collection starts. The first paging source is built
        // from a null item and is replaced when refresh invalidates the factory.
        refresh()
        viewModelScope.launch(Dispatchers.Default) {
            rowsPagingDataFlow.collect(PagingDataCollector(this@TvItemDetailsViewModel))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes Rx subscriptions added to disposables, such as the parent metadata request.
        // Coroutine jobs end together with viewModelScope.
        disposables.dispose()
    }

    // ----------------------------------------------------------------------------
    //  Helpers.
    // ----------------------------------------------------------------------------

    fun refresh() = viewModelScope.launch(Dispatchers.Default) {
        updateItemViewState(LoadingStateUpdate)
        try {
            // If loading takes longer than ERROR_DELAY_MILLISECONDS, withTimeout throws
            // TimeoutCancellationException, which is an Exception. The catch below turns it into a
            // failure state like any other error.
            val loadedItemContext: ItemContext<Item> = withTimeout(ERROR_DELAY_MILLISECONDS) {
                loadItemContext(this@TvItemDetailsViewModel)
            }

            // Order matters here. The overview row and the new state must be in place before
            // invalidate, because the paging source factory and the header mapping both read them
            // when the new source is created.
            itemDetailsOverviewRow = ItemDetailsOverviewRow(loadedItemContext)
            updateItemViewState(RefreshSuccessUpdate(this@TvItemDetailsViewModel, loadedItemContext))

            rowsPagingSourceFactory.invalidate()
            loadCtasAndMyListStatus()
            // Polling starts only for live events. A later refresh while the loop is still active
            // does not start a second one.
            if (loadedItemContext.item is LiveEvent) {
                startLiveCheck()
            }
        } catch (throwable: Exception) {
            // There was an error loading the requested item.
            updateItemViewState(RefreshFailureUpdate(throwable))
        }
    }

    fun startLiveCheck() {
        // Prevents two loops from running at once. After stopLiveCheck cancels the job, it is no
        // longer active, so a later call can start a new loop.
        if (liveUpdatesJob?.isActive == true) return

        liveUpdatesJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The first status request comes 20 seconds after start. Later requests come 20
                // seconds after the previous one finishes.
                delay(TimeUnit.SECONDS.toMillis(20L))
                try {
                    // Stop checking once the item is no longer a live event.
                    val liveEvent = item as? LiveEvent ?: break
                    // The status is awaited, so a slow request pushes back the next check. A
                    // failed request is ignored by the catch and the loop continues.
                    BrandInteractor.siteApiClient.liveEvent(liveEvent.id).status.await().let { status ->
                        updateItemViewState(StartLiveCheckUpdate(status))
                    }
                } catch (e: Exception) {
                    // Ignore and retry on the next check.
                }
            }
        }
    }

    fun stopLiveCheck() {
        // Does nothing if no loop was ever started.
        liveUpdatesJob?.cancel()
    }

    fun loadParentMetaData(onLoad: (ParentMetadata?, Throwable?) -> Unit) {
        // Populate the ParentMetadata using the video's canonical collection id.
        val canonicalCollectionId = (itemViewState.value.item as? OttVideo)?.canonicalCollectionId
        // With no canonical collection id, onLoad is called at once on the caller's thread with
        // both values null.
        if (canonicalCollectionId != null) {
            // Added to disposables so the request is dropped if the ViewModel is cleared before it
            // completes.
            BrandInteractor.siteApiClient.collection(canonicalCollectionId).get()
                .subscribe { collection, throwable ->
                    ParentMetadataCallback(onLoad)(collection, throwable)
                }.addTo(disposables)
        } else {
            onLoad(null, null)
        }
    }

    fun toggleMyList(): Unit? =
        itemViewState.value.itemContext?.let { itemContext ->
            // Asks the server for the current state, flips it and stores the new one (toast on
            // failure). The subscription is disposed in onCleared.
            UserController.withMyListManager(ToggleMyListAction(itemContext, this))
        }

    /** Applied atomically, so updates from the Default and IO threads never overwrite each other. */
    internal fun updateItemViewState(block: (TvItemDetailsViewState) -> TvItemDetailsViewState) {
        _itemViewState.update(block)
    }


    // ----------------------------------------------------------------------------
    //  Factory.
    // ----------------------------------------------------------------------------

    class Factory(private val itemContextSingle: Single<ItemContext<Item>>) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a TvItemDetailsViewModel, so the cast holds only
         * when that class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemDetailsViewModel(itemContextSingle) as T
    }

    companion object {
        /**
         * Upper limit, in milliseconds, for loading the item context during refresh.
         */
        private const val ERROR_DELAY_MILLISECONDS = 8000L
    }
}
