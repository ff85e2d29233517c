package tv.vhx.api.analytics

import android.content.Context
import android.content.res.Configuration
import android.util.Log

import java.util.UUID

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.BigPictureIntegration
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Branded

/**
 * The app's analytics entry point. [init] (from the Application) creates the integrations; until
 * then events are dropped. App events go to every integration that has tracking enabled;
 * BigPicture events go straight to the BigPicture integration.
 */
object AnalyticsClient {
    private const val TAG = "AnalyticsClient"
    private const val PREFS = "analytics"
    private const val DEVICE_ID = "device_id"

    /** Mux playback analytics are off. */
    val muxEnabled = false

    /** One id per app process, shared with the player. */
    val sessionId: String = UUID.randomUUID().toString()

    var platformId: String = "android"
        private set

    private var integrations: List<AnalyticsIntegration<*>> = emptyList()
    private var bigPictureIntegration: BigPictureIntegration? = null

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val deviceId = prefs.getString(DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(DEVICE_ID, it).apply() }
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        platformId = if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) "android_tv" else "android"
        val bigPicture = BigPictureIntegration(context.applicationContext, deviceId, sessionId, Branded.siteId.toString())
        // A user signed in on an earlier run is known from the start
        VHXApplication.preferences.userId?.let { bigPicture.identify(it.toString(), null, "", "") }
        bigPictureIntegration = bigPicture
        integrations = listOf(bigPicture)
    }

    fun sendEvent(event: BigPictureEvent) {
        bigPictureIntegration?.takeIf { it.isTrackingEnabled }?.track(event)
    }

    /**
     * Two call shapes name the index and total differently (itemPosition/selectedIndex,
     * totalItems/totalCount); the item id goes to videoId or collectionId by its type.
     */
    fun sendEvent(
        eventType: PlatformEventType,
        itemId: Long? = null,
        itemType: AnalyticsItemType? = null,
        itemPosition: Int? = null,
        totalItems: Int? = null,
        selectedIndex: Int? = null,
        totalCount: Int? = null,
        videoTitle: String? = null,
        collectionTitle: String? = null,
        contextParent: ContextParent? = null
    ) = track(
        AnalyticsPlatformEvent(
            name = eventType.value,
            contextParent = contextParent,
            itemId = itemId,
            itemType = itemType,
            itemIndex = itemPosition ?: selectedIndex,
            itemsTotal = totalItems ?: totalCount,
            videoId = itemId.takeIf { itemType == AnalyticsItemType.Video },
            collectionId = itemId.takeIf { itemType == AnalyticsItemType.Collection },
            videoTitle = videoTitle,
            collectionTitle = collectionTitle
        )
    )

    fun sendScreenEvent(
        screen: Screen,
        itemId: Long? = null,
        itemType: AnalyticsItemType? = null,
        contextParent: ContextParent? = null
    ) = track(
        AnalyticsPlatformEvent(
            name = PlatformEventType.SCREEN.value,
            screenName = screen.segmentValue,
            vxView = screen.vxValue,
            contextParent = contextParent,
            itemId = itemId,
            itemType = itemType,
            videoId = itemId.takeIf { itemType == AnalyticsItemType.Video },
            collectionId = itemId.takeIf { itemType == AnalyticsItemType.Collection }
        )
    )

    fun logException(throwable: Throwable) {
        Log.e(TAG, "Logged exception", throwable)
    }

    fun logPlaybackError() {
        Log.w(TAG, "Playback error")
    }

    private fun track(event: AnalyticsEvent) {
        integrations.filter { it.isTrackingEnabled }.forEach { it.trackEvent(event) }
    }
}
