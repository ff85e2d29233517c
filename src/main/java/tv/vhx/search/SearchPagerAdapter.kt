/*
 * Two-page search results pager: page 0 shows videos and page 1 shows collections. Each page is a
 * RecyclerView built in instantiateItem, bound to the adapter at the same index, and kept in
 * pagesRecyclerView by position. Tablets use a grid with 2 spans in landscape and 1 otherwise, and
 * phones use a linear layout. onConfigurationChanged re-applies the grid only to pages that have
 * been created.
 */
package tv.vhx.search

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.extension.setPadding
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager

class SearchPagerAdapter(
    onItemAction: (VHXListItemHolder.ListItemAction) -> Unit,
    onNetworkErrorHandler: () -> Unit
) : PagerAdapter() {

    private val isTablet = Device.type == Device.Type.TABLET

    /**
     * Slots start as null and are filled as pages are instantiated; the list's size of 2 also sets
     * getCount.
     */
    private val pagesRecyclerView = mutableListOf<RecyclerView?>(null, null)

    val videoAdapter = SearchAdapter(R.string.search_no_results_text, onItemAction, onNetworkErrorHandler)
    val collectionAdapter = SearchAdapter(R.string.search_no_results_text, onItemAction, onNetworkErrorHandler)

    /**
     * Order must match page positions: index 0 is videos and index 1 is collections, as in
     * getPageTitle.
     */
    private val adapters = listOf<SearchAdapter>(videoAdapter, collectionAdapter)

    private fun updateLayoutManager(recyclerView: RecyclerView?) {
        // A page that has not been instantiated yet is still null and is skipped here.
        val context = recyclerView?.context ?: return
        val orientation = VHXApplication.context.resources.configuration.orientation

        val spanCount = when(orientation) {
            ORIENTATION_LANDSCAPE -> 2
            else -> 1
        }

        val layoutManager = GridLayoutManager(context, spanCount)
        // A lone placeholder row (empty or error state) takes the full width
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // When the adapter has 0 or 1 items, each item spans every column; with 2 spans and
            // one placeholder row, it gets span size 2.
            override fun getSpanSize(position: Int): Int =
                if ((recyclerView.adapter?.itemCount ?: 0) <= 1) layoutManager.spanCount else 1
        }
        recyclerView.layoutManager = layoutManager

    }

    private fun updateLayoutManagers() = pagesRecyclerView.forEach { recyclerView ->
        updateLayoutManager(recyclerView)
    }

    override fun getCount(): Int = pagesRecyclerView.size

    override fun getPageTitle(position: Int): CharSequence {
        // Any position other than 0 gets the collections title.
        if (position == 0) {
            return VHXApplication.getString(R.string.general_item_detail_videos_section_title_text)
        } else {
            return VHXApplication.getString(R.string.general_item_detail_collections_section_title_text)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val recyclerView = RecyclerView(container.context).apply {
           layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
           // Lets the last items scroll up through the 64dp bottom padding instead of being
           // clipped.
           clipToPadding = false
           val bottomPadding = context.resources.getDimensionPixelSize(R.dimen.margin_64dp)
           setPadding(bottom = bottomPadding)
        }

        recyclerView.adapter = adapters[position]

        pagesRecyclerView[position] = recyclerView

        if (isTablet) {
            updateLayoutManager(recyclerView)
        } else {
            recyclerView.layoutManager = SafeLinearLayoutManager(recyclerView.context)
        }

        container.addView(recyclerView)

        return recyclerView
    }

    /**
     * The object returned from instantiateItem is the RecyclerView itself, so identity comparison
     * is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    fun onConfigurationChanged() {
        if (isTablet) {
            updateLayoutManagers()
        }
    }

}
