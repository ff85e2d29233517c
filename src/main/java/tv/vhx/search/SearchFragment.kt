/*
 * Builds the search tab's views in code and switches between two states: the recent searches list
 * and the results pager, with one hidden whenever the other is shown. A query reaches search()
 * from the keyboard's search action, from a tapped recent search, or from a page's retry, which
 * repeats the last query. search() then saves the query as recent, shows the pager, drops any
 * search still running and fills both adapters of the pager when the server answers. Clearing the
 * field brings the recent list back. View references are nulled in onDestroyView, so the null-safe
 * calls skip the views after that.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog

/**
 * The phone search tab: a query field, the recent searches while it is empty, and the results of
 * a search on two pages (videos, collections). A failed search shows the network error on the
 * pages, whose retry searches again.
 */
class SearchFragment : BaseFragment() {

    override val screen: Screen? = Screen.SEARCH

    private val disposables = CompositeDisposable()
    /**
     * The controller reports its actions as coming from the search screen. It belongs to the
     * fragment, not to the view, so it is released in onDestroy.
     */
    private val itemActionsController = ItemActionsController { Screen.SEARCH }
    /**
     * The pager adapter lives as long as the fragment. Its retry callback calls search() with no
     * text, so the last trimmed query is searched again.
     */
    private val pagerAdapter = SearchPagerAdapter(::onItemAction) { search() }
    /**
     * The last query, already trimmed. It stays empty until the first search, and search() does
     * nothing while it is empty.
     */
    private var query = ""
    private var field: EditText? = null
    private var recentList: LinearLayout? = null
    private var results: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pager = ViewPager(context).apply { id = R.id.search_pager; adapter = pagerAdapter }
        results = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TabLayout(context).apply { setupWithViewPager(pager) })
            // A height of 0 with weight 1 gives the pager all the space left under the tabs.
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        recentList = LinearLayout(context).apply { id = R.id.search_recent_list; orientation = LinearLayout.VERTICAL }
        field = EditText(context).apply {
            id = R.id.search_field
            setHint(R.string.search_field_hint)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Returning true consumes every editor action, whatever its id, so any IME action runs
            // the search on the current text.
            setOnEditorActionListener { _, _, _ -> search(text.toString()); true }
            // Only an empty field switches back to the recent list. Typing alone never searches.
            doAfterTextChanged { if (it.isNullOrEmpty()) showRecentSearches() }
        }
        // Recent searches are shown first, so the results pager starts hidden.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(recentList)
            addView(results, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }.also { showRecentSearches() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        field?.requestFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing of the search in flight stops its answer from reaching the adapters once the
        // view is gone.
        disposables.clear()
        field = null
        recentList = null
        results = null
    }

    override fun onDestroy() {
        super.onDestroy()
        itemActionsController.destroy()
    }

    /** Searches the server for [text] (default: the last query) and lists the videos and collections found. */
    private fun search(text: String = query) {
        // The text is trimmed before the empty check, e.g. "  cats " becomes "cats". A text of
        // only spaces is stored as an empty query and returns without searching.
        query = text.trim()
        if (query.isEmpty()) return
        // The query is saved as recent before the request, so it is kept even when the search
        // fails.
        RecentSearch.addRecentSearch(query)
        recentList?.visibility = View.GONE
        results?.visibility = View.VISIBLE
        // Clearing drops any earlier search still running, so only the newest query's answer fills
        // the pages.
        disposables.clear()
        // One request feeds both pages. Collection items go to the collections page and every
        // other item to the videos page. On error, both pages show the retry row.
        BrandInteractor.siteApiClient.searchApi.search(query)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    pagerAdapter.videoAdapter.showNetworkError()
                    pagerAdapter.collectionAdapter.showNetworkError()
                },
                onSuccess = { page ->
                    pagerAdapter.videoAdapter.submitItems(page.items.filter { it !is Collection })
                    pagerAdapter.collectionAdapter.submitItems(page.items.filterIsInstance<Collection>())
                }
            )
            .addTo(disposables)
    }

    /** The recent searches, newest first; tapping one searches it again, its button removes it. */
    private fun showRecentSearches() {
        // Returns with no view, that is before onCreateView or after onDestroyView.
        val list = recentList ?: return
        results?.visibility = View.GONE
        list.visibility = View.VISIBLE
        // The list is rebuilt from scratch on each call, so its rows always match RecentSearch's
        // current list.
        list.removeAllViews()
        RecentSearch.getRecentSearches().forEach { recent ->
            list.addView(LinearLayout(list.context).apply {
                addView(TextView(context).apply {
                    text = recent
                    textSize = 16f
                    setPadding(32, 24, 32, 24)
                    // The field gets the text first. Since that text is not empty, the text
                    // watcher does not switch back to the recent list while the search runs.
                    setOnClickListener { field?.setText(recent); search(recent) }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(ImageButton(context).apply {
                    setImageResource(R.drawable.ic_close_light)
                    contentDescription = getString(R.string.search_recent_remove_description, recent)
                    // After a removal, rebuilding the list drops that row at once.
                    setOnClickListener { RecentSearch.clearRecentSearch(recent); showRecentSearches() }
                })
            })
        }
    }

    private fun onItemAction(action: VHXListItemHolder.ListItemAction) {
        // A selection is opened through ItemRouter only when a home activity is attached, and the
        // options dialog needs a context; otherwise the action is ignored.
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected ->
                homeActivity?.navigateTo(ItemRouter(Screen.SEARCH).getTargetFor(action.itemContext))
            is VHXListItemHolder.ListItemAction.OptionsSelected ->
                context?.let { ItemActionsDialog.showActionsDialog(it, itemActionsController, action.itemContext) }
        }
    }
}
