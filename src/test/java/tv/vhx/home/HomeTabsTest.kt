/*
 * Holds shared view helpers and the tests of the phone home tabs: search, recent searches, the
 * signed-out library, and the featured carousel. texts() collects the non-blank TextView texts
 * depth-first. clickText() polls through TestApp.waitUntil until a shown TextView whose text
 * matches exactly appears under its root, then clicks that view's nearest clickable ancestor.
 * HomeTabsTest only builds HomeActivity when a test calls start(), so a test can first set
 * preferences or Rx schedulers. tearDown resets RxJavaPlugins so that one test's scheduler handler
 * does not carry into the next.
 */
package tv.vhx.home

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.TestApp.waitUntil
import tv.vhx.browse.AutoScrollEnabledPreference
import tv.vhx.search.RecentSearch
import tv.vhx.ui.access.AuthGateFragment

/** The non-blank texts in [view]'s tree. */
fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() })

/** Taps the shown view with [text] under [root] (or its clickable parent), once shown. */
fun clickText(text: String, root: () -> View?) {
    // Shared across polls: once a view is found it stays found, and the walk keeps the first match
    // in tree order.
    var found: View? = null
    fun walk(v: View) {
        // An exact match on a shown view; hidden views and partial texts are skipped.
        if (found == null && v.isShown && v is TextView && v.text.toString() == text) found = v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    // The text is the failure message; while root() returns null, that poll finds nothing and the
    // loop tries again.
    assertTrue(text, waitUntil { root()?.let(::walk); found != null })
    // Climbs from the matched view through its parents; first() throws if no ancestor is
    // clickable.
    generateSequence(found) { it.parent as? View }.first { it.isClickable }.performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeTabsTest {

    private lateinit var controller: ActivityController<HomeActivity>
    /**
     * A getter, so every use reads the controller, and it fails if start() has not run yet.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() { TestApp.start() }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * setup() takes the activity through creation to resumed and visible.
     */
    private fun start() { controller = Robolectric.buildActivity(HomeActivity::class.java).setup() }

    private fun tab(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Runs the main looper through two seconds of its clock, so delayed posts such as scrolls are
     * executed.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun click(text: String) = clickText(text) { activity.window.decorView }

    private fun search(query: String) {
        // The search tab is only tapped when the field is missing, so a second search reuses the
        // open page.
        if (activity.findViewById<View>(R.id.search_field) == null) tab(R.id.home_tab_search)
        waitUntil(300)
        // Setting the text alone does not search; the IME search action submits the query.
        activity.findViewById<EditText>(R.id.search_field).apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    }

    /** The texts of search page [i] (0: videos, 1: collections; added in that order). */
    private fun page(i: Int) = texts(activity.findViewById<ViewPager>(R.id.search_pager).getChildAt(i))

    @Test
    fun searchListsResultsPagesKeepsRecentQueriesAndRetries() {
        start()
        search("the")
        // Videos are on page 0 and collections on page 1, each in the order shown.
        assertTrue(waitUntil { page(0) == listOf("Ocean Deep", "City Bees", "The Pass", "Northern Lights") })
        assertEquals(listOf("The Long Road", "Northern Lights"), page(1))
        search("zzz")
        assertTrue(waitUntil { page(0) == listOf("No results") })
        activity.findViewById<EditText>(R.id.search_field).setText("")
        // With the field cleared, the recent queries are listed newest first.
        assertEquals(listOf("zzz", "the"), texts(activity.findViewById(R.id.search_recent_list)))
        TestApp.server.stop()
        search("the")
        // A stopped server shows the connection error on the videos page; after a restart, "Try
        // again" must load the results again.
        assertTrue(waitUntil { "No internet connection" in page(0) })
        TestApp.start()
        click("Try again")
        assertTrue(waitUntil { "The Pass" in page(0) })
    }

    @Test
    fun recentSearchesKeepNewest15WithoutRepeats() {
        (1..16).forEach { RecentSearch.addRecentSearch("q$it"); Thread.sleep(2) }
        // Sixteen adds keep the newest fifteen, q16 down to q2, and q1 is dropped; re-adding q10
        // neither repeats it nor moves it, as the expected order shows.
        RecentSearch.addRecentSearch("q10")
        assertEquals((16 downTo 2).map { "q$it" }, RecentSearch.getRecentSearches())
        RecentSearch.clearRecentSearch("q16")
        // Removing the newest query makes q15 the first.
        assertEquals("q15", RecentSearch.getRecentSearches().first())
    }

    @Test
    fun signedOutLibraryEmptyStateLeadsToSignUpAndBrowse() {
        start()
        tab(R.id.home_tab_library)
        click("Sign up")
        // "Sign up" puts an AuthGateFragment into the gate container; Back closes it, and
        // "Explore" leads to browse.
        assertTrue(waitUntil { activity.supportFragmentManager.findFragmentById(R.id.gate_container) is AuthGateFragment })
        activity.onBackPressed()
        click("Explore")
        assertTrue(waitUntil { "Staff Picks" in TestApp.texts(activity) })
    }

    @Test
    fun featuredCarouselAdvancesAfter12sAndBrowseReloads() {
        val clock = TestScheduler()
        // The computation scheduler is replaced by a TestScheduler, so the carousel's timer only
        // moves when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        var autoScroll: Boolean? by AutoScrollEnabledPreference(RuntimeEnvironment.getApplication())
        // Written before start() so the home screen starts with auto-scroll on.
        autoScroll = true
        start()
        // More than one featured item is needed for an advance to be visible.
        assertTrue(waitUntil { (activity.findViewById<RecyclerView>(R.id.home_browse_featured)?.adapter?.itemCount ?: 0) > 1 })
        val first = { (activity.findViewById<RecyclerView>(R.id.home_browse_featured).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        clock.advanceTimeBy(11, TimeUnit.SECONDS)
        idle()
        // Eleven seconds in, the carousel still shows item 0; one more second, twelve in all,
        // moves it to item 1.
        assertEquals(0, first())
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        idle()
        assertEquals(1, first())

        // Leaving and returning to the activity must trigger a second browse request.
        controller.pause().stop().restart().start().resume()
        assertTrue(waitUntil { TestApp.server.requests.count { it == "GET browse" } >= 2 })
    }
}
