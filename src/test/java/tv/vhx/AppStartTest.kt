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

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() {
        TestApp.start()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-television")
    fun tvLauncherShowsTheSidebarAndLoadsTheCatalogueRows() {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        assertTrue(TestApp.waitUntil { "GET collections/101/items" in TestApp.server.requests })
        assertTrue(TestApp.texts(activity).containsAll(listOf("Search", "Explore", "Library", "Settings")))
    }

    @Test
    fun phoneLauncherShowsTheBrowseCollectionsFromTheServer() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(TestApp.waitUntil { "Staff Picks" in TestApp.texts(activity) })
    }
}
