/*
 * Shows a paged grid of item cards in a Leanback vertical grid, configured entirely from the
 * argument bundle that newInstance writes. The content type feeds the view model's paging source,
 * and the thumbnail type picks both the column count and the card style. The screen and context
 * parents feed analytics. onCreate installs the presenter, click listener and adapter, then starts
 * coroutines that push mapped paging data into the adapter, toggle the progress bar from the
 * refresh state, show the item count under the title, and rebind cards when unlocked product IDs
 * change. Screen events go out on resume and whenever the fragment is unhidden.
 */
package tv.vhx.tv.itemsgrid

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.presenter.TvCustomTopPaddingGridPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class TvItemsGridFragment : VerticalGridSupportFragment() {

    /**
     * The factory lambda runs on first access to model and reads the content type from the
     * arguments; requireArguments throws if the fragment was created without a bundle.
     */
    private val model: TvItemsGridViewModel by viewModels {
        val contentType = requireArguments().getParcelable<ItemsPagingSourceFactory.ContentType>(ARG_CONTENT_TYPE)
        val factory = ItemsPagingSourceFactory(contentType)

        TvItemsGridViewModel.Factory(
            pagingSourceFactory = factory::create
        )
    }

    /** Falls back to Screen.NONE when no screen argument is available. */
    private val screen: Screen by lazy(LazyThreadSafetyMode.NONE) {
        // The stored value is parsed with Screen.valueOf, so it has to be an enum constant name,
        // as newInstance writes it; an unknown name makes valueOf throw.
        val screenEnumValueName = arguments?.getString(ARG_SCREEN, Screen.NONE.segmentValue)
        screenEnumValueName?.let { Screen.valueOf(it) } ?: Screen.NONE
    }

    /**
     * This is the parent of the item the grid was opened from; it stays null when newInstance got
     * no itemContext.
     */
    private val contextParent: ContextParent? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable(ARG_CONTEXT_PARENT)
    }

    /**
     * The result is non-null only when a positive collection id and a children type string are
     * both present, so a grid opened from a video gives its cards no parent. The map in onCreate
     * calls this once per card.
     */
    private fun childrenContextParent(): ContextParent? =
        arguments?.getLong(ARG_COLLECTION_ID)?.takeIf { it > 0L }
            ?.let { id ->
                arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT)?.let { type ->
                    ContextParent.from(id, type)
                }
            }

    private fun sendScreenEvent() {
        // Only report the screen while this fragment is visible.
        if (! isVisible) return

        // getLong yields 0 for a missing key, which means no video.
        val videoId: Long? = arguments?.getLong(ARG_VIDEO_ID)?.takeIf { it > 0L }
        // When both ids are present, the collection branch wins; newInstance stores only one of
        // them, chosen by item type.
        val collectionId = arguments?.getLong(ARG_COLLECTION_ID)?.takeIf { it > 0L }

        when {
            collectionId != null -> AnalyticsClient.sendScreenEvent(screen, collectionId, AnalyticsItemType.Collection, contextParent)
            videoId != null -> AnalyticsClient.sendScreenEvent(screen, videoId, AnalyticsItemType.Video, contextParent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        title = args.getString(ARG_TITLE)
        // This parses the same string form that newInstance writes with Converter().toString.
        val thumbnailType = ThumbnailType.Converter().fromString(args.getString(ARG_THUMB_TYPE))
        // VERTICAL and SQUARE thumbnails get 5 columns; every other type gets 4.
        val numColumns = when (thumbnailType) {
            ThumbnailType.VERTICAL,
            ThumbnailType.SQUARE -> CUSTOM_NUM_COLUMNS
            else -> DEFAULT_NUM_COLUMNS
        }

        gridPresenter = TvCustomTopPaddingGridPresenter(numColumns)
        onItemViewClickedListener = object : OnCardItemViewClickedListener {

            // This is resolved on each access, so it follows the current activity; it is null when
            // the activity is not a NavigationController.
            override val navigationController: NavigationController? get() = activity as? NavigationController

            override val itemRouter: ItemRouter = ItemRouter(screen)

            override fun sendItemSelectedAnalytics(
                cardItem: CardItem.Item,
                indexOnRow: Int?,
            ) {
                val itemContext = cardItem.itemContext
                // On the search screen, the event carries the card's position in the adapter and
                // the total count. Any other screen uses the default behaviour with no index.
                when (itemRouter.screen) {
                    Screen.SEARCH -> AnalyticsClient.sendEvent(
                        eventType = PlatformEventType.SEARCH_ITEM_SELECTED,
                        itemId = itemContext.item.id,
                        itemType = if (itemContext.item is OttVideo) AnalyticsItemType.Video else AnalyticsItemType.Collection,
                        videoTitle = if (itemContext.item is OttVideo) itemContext.item.title else null,
                        collectionTitle = if (itemContext.item is Collection) itemContext.item.title else null,
                        selectedIndex = (adapter as PagingObjectAdapter<*>).items.indexOf(cardItem),
                        totalCount = model.itemsCount
                    )
                    else -> super.sendItemSelectedAnalytics(cardItem, null)
                }
            }
        }

        val cardConfig = CardPresenter.Config(
            type = thumbnailType
        )

        val cardPresenter = CardPresenter.getInstance(cardConfig)
        val adapter = PagingObjectAdapter<CardItem.Item>(cardPresenter)
        this.adapter = adapter

        // The nested blocks use viewLifecycleOwner, which does not exist during onCreate; starting
        // them inside launchWhenStarted delays that access until the view has been created.
        lifecycleScope.launchWhenStarted {

            launch {
                adapter.loadStateFlow
                    .collectLatest { loadState ->
                        when (loadState.refresh) {
                            // Only the refresh state drives the spinner, so append and prepend
                            // loads while scrolling do not show it.
                            LoadState.Loading -> progressBarManager.show()
                            else -> progressBarManager.hide()
                        }
                    }
            }

            launch {

                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {

                    // collectLatest drops an older PagingData when a new one arrives. index is
                    // local to each PagingData, so numbering restarts at 0 and rises as pages are
                    // mapped; for example, the first three cards get itemIndex 0, 1 and 2, each
                    // with the itemsCount current at mapping time.
                    model.itemsPagingDataFlow.collectLatest { pagingData ->
                        var index = 0
                        val cardItemsData = pagingData.map { item ->
                            val itemContext = ItemContext(
                                item = item,
                                parent = childrenContextParent()?.apply {
                                    itemIndex = index++
                                    itemsTotal = model.itemsCount
                                },
                            )
                            CardItem.Item(itemContext)
                        }
                        adapter.submitData(cardItemsData)
                    }
                }
            }

            launch {

                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {

                    // The subtitle view is looked up inside the title view; if it is missing, the
                    // count is simply not shown.
                    val itemCountTextView: TextView? = titleView?.findViewById(tv.vhx.R.id.subtitle_text)
                    model.itemsCountFlow.collectLatest { count ->
                        itemCountTextView?.text = when {
                            // For example, a count of 12 is formatted into the plural string,
                            // while 0 or a negative value clears the text.
                            count > 0 -> getString(tv.vhx.R.string.general_item_detail_item_plural_text, count)
                            else -> ""
                        }
                    }
                }
            }

            launch {
                // This collects only while RESUMED, so changes that happen in the background cause
                // no rebind until the fragment resumes.
                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    AccessApiClient.unlockedProductIdsLiveData
                        .asFlow()
                        .drop(1) // Skip the current value; only react to later changes.
                        .collectLatest {
                            // Every card in the adapter is rebound, so the presenter runs again
                            // after the set of unlocked products changes.
                            adapter.notifyItemRangeChanged(0, adapter.size())
                        }
                }
            }
        }
    }

    /**
     * sendScreenEvent also checks isVisible, so only the transition to shown can report.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            sendScreenEvent()
        }
    }

    /**
     * A fragment that resumes while hidden sends nothing here; it reports later, through
     * onHiddenChanged.
     */
    override fun onResume() {
        super.onResume()
        sendScreenEvent()
    }

    companion object {
        private const val ARG_TITLE = "arg_title"
        private const val ARG_CONTENT_TYPE = "content_type"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_CONTEXT_PARENT = "arg_context_parent"
        private const val ARG_COLLECTION_ID = "arg_collection_id"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_CHILDREN_CONTEXT_PARENT = "arg_children_context_parent"
        private const val ARG_THUMB_TYPE = "arg_thumb_type"

        private const val DEFAULT_NUM_COLUMNS = 4
        private const val CUSTOM_NUM_COLUMNS = 5

        /**
         * With a null itemContext, the bundle holds only the content type, title, screen and the
         * default thumbnail type, so no screen event is ever sent.
         */
        fun newInstance(
            itemContext: ItemContext<Item>?,
            title: String,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType,
        ): TvItemsGridFragment = TvItemsGridFragment()
            .apply {
                arguments = Bundle()
                    .apply {
                        // Only a Collection or an OttVideo stores an id; any other item type
                        // stores none.
                        when (val item = itemContext?.item) {
                            is Collection -> putLong(ARG_COLLECTION_ID, item.id)
                            is OttVideo -> putLong(ARG_VIDEO_ID, item.id)
                        }
                        itemContext?.let {
                            putParcelable(ARG_CONTEXT_PARENT, itemContext.parent)
                            // sendScreenEvent does not use this type. It is combined with the
                            // collection id in childrenContextParent to build each card's parent.
                            putString(ARG_CHILDREN_CONTEXT_PARENT, ContextParent.from(itemContext)?.type)
                        }
                        putParcelable(ARG_CONTENT_TYPE, contentType)
                        putString(ARG_TITLE, title)
                        // The enum name is stored so that Screen.valueOf can read it back in the
                        // screen property.
                        putString(ARG_SCREEN, screen.name)
                        val type: ThumbnailType = when (val item = itemContext?.item) {
                            is Collection -> item.thumbnailTypeOrDefault
                            else -> ThumbnailType.DEFAULT
                        }
                        // Items that are not collections use ThumbnailType.DEFAULT, which onCreate
                        // maps to a column count and card style.
                        putString(ARG_THUMB_TYPE, ThumbnailType.Converter().toString(type))
                    }
            }
    }

}
