/*
 * Robolectric tests of the TV home's Library page, run in a 960x540 television configuration
 * against the server that TestApp exposes. Each test signs in or stays signed out, opens the page
 * through openLibrary, then polls the visible texts or the server's recorded requests with
 * TestApp.waitUntil. viewAll finds a row's "view all" card in the view tree and clicks it.
 * tearDown signs out after every test, so a session from one test does not carry into the next.
 */
package tv.vhx.library

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.controllers.UserController
import tv.vhx.home.clickText
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.util.download.manager.DLManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class LibraryTest {

    @Before
    fun setUp() {
        // Runs before any activity is built, because the tests then read TestApp.server and
        // TestApp.texts.
        TestApp.start()
    }

    @After
    fun tearDown() = UserController.signOut()

    /**
     * blockingGet waits for the sign-in to finish, so the account is signed in before openLibrary
     * builds the activity.
     */
    private fun signIn() = UserController.signIn("alex@example.com", "secret123").blockingGet()

    /** Starts the TV home and turns to its Library page. */
    private fun openLibrary(): TvHomeActivity {
        // setup() takes the activity through create, start and resume, so the home fragment is
        // already in the container when it is looked up next.
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvHomeFragment
        home.setSelectedTab(TvHomeFragment.LIBRARY_FRAGMENT_ID)
        // Idling the main looper for 500 ms runs the work queued by the tab change, so the Library
        // page is attached before the headers transition starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        home.startHeadersTransition(false) // the user moves into the page
        // A second idle lets the transition into the page finish before the caller starts polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return activity
    }

    /** Clicks the "view all" card of the row of [rowTitle] (the card names its collection). */
    private fun viewAll(activity: Activity, rowTitle: String) {
        // Depth-first search for the first TextView with leanback's content_text id whose text
        // equals rowTitle; the card shows the collection's name in that view.
        fun find(view: View): View? = when {
            view is TextView && view.id == androidx.leanback.R.id.content_text && view.text.toString() == rowTitle -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var card = find(activity.window.decorView)
        // The matched TextView is not itself the click target, so the loop climbs to the nearest
        // clickable ancestor, the card; if nothing matched or no ancestor is clickable, card is
        // null and the !! below fails the test.
        while (card != null && !card.isClickable) card = card.parent as? View
        card!!.performClick()
    }

    @Test
    fun signedOutTheLibraryIsTheEmptyPage() {
        val activity = openLibrary()
        // waitUntil polls the condition, and the assertion fails when it returns false.
        assertTrue(TestApp.waitUntil { "Sign in to see your library." in TestApp.texts(activity) })
    }

    @Test
    fun anAccountWithNothingSavedSeesTheEmptyLibraryPage() {
        // A different account from the one signIn uses, with nothing in its library.
        UserController.signIn("robin@example.com", "secret123").blockingGet()
        val activity = openLibrary()
        assertTrue(TestApp.waitUntil { "Videos you add to My List, start watching or buy show up here." in TestApp.texts(activity) })
        assertTrue("GET me/purchases" in TestApp.server.requests) // shown by the load, not by a cancelled one
    }

    @Test
    fun aFailedLoadShowsTheErrorWhoseRetryListsTheRows() {
        signIn()
        // contentDown makes the server fail content requests, so the library load fails and the
        // page shows its error view.
        TestApp.server.contentDown = true
        val activity = openLibrary()
        assertTrue(TestApp.waitUntil { "Try again" in TestApp.texts(activity) })
        // A failed load must not be shown as an empty library.
        assertFalse("Your library is empty" in TestApp.texts(activity))
        TestApp.server.contentDown = false
        // The server is restored before the click, so the retried load succeeds; clickText
        // searches under the decor view that the lambda returns.
        clickText("Try again") { activity.window.decorView }
        // Both conditions must hold at once: the rows have arrived and the error view is gone.
        assertTrue(TestApp.waitUntil { "My List" in TestApp.texts(activity) && "Try again" !in TestApp.texts(activity) })
    }

    @Test
    fun signedInTheLibraryListsTheAccountRowsAndMyListViewAllListsThemAll() {
        signIn()
        val activity = openLibrary()
        val rows = listOf("Continue watching", "Departure", "My List", "Ocean Deep")
        // containsAll checks only that each title is shown, not the order of the rows.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(rows) })
        viewAll(activity, "My List")
        assertTrue(TestApp.waitUntil {
            // "3 items" is the count shown on the My List grid, and all three titles must be on
            // screen.
            TestApp.texts(activity).containsAll(listOf("3 items", "Ocean Deep", "The Long Road", "Northern Lights"))
        })
    }

    @Test
    fun theStartPurgesTheExpiredRentalWithItsDownloadAndKeepsTheCurrentOne() {
        signIn()
        // Downloaded: an episode of the expired pass 5002 and a video of the current rental 5001.
        val expired = DLManager.file(3101).apply { parentFile!!.mkdirs(); writeText("video") }
        val current = DLManager.file(3003).apply { writeText("video") }
        val activity = openLibrary()
        // Opening the library starts the purge: the server is first asked to delete the expired
        // pass 5002.
        assertTrue(TestApp.waitUntil { "DELETE me/purchases/5002" in TestApp.server.requests })
        // The purge then removes the local download that belongs to that pass.
        assertTrue(TestApp.waitUntil { !expired.exists() })
        assertTrue(current.exists())
        // The current rental 5001 keeps both its download and its purchase: no delete request is
        // sent for it.
        assertFalse("DELETE me/purchases/5001" in TestApp.server.requests)
        // The rows must be loaded before the library fragment is scrolled.
        assertTrue(TestApp.waitUntil { "My List" in TestApp.texts(activity) })
        // Down to the Purchases row, as the D-pad scrolls the page.
        (activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvHomeFragment)
            .childFragmentManager.fragments.filterIsInstance<TvLibraryFragment>().single().setSelectedPosition(2)
        // After the scroll to position 2, the Purchases row is bound and shows the current rental.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Purchases", "Northern Lights Rental")) })
        viewAll(activity, "Purchases")
        // The Purchases grid counts 1 item, so the purged pass is gone from the list as well as
        // from disk.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("1 items", "Northern Lights Rental")) })
        // The expired pass's title must be absent from the screen.
        assertFalse("The Long Road Pass" in TestApp.texts(activity))
    }
}
