/*
 * Robolectric tests of the TV item details screen and of its view model. The UI tests navigate
 * TvHomeActivity to a collection or video target, then compare the visible texts, or the rows read
 * from the details fragment's adapter, with the server's data. rows reads a
 * CollectionItemsListRow's cards from its itemsSource and any other ListRow's cards from its
 * adapter. The last test calls TvItemDetailsViewModel directly from four threads to check that no
 * state update is lost.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.ListRow
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.controllers.UserController
import tv.vhx.device.DeviceRunner.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class TvItemDetailsTest {

    @Before
    fun setUp() {
        TestApp.start()
    }

    private fun home() = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()

    /**
     * Screen.find returns null when no view has the text, and the !! then fails the test.
     */
    private fun click(activity: TvHomeActivity, text: String) = Screen.find(activity, text)!!.performClick()

    /** The rows of the shown details screen, as row title to the titles of its cards. */
    private fun rows(activity: TvHomeActivity): Map<String, List<String>> {
        // The cast throws if a fragment other than the details screen fills the home container.
        val adapter = (activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvItemDetailsFragment).adapter
        // Adapter entries that are not ListRows are dropped; associate keys by header name, so two
        // rows with the same name would keep only the last one.
        return (0 until adapter.size()).mapNotNull { adapter.get(it) as? ListRow }.associate { row ->
            val cards = (row as? CollectionItemsListRow)?.itemsSource?.items?.value ?: (0 until row.adapter.size()).map(row.adapter::get)
            // Only Item cards yield a title; any other kind of card is skipped, so each list holds
            // just the item titles.
            row.headerItem.name to cards.mapNotNull { (it as? CardPresenter.CardItem.Item)?.itemContext?.item?.title }
        }
    }

    @Test
    fun seriesListsItsSeasonsWithEpisodesAndAMovieItsVideo() {
        val activity = home()
        activity.navigateTo(NavigationTarget.Collection(1001))
        val seasons = mapOf("Season 1" to listOf("Departure", "Crossing", "The Pass"), "Season 2" to listOf("New Ground", "Home"))
        // Map equality requires exactly these two season rows, each with these episodes in this
        // order, and no other row.
        assertTrue(TestApp.waitUntil { rows(activity) == seasons })
        assertTrue(TestApp.texts(activity).containsAll(listOf("The Long Road", "A family crosses a continent.", "Season 1", "Departure")))

        // Back leaves the series details before the movie opens, so rows then reads the new
        // details screen.
        activity.onBackPressed()
        activity.navigateTo(NavigationTarget.Collection(2001))
        // For a movie there is one row, named after the movie, holding the video itself.
        assertTrue(TestApp.waitUntil { rows(activity) == mapOf("Northern Lights" to listOf("Northern Lights")) })
    }

    @Test
    fun aVideoShowsItsParentAndMyListAddsItOnTheServerThenASecondPressRemovesIt() {
        UserController.signIn("alex@example.com", "secret123").blockingGet()
        val activity = home()
        activity.navigateTo(NavigationTarget.Video(3101))
        // Opening a video directly still shows its parent collection's title next to the episode.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("The Long Road", "Departure", "Add to My List")) })
        click(activity, "Add to My List")
        assertTrue(TestApp.waitUntil { "Remove from My List" in TestApp.texts(activity) })
        click(activity, "Remove from My List")
        assertTrue(TestApp.waitUntil { "Add to My List" in TestApp.texts(activity) })
        // Exactly one add and then one remove reached the server, in that order, so each press
        // sent one request.
        assertEquals(listOf("PUT me/watchlist/3101", "DELETE me/watchlist/3101"),
            TestApp.server.requests.filter { it.startsWith("PUT me/watchlist") || it.startsWith("DELETE me/watchlist") })
    }

    @Test
    fun anItemTheServerDoesNotKnowShowsTheErrorViewWithRetry() {
        val activity = home()
        // The server has no video with this id, so the load fails.
        activity.navigateTo(NavigationTarget.Video(999999))
        assertTrue(TestApp.waitUntil { "Try again" in TestApp.texts(activity) })
        click(activity, "Try again")
        // Two GETs of the same video: the first load and the retry.
        assertTrue(TestApp.waitUntil { TestApp.server.requests.count { it == "GET videos/999999" } == 2 })
    }

    @Test
    fun stateUpdatesFromSeveralThreadsAreAllKept() {
        // Single.never() gives the model a source that never emits, so no loaded result changes
        // the state while the threads run.
        val model = TvItemDetailsViewModel.Factory(Single.never()).create(TvItemDetailsViewModel::class.java)
        val cta = CallToAction.WatchLive(ItemContext(OttVideo()))
        (1..4).map { thread { repeat(500) { model.updateItemViewState { it.copy(ctas = it.ctas.orEmpty() + cta) } } } }.forEach { it.join() }
        // 2000 is 4 threads times 500 updates each.
        assertEquals(2000, model.itemViewState.value.ctas?.size)
    }
}
