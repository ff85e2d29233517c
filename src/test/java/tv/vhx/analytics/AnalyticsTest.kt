/*
 * Checks what the TV home sends to the analytics endpoint of the test server, and what the
 * analytics SDK keeps when that endpoint refuses posts. Each test starts TestApp in setUp. home()
 * builds TvHomeActivity and waits for the catalogue request, and enterPage() moves focus into the
 * page. envelopes() flattens every JSON array the server received into its objects, in the order
 * the server recorded them. views() reduces those objects to "name:view" strings, and store()
 * reads the SDK's pending events for FresnelService. The last test calls parseToBundle through an
 * anonymous AnalyticsIntegration built by integration().
 */
package tv.vhx.analytics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valrebex.bigpicturesdk.db.dao.EventDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.TestApp
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsIntegration
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class AnalyticsTest {

    @Before
    fun setUp() {
        TestApp.start()
    }

    /** The TV home with its catalogue loaded. */
    private fun home(): TvHomeFragment {
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        // Fails the test rather than returning a fragment whose catalogue never arrived; the
        // string has to match the entry the server records for that request.
        assertTrue(TestApp.waitUntil { "GET collections/101/items" in TestApp.server.requests })
        return activity.supportFragmentManager.findFragmentById(R.id.tv_home_container) as TvHomeFragment
    }

    /** Moves from the sidebar into the selected page, as DPAD_RIGHT does. */
    private fun enterPage(home: TvHomeFragment) {
        home.startHeadersTransition(false)
        // A fixed wait rather than a condition, so the page's view events have time to be produced
        // before the caller checks for them.
        TestApp.waitUntil(1000)
    }

    /** The envelopes the endpoint received, oldest first. */
    private fun envelopes(): List<JsonObject> = TestApp.server.analyticsPosts.flatMap { (_, body) ->
        JsonParser.parseString(body).asJsonArray.map { it.asJsonObject }
    }

    /** The received events that name a view, as "name:view". */
    private fun views() = envelopes().map { it["event"].asJsonObject }.mapNotNull { event ->
        (event["fields"] as? JsonObject)?.get("view")?.let { event["name"].asString + ":" + it.asString }
    }

    /**
     * Lazy, so the DAO is first built inside a test, after setUp has started TestApp.
     */
    private val storeDao by lazy { EventDao(RuntimeEnvironment.getApplication()) }

    /** The events the SDK keeps to send later. */
    private fun store() = storeDao.pending("FresnelService")

    @Test
    fun enteringTheTvHomePageSendsAppOpenedAndViewOnceEach() {
        val home = home()
        enterPage(home)
        // Both app_opened and view carry the view browse, so exactly two entries are expected.
        assertTrue(TestApp.waitUntil { views().size == 2 })
        assertEquals(listOf("app_opened:browse", "view:browse"), views())
        // Index 1 stands for the view event only while no event without a view field arrives
        // between the two.
        val view = envelopes()[1]
        assertEquals(1, view["event"].asJsonObject["version"].asInt)
        // The view event's session id must equal the client's current session id.
        assertEquals(AnalyticsClient.sessionId, view["global"].asJsonObject["fields"].asJsonObject["session_id"].asString)

        // Back to the sidebar and into the same page: a repeat, not sent; another page is a new view
        home.startHeadersTransition(true)
        TestApp.waitUntil(500)
        enterPage(home)
        home.setSelectedTab(TvHomeFragment.LIBRARY_FRAGMENT_ID)
        TestApp.waitUntil(1000)
        enterPage(home)
        // Re-entering browse must add nothing, so a count of 3 shows both that the repeat was
        // dropped and that library counted as a new view.
        assertTrue(TestApp.waitUntil { views().size == 3 })
        assertEquals(listOf("app_opened:browse", "view:browse", "view:library"), views())
    }

    @Test
    fun eventsTheEndpointRefusesWaitInTheStoreAndGoWithTheNextSend() {
        TestApp.server.analyticsDown = true
        val home = home()
        enterPage(home)
        // With the endpoint refusing, both events end up in the SDK's store and no post is
        // recorded.
        assertTrue(TestApp.waitUntil { store().size == 2 })
        assertTrue(TestApp.server.analyticsPosts.isEmpty())

        TestApp.server.analyticsDown = false
        home.setSelectedTab(TvHomeFragment.LIBRARY_FRAGMENT_ID)
        TestApp.waitUntil(1000)
        enterPage(home)
        // Waiting for both conditions shows the stored events went out with the next send and were
        // then removed from the store.
        assertTrue(TestApp.waitUntil { views().size == 3 && store().isEmpty() })
        // Sorted, so the check does not depend on how the retried events and the new one were
        // split across posts.
        assertEquals(listOf("app_opened:browse", "view:browse", "view:library"), views().sorted())
        assertTrue(envelopes().all { it["event"].asJsonObject["version"].asInt == 1 })
    }

    @Test
    fun bundlesFor3rdPartySdksLeaveOutPersonalDataAndKeepIds() {
        val event = AnalyticsPlatformEvent(
            name = "search_item_selected", itemType = AnalyticsItemType.Video, videoId = 3004,
            videoTitle = "Departure", searchQuery = "dep", userEmail = "alex@example.com"
        )
        // A null list keeps the default exclusions, which leave only name, itemType and videoId,
        // with videoId stored as a long.
        val bundle = integration(null).parseToBundle(event)
        assertEquals(setOf("name", "itemType", "videoId"), bundle.keySet())
        assertEquals(3004L, bundle.getLong("videoId"))

        // Without the exclusions, the safety net still removes the email
        val unfiltered = integration(emptyList()).parseToBundle(event)
        assertTrue(unfiltered.containsKey("videoTitle"))
        assertFalse(unfiltered.containsKey("userEmail"))
    }

    /**
     * The parse and track overrides do nothing, so only parseToBundle and fieldsToExclude are
     * exercised; a null list falls back to the superclass's fieldsToExclude.
     */
    private fun integration(exclude: List<String>?) = object : AnalyticsIntegration<Any>() {
        override val fieldsToExclude = exclude ?: super.fieldsToExclude
        override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent) = emptyList<Any>()
        override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent) = emptyList<Any>()
        override fun track(parsedEvents: List<Any>) {}
    }
}
