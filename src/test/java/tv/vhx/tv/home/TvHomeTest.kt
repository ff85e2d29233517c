/*
 * Robolectric tests of the TV home: the sidebar tabs, the browse rows, and the view-all grid
 * reached from a row. Each test builds TvHomeActivity, enters the page with
 * startHeadersTransition(false), then reads the browse fragment's adapter or the grid fragment
 * that replaces it in the home container. card searches a view tree for an ImageCardView by title,
 * so a test can check its position on screen or its lock badge. Clicks go straight to the
 * fragments' item click listeners rather than through key focus.
 */
package tv.vhx.tv.home

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.VerticalGridPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.itemsgrid.TvItemsGridFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class TvHomeTest {

    @Before
    fun setUp() {
        TestApp.start()
    }

    private fun start() = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()

    /**
     * The cast holds only while the home fragment fills the container; after a view-all or item
     * click another fragment replaces it.
     */
    private fun TvHomeActivity.home() = supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvHomeFragment

    /** The card whose title is [title] under [view]. */
    private fun card(view: View?, title: String): ImageCardView? = when {
        view is ImageCardView && view.titleText == title -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { card(view.getChildAt(it), title) }
        else -> null
    }

    @Test
    fun sidebarTurnsThePagesWithAScreenEventAndRefusesAnUnknownTab() {
        val activity = start()
        val home = activity.home()
        // 99 is not a tab id, so setSelectedTab returns false and the current page stays.
        assertFalse(home.setSelectedTab(99))
        // settle runs the pending main-thread work before the next step.
        TestApp.settle()
        assertTrue(home.setSelectedTab(TvHomeFragment.SETTINGS_FRAGMENT_ID))
        TestApp.settle()
        home.startHeadersTransition(false)
        // The settings page shows a line starting with the app version.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).any { it.startsWith("Version ") } })
        // Each analytics post is a pair whose second part is the body, which must name the
        // settings screen.
        assertTrue(TestApp.waitUntil { TestApp.server.analyticsPosts.any { "\"settings\"" in it.second } })
        home.setSelectedTab(TvHomeFragment.SEARCH_FRAGMENT_ID)
        TestApp.settle()
        // The safe call together with == true treats a missing search bar as not shown.
        assertTrue(activity.findViewById<View>(R.id.searchBar)?.isShown == true)
    }

    @Test
    fun aRowOfMoreThanTenEndsInViewAllWhoseGridLoadsTheNextPageAsItIsReached() {
        val activity = start()
        activity.home().startHeadersTransition(false)
        val browse = activity.home().childFragmentManager.fragments.filterIsInstance<TvBrowseFragment>().single()
        // The browse page has four rows once its content has loaded; the Shorts row is at index 3.
        assertTrue(TestApp.waitUntil { browse.adapter.size() == 4 })
        val shorts = browse.adapter[3] as CollectionItemsListRow
        assertTrue(TestApp.waitUntil { shorts.itemsSource.items.value.size == 11 }) // ten items, then "view all"
        // Index 10 is the eleventh card, the one after the ten items.
        val viewAll = shorts.itemsSource.items.value[10] as CardPresenter.CardItem.ViewAll.Parent
        // The browse click listener is called directly with the view-all card and its row; the
        // view arguments are null.
        browse.onItemViewClickedListener.onItemClicked(null, viewAll, null, shorts)
        // "22 items" is the collection's total, shown while only the first page is loaded.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Shorts", "22 items")) })
        val grid = activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvItemsGridFragment
        // This grid has four columns, against five for the vertical thumbnails checked in the next
        // test.
        assertEquals(4, (grid.gridPresenter as VerticalGridPresenter).numberOfColumns)
        // getLocationInWindow fills the array with x and y, so index 1 is the view's top in the
        // window.
        fun top(view: View) = IntArray(2).also(view::getLocationInWindow)[1]
        val count = grid.titleView.findViewById<View>(R.id.subtitle_text)
        // The elvis binds tighter than >=, so until the card exists its top counts as 0, which
        // lies above the title's bottom, and waitUntil keeps polling.
        assertTrue(TestApp.waitUntil { card(grid.view, "Short 4")?.let(::top) ?: 0 >= top(count) + count.height }) // first row under the title
        grid.adapter[19] // near the end of the first page of 20
        // Reading that position alone makes the grid load the second page, bringing the adapter
        // from 20 to 22 items.
        assertTrue(TestApp.waitUntil { grid.adapter.size() == 22 })
        assertEquals(3, TestApp.server.requests.count { it == "GET collections/2103/items" }) // the row, the two pages
    }

    @Test
    fun viewAllOpensThePagedGridWithItsCountLocksThatFollowUnlocksAndItemClicks() {
        val activity = start()
        activity.home().startHeadersTransition(false) // the sidebar takes the first focus under Robolectric
        assertTrue(TestApp.waitUntil { "City Bees" in TestApp.texts(activity) })
        val browse = activity.home().childFragmentManager.fragments.filterIsInstance<TvBrowseFragment>().single()
        // Every browse row is cast to CollectionItemsListRow, and single requires exactly one
        // titled Documentaries.
        val row = (0 until browse.adapter.size()).map { browse.adapter[it] as CollectionItemsListRow }
            .single { it.collection.title == "Documentaries" }
        // A new ViewAll.Parent built from the row's collection is passed, as the row's own
        // view-all card would be.
        browse.onItemViewClickedListener.onItemClicked(null, CardPresenter.CardItem.ViewAll.Parent(row.collection), null, row)
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Documentaries", "4 items", "Glass Makers")) })
        val grid = activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvItemsGridFragment
        assertEquals(5, (grid.gridPresenter as VerticalGridPresenter).numberOfColumns) // vertical thumbnails

        assertNotNull(card(grid.view, "City Bees")?.badgeImage) // product 5001 not unlocked
        // Marking product 5001 unlocked on the access client makes the grid rebind the card
        // without its lock badge.
        tv.vhx.api.client.remote.AccessApiClient.setUnlockedProductIds(setOf(5001L))
        TestApp.settle()
        assertNull(card(grid.view, "City Bees")?.badgeImage)

        val item = (0 until grid.adapter.size()).map { grid.adapter[it] as CardPresenter.CardItem.Item }
            .single { it.itemContext.item.title == "Glass Makers" }
        // The grid has no rows, so the row argument is null.
        grid.onItemViewClickedListener.onItemClicked(null, item, null, null)
        TestApp.settle()
        // The details fragment now replaces the grid in the home container.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) is TvItemDetailsFragment)
    }
}
