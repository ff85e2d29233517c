/*
 * Shows the videos that match one metadata key and value, with the query and analytics details
 * kept in the fragment's arguments bundle so they survive recreation. The view model reads the
 * query through a lambda over those arguments, and the adapter receives its paged lists from the
 * view model once startObserving has linked them to the view's lifecycle. Network state switches
 * between a full-screen loading view, a trailing loading row and a retryable error view. A screen
 * analytics event is sent at most once until the video details report DISMISSED, which allows it
 * again.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import io.reactivex.Single
import java.util.Locale
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.Pagination
import tv.vhx.api.response.ResultsPage
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.setPadding
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.NetworkState
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkErrorView
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.VideoDetailsFragment.VideoDetailUiStateListener

/**
 * Also listens to the video details panel so a close requested from the toolbar can finish once
 * the panel expands.
 */
class MetadataSearchFragment : Fragment(), VideoDetailUiStateListener {

    companion object {
        const val TAG = "tv.vhx.video.metadata.MetadataSearchFragment"
        const val METADATA_QUERY_KEY = "query_key"
        const val METADATA_QUERY_VALUE = "query_value"
        private const val CONTEXT_PARENT_EXTRA = "MetadataSearchFragment.contextParent"
        private const val ITEM_ID = "item_id"
        private const val ITEM_TYPE = "item_type"

        /**
         * bundleOf stores itemType as a Serializable and a null contextParent as a null entry;
         * assigning arguments runs the setArguments override below.
         */
        fun newInstance(
            metadata: SearchableMetadata,
            itemId: Long,
            itemType: AnalyticsItemType,
            contextParent: ContextParent? = null
        ) = MetadataSearchFragment().apply {
            arguments = bundleOf(
                METADATA_QUERY_KEY to metadata.queryKey,
                METADATA_QUERY_VALUE to metadata.queryValue,
                ITEM_ID to itemId,
                ITEM_TYPE to itemType,
                CONTEXT_PARENT_EXTRA to contextParent
            )
        }
    }

    private var loadingView: RelativeLayout? = null
    private var networkErrorView: NetworkErrorView? = null
    private var toolbar: Toolbar? = null

    /**
     * The lambda looks keys up in the current arguments whenever the model calls it, so later
     * argument edits reach the model; errors passed to the second lambda are ignored.
     */
    private val model: MetadataSearchViewModel by viewModels {
        MetadataSearchViewModel.Factory(
            { key: String -> arguments?.getString(key) },
            { _: Throwable -> }
        )
    }

    val screen = Screen.METADATA_SEARCH
    private val itemRouter = ItemRouter(screen)

    /**
     * Set only when the toolbar close runs outside a CollectionDetailsFragment, and acted on when
     * the details panel reports EXPANDED.
     */
    private var shouldDismissFragment: Boolean = false

    private val adapter = MetadataSearchAdapter { action ->
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                val target = itemRouter.getTargetFor(action.itemContext)
                (activity as? NavigationController)?.navigateTo(target)

                // close current metadata search
                if (parentFragment is CollectionDetailsFragment)
                    // Inside a CollectionDetailsFragment the search is popped right after
                    // navigating; elsewhere it stays on the back stack.
                    parentFragmentManager.popBackStackAllowingStateLoss()
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                context?.let {
                    val controller = ItemActionsController { screen }
                    ItemActionsDialog.showActionsDialog(it, controller, action.itemContext)
                }
            }
            else -> {
                // Other actions not handled
            }
        }
    }

    /**
     * Observing with the fragment itself as owner keeps this observer for the fragment's whole
     * life, so it can attach the data observers to each new view lifecycle owner.
     */
    fun startObserving() {
        viewLifecycleOwnerLiveData.observe(this, lifeCycleOwnerObserver)
    }

    private fun sendScreenEvent() {
        if (!isScreenEventDispatched) {
            // An item id of 0 or less, including the 0 returned for a missing key, is sent as
            // null.
            AnalyticsClient.sendScreenEvent(screen, arguments?.getLong(ITEM_ID)?.takeIf { it > 0 }, arguments?.getSerializable(ITEM_TYPE) as AnalyticsItemType, arguments?.getParcelable(CONTEXT_PARENT_EXTRA))
            isScreenEventDispatched = true
        }
    }

    /**
     * Does nothing but refreshIfEmpty when both key and value equal the stored ones. Otherwise it
     * edits the existing bundle in place, which does not run the setArguments override, then
     * clears the list and reloads.
     */
    fun setMetadata(metadata: SearchableMetadata, itemId: Long, itemType: AnalyticsItemType, contextParent: ContextParent? = null) {
        val queryValue = metadata.queryValue
        if (metadata.queryKey != arguments?.getString(METADATA_QUERY_KEY) || queryValue != arguments?.getString(METADATA_QUERY_VALUE)) {
            toolbar?.title = queryValue.capitalize(Locale.getDefault())

            requireArguments().let {
                it.putString(METADATA_QUERY_KEY, metadata.queryKey)
                it.putString(METADATA_QUERY_VALUE, metadata.queryValue)
                it.putLong(ITEM_ID, itemId)
                it.putSerializable(ITEM_TYPE, itemType)
                it.putParcelable(CONTEXT_PARENT_EXTRA, contextParent)
            }

            // Clearing first keeps results of the previous query from showing while the new one
            // loads.
            adapter.submitList(null)
            model.refresh()
        } else {
            refreshIfEmpty()
        }
    }

    private fun setupToolbar() {
        toolbar?.let {
            it.title = requireArguments().getString(METADATA_QUERY_VALUE)?.capitalize(Locale.getDefault())
        }

        toolbar?.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_close_metadata_search -> {
                    if (parentFragment is CollectionDetailsFragment)
                        parentFragmentManager.popBackStackAllowingStateLoss()
                    else {
                        shouldDismissFragment = true
                        // The flag makes onVideoDetailUiStateChanged remove this fragment when the
                        // panel reaches EXPANDED.
                        activity?.onBackPressed()
                    }
                }
            }
            // Returning false reports the menu click as not consumed.
            false
        }
    }

    private fun hideNetworkErrorView() {
        networkErrorView?.dismiss(false)
        networkErrorView?.visibility = View.GONE
    }

    private fun showNetworkErrorView() {
        when {
            // If the error view is already up, this is a failed retry, so only its loading spinner
            // is stopped.
            networkErrorView?.visibility == View.VISIBLE ->
                networkErrorView?.stopLoading()
            else -> {
                networkErrorView?.apply {
                    alpha = 0f
                    // Fades in over 200 ms; the view becomes visible as the fade starts and is
                    // raised above siblings when it ends.
                    animate().alpha(1f).setDuration(200).withStartAction {
                        visibility = View.VISIBLE
                    }.withEndAction {
                        bringToFront()
                    }.start()
                }
            }
        }
    }

    fun dispose() = model.dispose()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_metadata_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        setupToolbar()

        networkErrorView = view.findViewById(R.id.networkErrorView)
        loadingView = view.findViewById(R.id.loadingView)

        view.findViewById<RecyclerView>(R.id.searchResultRecyclerView).apply {
            layoutManager = SafeLinearLayoutManager(this@MetadataSearchFragment.context)
            // Bottom padding is the collapsed video-detail height dimension plus the 8dp margin
            // dimension.
            setPadding(bottom = resources.getDimensionPixelOffset(R.dimen.video_detail_collapsed_height_size) + resources.getDimensionPixelOffset(R.dimen.margin_8dp))
            adapter = this@MetadataSearchFragment.adapter
        }

        // Showing the spinner before the result arrives lets a repeated failure reach the
        // stopLoading branch of showNetworkErrorView.
        networkErrorView?.setOnRetryButtonListener {
            model.refresh()
            networkErrorView?.startLoading()
        }
    }

    /**
     * An empty adapter is taken as "nothing loaded yet", so an existing result list is not fetched
     * again.
     */
    fun refreshIfEmpty() {
        if (adapter.itemCount == 0) {
            model.refresh()
        }
    }

    private var isScreenEventDispatched: Boolean = false

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // The model update waits until the fragment is resumed and runs only when both query key
        // and query value are present.
        lifecycleScope.launchWhenResumed {
            when {
                args?.containsKey(METADATA_QUERY_KEY) == true && args.containsKey(METADATA_QUERY_VALUE) ->
                    model.setMetadata(
                        args.getString(METADATA_QUERY_KEY)!!,
                        args.getString(METADATA_QUERY_VALUE)!!
                    )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment sends no screen event; onVideoDetailUiStateChanged can send it later.
        if (isVisible) {
            sendScreenEvent()
        }
    }

    override fun onVideoDetailUiStateChanged(currentState: VideoDetailsFragment.VideoDetailUiStateListener.UiState) {
        // A close was requested while the video details were collapsed: remove this fragment once they expand
        if (currentState == VideoDetailUiStateListener.UiState.EXPANDED && shouldDismissFragment) {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
        if (!isVisible) return
        when (currentState) {
            VideoDetailUiStateListener.UiState.EXPANDED,
            VideoDetailUiStateListener.UiState.COLLAPSED -> sendScreenEvent()
            // Resetting the flag lets the next EXPANDED or COLLAPSED state send a new screen
            // event.
            VideoDetailUiStateListener.UiState.DISMISSED -> isScreenEventDispatched = false
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Lazy so that a single observer instance is registered. The view lifecycle owner live data
     * emits null when the view is destroyed, which the null check skips.
     */
    private val lifeCycleOwnerObserver: Observer<LifecycleOwner> by lazy {
        Observer { lifecycleOwner ->
            if (lifecycleOwner != null) {
                model.videos.observe(lifecycleOwner, adapter::submitList)
                model.networkState.observe(lifecycleOwner) { networkState ->
                    when (networkState.status) {
                        // The first page shows the full-screen loading view; later pages show a
                        // loading row at the end of the list.
                        NetworkState.Status.RUNNING -> when {
                            adapter.itemCount == 0 -> loadingView?.visibility = View.VISIBLE
                            else -> adapter.showLoadingItem()
                        }
                        NetworkState.Status.SUCCESS -> {
                            loadingView?.visibility = View.GONE
                            adapter.hideLoadingItem()
                            hideNetworkErrorView()
                        }
                        NetworkState.Status.FAILED -> {
                            loadingView?.visibility = View.GONE
                            showNetworkErrorView()
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or blank key yields an empty page without a network call; a missing value is searched
     * as an empty string.
     */
    private fun searchPage(page: Int): Single<ResultsPage> {
        val args = requireArguments()
        val key = args.getString(METADATA_QUERY_KEY)
        // Without a metadata key there is nothing to search for
        return if (!key.isNullOrBlank()) {
            val value = args.getString(METADATA_QUERY_VALUE) ?: ""
            BrandInteractor.siteApiClient.searchApi.videos(
                metadata = SearchableMetadataImpl(key, value),
                page = page
            )
        } else {
            Single.just(ResultsPage(emptyList(), Pagination.empty))
        }
    }

    /**
     * Returns an empty result for any page number.
     */
    private fun emptySearchPage(@Suppress("UNUSED_PARAMETER") page: Int): Single<ResultsPage> {
        return Single.just(ResultsPage(emptyList(), Pagination.empty))
    }

    /**
     * A null bundle leaves the current query unchanged; otherwise its values go through
     * setMetadata, which reloads only when key or value differ.
     */
    private suspend fun setArgumentsMetadata(args: Bundle?) {
        args?.let {
            setMetadata(
                metadata = argsSearchableMetadata(it),
                itemId = it.getLong(ITEM_ID),
                itemType = it.getSerializable(ITEM_TYPE) as AnalyticsItemType,
                contextParent = it.getParcelable<ContextParent>(CONTEXT_PARENT_EXTRA)
            )
        }
    }
}
