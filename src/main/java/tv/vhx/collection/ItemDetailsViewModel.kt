package tv.vhx.collection

import android.text.SpannableString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.video.ItemContentView

/**
 * The business logic controller for the item details screen.
 */
class ItemDetailsViewModel(
        /**
         * If true, the details section of the screen (showing the item metadata and description) will
         * not be shown.
         */
        private val hideDetailsSection: Boolean) : ViewModel() {

    /**
     * Some of these callbacks run on a Dispatchers.Default thread: showErrorMessage is called from
     * loadItem's coroutine. Implementations must switch to the main thread themselves before
     * touching views.
     */
    interface UiActions {
        fun navigateTo(navigationTarget: NavigationTarget)
        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun setReminder(itemContext: ItemContext<*>)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)
        fun showErrorMessage(error: Exception)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
    }

    /**
     * The state of the screen contains:
     * - A value that presents the selected `Item`
     * - A value `ItemContentView.State` that represents either the default state, or the appropriate
     *   state for the selected content type (collection, video, etc).
     */
    data class State(
            val itemContext: ItemContext<Item>? = null,
            val itemContentState: ItemContentView.State = ItemContentView.State(),
    )

    /**
     * The cast is unchecked: an ItemDetailsViewModel is returned whatever modelClass is asked for.
     */
    class Factory(private val hideDetailsSection: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ItemDetailsViewModel(hideDetailsSection) as T
    }

    /**
     * The current ordering option of the content
     */
    var currentOrdering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            // Setting the same ordering again returns here, so the list is not reloaded.
            if (field == value) {
                return
            }
            field = value

            // Invalidating makes the pager build a new paging source, which reads currentOrdering
            // when it is created.
            itemsListPagingSourceFactory.invalidate()
        }

    /**
     * ViewModel implementations should emit view-layer related operations to their UI controller
     * by executing this set of contracts.
     */
    var uiActions: UiActions? = null

    /**
     * The ID of the currently selected season (if applicable)
     */
    var selectedSeasonId: Long? = null
        set(value) {
            // The value is stored before the null check, so null clears the selection without
            // reloading anything.
            field = value
            if (value == null) return

            // If no item is loaded yet, the season is only stored. It is not persisted and nothing
            // is reloaded.
            val item = _itemDetailsViewState.value.itemContext?.item ?: return
            // The choice is saved per series, keyed by the item id.
            VHXApplication.preferences.setSelectedSeason(item.id, value)
            loadSelectedSeason(item, value)
        }

    /**
     * The state of the screen. Any part of the ViewHolder hierarchy that needs to update its UI
     * state should parse through here by observing the value of the hierarchy root, and
     * referencing the relevant substates.
     */
    val itemDetailsViewState: StateFlow<State> get() = _itemDetailsViewState
    /**
     * uiActions is looked up on each action, so a controller attached later still receives list
     * actions. While it is null, actions are dropped.
     */
    private val _itemDetailsViewState = MutableStateFlow(State(
            itemContentState = ItemContentView.State(
                    showDetails = !hideDetailsSection,
            ) { action -> uiActions?.onItemsListAction(action) }
    ))

    // Generic and dynamic collections are shown without the details section.
    val includeDetailsSection
        get() = !hideDetailsSection && when (val item = itemDetailsViewState.value.itemContext?.item) {
            is Collection -> when (item.type) {
                CollectionType.GENERIC -> false
                CollectionType.DYNAMIC -> false
                else -> true
            }
            else -> true
        }

    /**
     * Only the latest call-to-action load is kept, so it can be cancelled when a newer one starts.
     */
    private var loadCtaJob: Job? = null

    /**
     * Set the item to be displayed.
     * Runs on [Dispatchers.Default]
     *
     * @param asyncItem The async operation to retrieve the item.
     * @return The [Job] running on the background thread
     */
    fun <T : Item> loadItem(asyncItem: Single<T>): Job = viewModelScope.launch(
            context = Dispatchers.Default
    ) {
        // The loader also picks a series' season and sets the list header.
        ItemDetailsViewModelLoadItem(asyncItem.map<Item> { it }, this@ItemDetailsViewModel).invoke(this)
    }

    /**
     * Reloads the call to actions of the current item, using the selected season if there is one.
     */
    fun reloadCallToActions() {
        val item = itemDetailsViewState.value.itemContext?.item ?: return
        // Passing the selected season makes the buttons refer to that season rather than the whole
        // series.
        loadCallToActions(
                item, selectedSeasonId?.let { CallToActionFactory.Config(it) })
    }

    /**
     * Handles a pressed call to action button.
     *
     * @param callToAction The action representing the button that was pressed.
     */
    fun onCallToActionButtonPressed(callToAction: CallToAction) {
        // PreOrdered and WatchLive buttons have no action here.
        when (callToAction) {
            is CallToAction.Authenticate,
            is CallToAction.Subscribe,
            is CallToAction.HowToWatch,
            is CallToAction.Purchase,
            -> {
                val navigationTarget = CallToActionRouter(Screen.COLLECTION_DETAIL).getTargetFor(callToAction)
                uiActions?.navigateTo(navigationTarget)
            }
            is CallToAction.ResumeWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.StartWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.SetReminder -> uiActions?.setReminder(callToAction.itemContext)
            is CallToAction.PreOrdered -> Unit
            is CallToAction.WatchLive -> Unit
        }
    }

    /**
     * Actions from the header and the details view run these handlers at press time, using the
     * uiActions of that moment.
     */
    internal fun buildItemDetailsViewStateFromItem(item: Item): ItemDetailsView.State {
        val headerState = ItemHeaderViewStateFactory.from(ItemContext(item)) { action ->
            when (action) {
                is ItemHeaderView.State.Action.ItemReferenceSelected -> Unit
                is ItemHeaderView.State.Action.MetadataSelected -> uiActions?.showMetadataSearch(action.metadata)
                ItemHeaderView.State.Action.OptionsSelected -> uiActions?.showOptionsDialogForItem(ItemContext(item))
                else -> Unit
            }
        }
        // Items that are not a MetadataHolder get empty cast, crew and tag lists.
        val cast: List<CastMember> = (item as? MetadataHolder)?.metadata?.cast ?: emptyList()
        val crew: List<CrewMember> = (item as? MetadataHolder)?.metadata?.crew ?: emptyList()
        val tags: List<Tag> = (item as? MetadataHolder)?.metadata?.tags ?: emptyList()

        return ItemDetailsView.State(
                headerState = headerState,
                description = SpannableString(item.descriptionHtml),
                expandState = ItemDetailsView.State.ExpandState.Collapsed,
                cast = cast,
                crew = crew,
                tags = tags,
        ) { action ->
            when (action) {
                is ItemDetailsView.State.Action.MetadataSelected ->
                    uiActions?.showMetadataSearch(action.searchableMetadata)
                is ItemDetailsView.State.Action.ExpandButtonPressed -> when (action.currentState) {
                    ItemDetailsView.State.ExpandState.Collapsed ->
                        updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Expanded)
                    ItemDetailsView.State.ExpandState.Expanded ->
                        updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Collapsed)
                    // AlwaysExpanded has no toggle, so the press is ignored.
                    ItemDetailsView.State.ExpandState.AlwaysExpanded -> Unit
                }
                else -> Unit
            }
        }
    }

    internal fun loadCallToActions(item: Item, config: CallToActionFactory.Config? = null) {
        // Cancelling the previous job keeps an older, slower result from overwriting newer
        // call-to-actions.
        loadCtaJob?.cancel()
        loadCtaJob = viewModelScope.launch(context = Dispatchers.Default) {
            fetchCallToActions(item, config ?: CallToActionFactory.Config())
        }
    }

    internal suspend fun loadSeasons(series: Item): List<Collection> = withContext(Dispatchers.Default) {
        ItemDetailsViewModelLoadSeasons(series)()
    }

    private fun loadSelectedSeason(series: Item, seasonId: Long): Job =
            viewModelScope.launch(context = Dispatchers.Default) {
                // Fetches the season, shows its header, then reloads the actions and the list.
                ItemDetailsViewModelLoadSelectedSeason(seasonId, this@ItemDetailsViewModel, series).invoke(this)
            }

    private fun updateDescriptionExpandedState(expandState: ItemDetailsView.State.ExpandState) {
        val detailsState = _itemDetailsViewState.value.itemContentState.itemDetailsViewState
        // Requesting the current expand state again emits nothing. If there is no details state,
        // the copy below leaves it null.
        if (expandState == detailsState?.expandState) return

        updateScreenState { state ->
            state.copy(
                    itemContentState = state.itemContentState.copy(
                            itemDetailsViewState = state.itemContentState.itemDetailsViewState
                                    ?.copy(expandState = expandState)
                    )
            )
        }
    }

    /**
     * Applied atomically: an update from another thread in between makes [expression] run again
     * on the newer state, so no update is lost.
     */
    internal fun updateScreenState(expression: (State) -> State) {
        _itemDetailsViewState.update(expression)
    }

    /**
     * This lambda runs on each invalidate(). It reads the current item, selectedSeasonId and
     * currentOrdering at that moment, so those must be set before invalidating.
     */
    internal val itemsListPagingSourceFactory: InvalidatingPagingSourceFactory<Int, Item> = InvalidatingPagingSourceFactory {
        val ctx = itemDetailsViewState.value.itemContext
        // Special case for collections, if a season is selected:
        val contentType = when (val item = ctx?.item) {
            is Collection -> when (item.type) {
                // For a series, the list shows the selected season's items. With no season
                // selected, contentType is null.
                CollectionType.SERIES -> {
                    selectedSeasonId?.let { seasonId ->
                        ItemsPagingSourceFactory.ContentType.Collection(
                                collectionId = seasonId,
                                orderingParam = currentOrdering.param
                        )
                    }
                }
                else -> {
                    ItemsPagingSourceFactory.ContentType.Collection(
                            collectionId = item.id,
                            orderingParam = currentOrdering.param
                    )
                }
            }
            else -> if (ctx != null) ItemsPagingSourceFactory.ContentType.from(ctx) else null
        }

        val source = ItemsPagingSourceFactory(
                contentType = contentType
        ).create()
        // The latest source is kept so that itemsTotal reports the count of the list currently
        // shown.
        latestItemsPagingSource = source
        source
    }

    private var latestItemsPagingSource: CountableItemsPagingSource? = null

    /**
     * This is null before the first source is created, or while that source has no count.
     */
    internal val itemsTotal: Int?
        get() = latestItemsPagingSource?.count?.value

    /**
     * Paging requires placeholders or a prefetch distance above zero to load further pages. Here
     * placeholders are off, so prefetchDistance must stay positive.
     */
    private val itemsListPagerFlow: Flow<PagingData<ItemContext<Item>>> = Pager(
            config = PagingConfig(
                    pageSize = ItemsPagingSourceFactory.PAGE_SIZE,
                    prefetchDistance = 5,
                    enablePlaceholders = false,
            ),
            pagingSourceFactory = itemsListPagingSourceFactory,
    ).flow
            .map { pagingData -> pagingData.map(itemsListPagerFlowTransform()) }
            .cachedIn(viewModelScope)

    /** Wraps each listed item with its parent (the selected season or this item) for routing and analytics. */
    internal fun itemsListPagerFlowTransform(): suspend (Any) -> ItemContext<Item> = { toItemContext(it as Item) }

    /**
     * This block must come after itemsListPagerFlow's declaration. Initializers run in order, and
     * the flow would otherwise still be null here.
     */
    init {
        viewModelScope.launch {
            // collectLatest drops work on an older PagingData as soon as a newer one, such as one
            // after invalidation, arrives.
            itemsListPagerFlow.collectLatest { pagingData ->
                updateScreenState { state ->
                    state.copy(itemContentState = state.itemContentState.copy(itemsPagingData = pagingData))
                }
            }
        }
    }
}
