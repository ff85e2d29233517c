/*
 * Shows the details of one item on TV. newInstance stores the item's id, kind and context parent
 * as arguments; the view model loads the item from them and exposes one state flow. While the view
 * is started, that flow is collected three ways: paging data goes into the rows adapter, a new
 * item context fetches the parent's title for the overview row, and changes to call to actions, My
 * List, live status, error or loading update the overview row, the spinner and the error screen.
 * Card clicks use the shared card listener. Call to action clicks play, purchase, or go through
 * CallToActionRouter.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.row.ItemDetailsOverviewPresenter
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.api.models.collection.Collection as CollectionItem

/**
 * The TV details screen of an item (video, collection, live event or product): an overview row
 * with its call to actions and My List button, then the item's rows of cards.
 */
class TvItemDetailsFragment : RowsSupportFragment() {

    /**
     * The load is built from the arguments, so they must be set through newInstance before model
     * is first read. requireArguments throws otherwise.
     */
    private val model: TvItemDetailsViewModel by viewModels {
        TvItemDetailsViewModel.Factory(loadItemContext(requireArguments()))
    }

    /**
     * Rows are presented by class. The overview presenter sends call to action clicks to
     * onCallToActionClicked and its My List button to model.toggleMyList.
     */
    private val rowsAdapter by lazy {
        PagingObjectAdapter<Row>(
            ClassPresenterSelector()
                .addClassPresenter(ItemDetailsOverviewRow::class.java, ItemDetailsOverviewPresenter(::onCallToActionClicked) { model.toggleMyList() })
                .addClassPresenter(ListRow::class.java, NoShadowListRowPresenter.getInstance())
                .addClassPresenter(CollectionItemsListRow::class.java, NoShadowListRowPresenter.getInstance())
        )
    }

    /**
     * The rows, an error container and a centred spinner are stacked in one FrameLayout. The error
     * fragment is placed in the container by its id.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rows = super.onCreateView(inflater, container, savedInstanceState)
        return FrameLayout(inflater.context).apply {
            addView(rows)
            addView(FrameLayout(context).apply { id = R.id.tv_details_error_container })
            addView(ProgressBar(context).apply { id = R.id.tv_details_progress }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = rowsAdapter
        onItemViewClickedListener = object : OnCardItemViewClickedListener {
            // These getters read the model and the activity on every click instead of keeping a
            // copy.
            override val itemRouter get() = model.itemRouter
            override val navigationController get() = activity as? NavigationController
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and starts again each time the view is started.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels the previous submitData, which would otherwise suspend for
                // as long as its data stays current. distinctUntilChanged skips resubmitting the
                // same paging data when other fields change.
                launch { model.itemViewState.map { it.pagingData }.distinctUntilChanged().collectLatest { rowsAdapter.submitData(it) } }
                launch {
                    // Only a new, non-null item context loads the parent. Its answer may arrive
                    // off the main thread, so the row update is posted to the UI thread.
                    model.itemViewState.map { it.itemContext }.distinctUntilChanged().collect {
                        if (it != null) model.loadParentMetaData { parent, _ ->
                            activity?.runOnUiThread { model.itemDetailsOverviewRow?.let { row -> row.parentTitle = parent?.title; notifyRowChanged(row) } }
                        }
                    }
                }
                // Reacts only when one of these five fields changes. For example, a change to
                // isLoading alone still updates the spinner.
                model.itemViewState.distinctUntilChangedBy { listOf(it.ctas, it.isOnMyList, it.liveStatus, it.error, it.isLoading) }
                    .collect { state ->
                        view.findViewById<View>(R.id.tv_details_progress).visibility = if (state.isLoading) View.VISIBLE else View.GONE
                        // Until the view model has an overview row, only the spinner and the error
                        // screen are updated.
                        model.itemDetailsOverviewRow?.let { row ->
                            row.ctas = state.ctas.orEmpty()
                            row.isOnMyList = state.isOnMyList
                            row.liveStatus = state.liveStatus
                            // The overview row's fields were changed in place, so it must be
                            // rebound for the change to show.
                            notifyRowChanged(row)
                        }
                        // The full error screen shows only when no item context has loaded. An
                        // error after the item has loaded leaves the details on screen.
                        if (state.error != null && state.itemContext == null) {
                            showErrorFragment(R.id.tv_details_error_container) { model.refresh() }
                        } else {
                            removeErrorFragment(null)
                        }
                    }
            }
        }
    }

    private fun notifyRowChanged(row: ItemDetailsOverviewRow) {
        // The row is looked up among the loaded items. If it has not loaded yet, the index is -1
        // and nothing is notified.
        rowsAdapter.items.indexOf(row).takeIf { it >= 0 }?.let { rowsAdapter.notifyItemRangeChanged(it, 1) }
    }

    override fun onResume() {
        super.onResume()
        // Collections are reported as Collection, and every other item, including live events and
        // products, as Video.
        model.itemViewState.value.item?.let { item ->
            val type = if (item is CollectionItem) AnalyticsItemType.Collection else AnalyticsItemType.Video
            AnalyticsClient.sendScreenEvent(model.screen, item.id, type, model.itemViewState.value.contextParent)
        }
        // Access may have changed (sign in, purchase) while away.
        model.loadCtasAndMyListStatus()
        // The live check runs only while resumed and is stopped in onPause.
        model.startLiveCheck()
    }

    override fun onPause() {
        model.stopLiveCheck()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Coming back from hidden re-reads access, as onResume does.
        if (!hidden) model.loadCtasAndMyListStatus()
    }

    private fun onCallToActionClicked(callToAction: CallToAction) {
        // Ignored unless the host is TvHomeActivity.
        val activity = activity as? TvHomeActivity ?: return
        // Playback and purchase go straight to TvHomeActivity. Any other call to action goes
        // through CallToActionRouter, which leads to a gate, or to None for the informative
        // buttons.
        when (callToAction) {
            is CallToAction.Purchase -> activity.showPurchase(callToAction.itemContext)
            is CallToAction.StartWatching -> activity.play(callToAction.itemContext)
            is CallToAction.ResumeWatching -> activity.play(callToAction.itemContext)
            is CallToAction.WatchLive -> activity.play(callToAction.itemContext)
            else -> activity.navigateTo(CallToActionRouter(model.screen).getTargetFor(callToAction))
        }
    }

    companion object {
        private const val ARG_ID = "arg_item_id"
        private const val ARG_KIND = "arg_item_kind"
        private const val ARG_PARENT = "arg_context_parent"

        /**
         * The kind string decides which API call loads the item.
         */
        private const val VIDEO = "video"
        private const val LIVE_EVENT = "live_event"
        private const val COLLECTION = "collection"
        private const val PRODUCT = "product"

        /** The details of the item a [NavigationTarget] (video, live event, collection, product) names. */
        fun newInstance(target: NavigationTarget): TvItemDetailsFragment {
            // Only video, live event, collection and product targets have a details screen. Gates
            // and None throw.
            val (id, kind, parent) = when (target) {
                is NavigationTarget.Video -> Triple(target.videoId, VIDEO, target.contextParent)
                is NavigationTarget.LiveEvent -> Triple(target.liveEventId, LIVE_EVENT, target.contextParent)
                is NavigationTarget.Collection -> Triple(target.collectionId, COLLECTION, target.contextParent)
                is NavigationTarget.Product -> Triple(target.productId, PRODUCT, target.contextParent)
                else -> throw IllegalArgumentException("No TV details for $target")
            }
            return TvItemDetailsFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_ID, id)
                    putString(ARG_KIND, kind)
                    // The parent may be null, and loadItemContext then reads it back as null.
                    putParcelable(ARG_PARENT, parent)
                }
            }
        }

        private fun loadItemContext(args: Bundle): Single<ItemContext<Item>> {
            val id = args.getLong(ARG_ID)
            val parent = args.getParcelable<ContextParent>(ARG_PARENT)
            val api = BrandInteractor.siteApiClient
            // A missing or unknown kind falls back to loading a collection.
            val item: Single<out Item> = when (args.getString(ARG_KIND)) {
                // The video call gives a stream. lastOrError keeps its last emission as the item
                // and fails if it emits none.
                VIDEO -> api.video(id).get().lastOrError()
                LIVE_EVENT -> api.liveEvent(id).get()
                PRODUCT -> api.product(id).get()
                else -> api.collection(id).get()
            }
            // The loaded item is cast to Item and paired with the parent from the arguments.
            return item.map { ItemContext(it as Item, parent) }
        }
    }
}
