/*
 * Launches the TV and phone home activities under Robolectric against the stub server that TestApp
 * starts fresh for each test. Each test passes once the expected texts appear among the shown
 * views before TestApp.waitUntil's five-second limit runs out.
 */
package tv.vhx

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.home.HomeActivity
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() {
        // Runs before each test, so every test reads the data file's content from a new server.
        TestApp.start()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-television")
    fun tvLauncherShowsTheSidebarAndLoadsTheCatalogueRows() {
        // setup takes the activity through create, start and resume, which begins the catalogue
        // requests.
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvHomeFragment
        // Robolectric's default graphics give the first focus to the sidebar, which shows it (./start tv: hidden).
        home.startHeadersTransition(true)
        // waitUntil keeps running the main looper while the HTTP calls finish, and returns false
        // if the texts never appear.
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Search", "Explore", "Library", "Settings")) })
        // Closing the sidebar brings the catalogue rows into view, which this next check needs.
        home.startHeadersTransition(false)
        assertTrue(TestApp.waitUntil { TestApp.texts(activity).containsAll(listOf("Featured", "Documentaries", "City Bees")) })
    }

    @Test
    fun phoneLauncherShowsTheBrowseCollectionsFromTheServer() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // This passes once a collection title from the stub server's browse response is shown.
        assertTrue(TestApp.waitUntil { "Staff Picks" in TestApp.texts(activity) })
    }
}
