package tv.vhx.api.analytics.models

import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.ui.item.ContextParent

/** An app analytics event, serialised by Gson for the integrations. */
abstract class AnalyticsEvent {
    abstract val name: String
}

/** A platform event (see PlatformEventType): screens, searches, my list, purchases and so on. */
data class AnalyticsPlatformEvent(
    override val name: String,
    val screenName: String? = null,
    val vxView: String? = null,
    val contextParent: ContextParent? = null,
    val itemId: Long? = null,
    val itemType: AnalyticsItemType? = null,
    val itemIndex: Int? = null,
    val itemsTotal: Int? = null,
    val productId: String? = null,
    val videoId: Long? = null,
    val collectionId: Long? = null,
    val videoTitle: String? = null,
    val collectionTitle: String? = null,
    val searchQuery: String? = null,
    val userEmail: String? = null
) : AnalyticsEvent()

/** A playback event; the Int flags are 0 (false) or 1 (true). */
data class AnalyticsVideoEvent(
    override val name: String,
    val videoId: Long? = null,
    val collectionId: Long? = null,
    val hasDrm: Int = 0,
    val fromLiveEvent: Boolean = false,
    val liveVideo: Int = 0,
    val trailer: Int = 0
) : AnalyticsEvent()
