/*
 * Builds the TV home screen as a Leanback browse layout whose header sidebar lists Search,
 * Explore, Library, a divider and Settings. Each page row is turned into its content fragment by
 * the factory registered in onCreate, keyed by the header id constants. setupUiElements attaches
 * the lazily built rows adapter, selects Explore and collapses the sidebar. Screen analytics go
 * out when the headers transition stops or the fragment is shown again, and only while a page
 * rather than the sidebar is showing.
 */
package tv.vhx.tv.home

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.util.Branded

class TvHomeFragment : BrowseSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Lazy so getString in createRows runs only when the adapter is first needed; inside apply,
     * setBrowseTransitionListener resolves to this fragment, not the adapter.
     */
    private val rowsAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter()).apply {
            addAll(0, createRows())
            setBrowseTransitionListener(object : BrowseSupportFragment.BrowseTransitionListener() {
                override fun onHeadersTransitionStop(withHeaders: Boolean) {
                    // sendScreenEvent checks isShowingHeaders itself, so opening the sidebar sends
                    // nothing.
                    sendScreenEvent()
                }
            })
        }
    }

    private val fragmentAdapter by lazy { BrowseSupportFragment.MainFragmentAdapter(this) }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = fragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this registration BrowseSupportFragment has no way to turn a PageRow into a
        // content fragment.
        mainFragmentRegistry.registerFragment(
            PageRow::class.java,
            PageRowFragmentFactory()
        )
        // After a restart (sign out, API switch) the home opens on Explore as at first: a restored page would stay shown.
        childFragmentManager.findFragmentById(R.id.scale_frame)?.let { childFragmentManager.beginTransaction().remove(it).commitNow() }
    }

    override fun onCreateHeadersSupportFragment(): HeadersSupportFragment {
        // The divider row is not a PageRow, so the header list needs its own presenter for it; if
        // the selector is not a ClassPresenterSelector, the presenter is not added.
        return LogoHeaderFragment().apply {
            (presenterSelector as? ClassPresenterSelector)?.addClassPresenter(
                SettingsDividerRow::class.java,
                SettingsDividerPresenter()
            )
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            sendScreenEvent()
        }
    }

    override fun onResume() {
        super.onResume()
        homeActivity?.updatePermission()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prepare must come before the adapter is set, and start after it.
        prepareEntranceTransition()
        setupUiElements()
        startEntranceTransition()
    }

    private fun createRows(): List<Row> = listOf(
        PageRow(HeaderItem(SEARCH_FRAGMENT_ID, getString(R.string.general_section_search_text))),
        PageRow(HeaderItem(EXPLORE_FRAGMENT_ID, getString(R.string.general_menu_explore_text))),
        PageRow(HeaderItem(LIBRARY_FRAGMENT_ID, getString(R.string.general_menu_library_text))),
        SettingsDividerRow(),
        PageRow(HeaderItem(SETTINGS_FRAGMENT_ID, getString(R.string.settings_title_text)))
    )

    private val homeActivity get() = activity as? TvHomeActivity

    /**
     * The result reports only whether the id was found, and it is returned at once, before any
     * delayed selection. If the view is gone, the delayed selection is dropped.
     */
    fun setSelectedTab(tabId: Long): Boolean {
        val position = findRowPosition(tabId)
        if (!isShowingHeaders) {
            startHeadersTransition(true)
            // Select only after the headers transition has had time to run
            view?.postDelayed({
                selectedPosition = position
            }, 450)
        } else {
            selectedPosition = position
        }
        return position != TAB_NOT_FOUND
    }

    /**
     * Linear scan of the attached adapter by header id. With the rows from createRows, Library (id
     * 2) is found at index 2.
     */
    fun findRowPosition(rowId: Long): Int {
        for (index in 0 until adapter.size()) {
            if ((adapter[index] as Row).headerItem?.id == rowId) {
                return index
            }
        }
        return TAB_NOT_FOUND
    }

    private fun setupUiElements() {
        // Ids with no matching row give TAB_NOT_FOUND.
        enableMainFragmentScaling(false)
        adapter = rowsAdapter
        // Passing false selects Explore without a smooth-scroll animation.
        setSelectedPosition(findRowPosition(EXPLORE_FRAGMENT_ID), false)
        startHeadersTransition(true)
        // The headers start collapsed, so the user lands on the Explore page.
        headersState = HEADERS_HIDDEN
        brandColor = Branded.sidebarColor
    }

    internal fun sendScreenEvent() {
        // For example, position 2 with the sidebar closed maps to Library and sends
        // Screen.LIBRARY. The divider row, a negative position or an unmapped id send nothing.
        selectedPosition.takeIf { it >= 0 && !isShowingHeaders }
            ?.let { rowsAdapter[it] as? PageRow }
            ?.let { pageRow ->
                val screen = pageRow.headerItem.id.let {
                    (when (it) {
                        SEARCH_FRAGMENT_ID -> Screen.SEARCH
                        EXPLORE_FRAGMENT_ID -> Screen.BROWSE
                        LIBRARY_FRAGMENT_ID -> Screen.LIBRARY
                        SETTINGS_FRAGMENT_ID -> Screen.SETTINGS
                        else -> null
                    })
                }
                screen?.let {
                    AnalyticsClient.sendScreenEvent(it)
                }
            }
    }

    @Suppress("DEPRECATION")
    class LogoHeaderFragment : HeadersSupportFragment() {
        /**
         * Ignores the given offset and aligns the header list to both window edges instead.
         */
        override fun setAlignment(windowAlignOffsetTop: Int) {
            verticalGridView?.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE)
        }
    }

    class PageRowFragmentFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        /**
         * Each page fragment is created at most once per factory and then returned again on later
         * selections of the same row.
         */
        private val searchFragment by lazy { TvSearchFragment() }
        private val browseFragment by lazy { TvBrowseFragment() }
        private val libraryFragment by lazy { TvLibraryFragment() }
        private val settingsFragment by lazy { TvSettingsFragment() }

        override fun createFragment(row: Any): Fragment =
            when ((row as Row).headerItem.id) {
                SEARCH_FRAGMENT_ID -> searchFragment
                EXPLORE_FRAGMENT_ID -> browseFragment
                LIBRARY_FRAGMENT_ID -> libraryFragment
                SETTINGS_FRAGMENT_ID -> settingsFragment
                else -> throw Exception("Invalid HeaderItem id")
            }
    }

    companion object {
        /**
         * These ids link createRows, the factory and sendScreenEvent, so they must stay distinct.
         */
        const val SEARCH_FRAGMENT_ID = 0L
        const val EXPLORE_FRAGMENT_ID = 1L
        const val LIBRARY_FRAGMENT_ID = 2L
        const val SETTINGS_FRAGMENT_ID = 3L

        /**
         * Negative so it can never match a real row index.
         */
        const val TAB_NOT_FOUND = -1
    }
}
