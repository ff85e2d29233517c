/*
 * Builds the browse screen in code as a ScrollView around a vertical LinearLayout, then fills it
 * each time browsePage emits a page number. Emissions are collected for the view's lifetime and
 * handed to load. load cancels the previous requests, fetches that browse page off the main thread
 * and rebuilds the rows on the main thread. When the page's first item is a collection, a featured
 * carousel goes first. The carousel fetches its own items and gets its adapter later. Both
 * requests share disposables, so a new load or the view's destruction cancels them.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.AutoScrollableRecyclerView
import tv.vhx.browse.RefreshableFlowSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.SafeLinearLayoutManager
import kotlinx.coroutines.launch

/**
 * The browse tab: the site's top-level collections (and items), one row each; tapping opens it.
 * The first collection is featured above them as a carousel of its items, which scrolls by itself
 * when auto-scroll is on. Coming back to the app loads the catalogue again.
 */
class HomeBrowseFragment : BaseFragment() {

    override val screen: Screen? = Screen.BROWSE

    /**
     * Holds the subscriptions of the current load and its carousel. It is cleared rather than
     * disposed, so it keeps accepting new ones after a reload or a recreated view.
     */
    private val disposables = CompositeDisposable()

    /** The browse page shown; [RefreshableFlowSource.refresh] re-emits it, which loads it again. */
    private val browsePage = RefreshableFlowSource(1)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply {
            id = R.id.home_browse_list
            orientation = LinearLayout.VERTICAL
        }
        return ScrollView(inflater.context).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collected in the view's lifecycle scope, so collection stops with the view; each emitted
        // page number rebuilds the list.
        viewLifecycleOwner.lifecycleScope.launch { browsePage.flow.collect { load(view.findViewById(R.id.home_browse_list), it) } }
    }

    /**
     * Returning to the app re-emits the current page, which the collector in onViewCreated turns
     * into a fresh load.
     */
    override fun onEnteredForeground() = browsePage.refresh()

    private fun load(list: LinearLayout, page: Int) {
        // Drops any in-flight browse or carousel request, so an older response cannot rebuild the
        // list after this one.
        disposables.clear()
        val padding = resources.getDimensionPixelSize(R.dimen.home_browse_row_padding)
        BrandInteractor.siteApiClient.browse(page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { list.addView(TextView(list.context).apply { setText(R.string.home_browse_load_error_text) }) },
                onSuccess = { page ->
                    list.removeAllViews()
                    (page.items.firstOrNull() as? Collection)?.let { list.addView(featuredCarousel(it), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
                    page.items.forEach { item ->
                        list.addView(TextView(list.context).apply {
                            text = item.title
                            textSize = 18f
                            setPadding(padding, padding, padding, padding)
                            setOnClickListener {
                                // The row opens the item with no parent context, unlike carousel
                                // items, which carry the featured category.
                                homeActivity?.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(ItemContext(item)))
                            }
                        })
                    }
                }
            )
            .addTo(disposables)
    }

    /** The featured collection's items, one a page, in an [AutoScrollableRecyclerView]. */
    private fun featuredCarousel(collection: Collection): RecyclerView {
        val carousel = AutoScrollableRecyclerView(requireContext()).apply {
            id = R.id.home_browse_featured
            layoutManager = SafeLinearLayoutManager(context).apply { orientation = RecyclerView.HORIZONTAL }
        }
        // Items opened from the carousel carry this featured-category parent.
        val parent = ContextParent.Collection.Category(collection.id, featured = true)
        // Only the first emission of page 1 is used. A failure is ignored and leaves the carousel
        // without an adapter, so it shows nothing.
        BrandInteractor.siteApiClient.collection(collection.id).items(1).firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {}, onSuccess = { page -> carousel.adapter = FeaturedAdapter(page.items.map { ItemContext(it, parent) }) })
            .addTo(disposables)
        // Returned before the items arrive; the adapter is set when they do.
        return carousel
    }

    private inner class FeaturedAdapter(val items: List<ItemContext<Item>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        /**
         * Each page spans the carousel's full width at a fixed height, so one item fills the view
         * at a time.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.home_browse_featured_height))
            gravity = Gravity.CENTER
            textSize = 24f
        }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position].item.title
            holder.itemView.setOnClickListener { homeActivity?.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(items[position])) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending requests so no callback touches this view after it is gone.
        disposables.clear()
    }
}
