/*
 * Translates app analytics events into the events of an external tracking SDK and sends them
 * through its singleton. Construction initializes the SDK with a base URL, a test-or-production
 * token and a global attribute provider built from the device, session and site ids; identify
 * later adds the user id to that same provider. parsePlatformEvent and parseVideoEvent map
 * incoming events, drop any that lack the ids they need, and the list form of track sends the
 * results. lastView remembers the last screen, so repeated screens are not reported twice and the
 * first screen also yields an AppOpened event.
 */
package tv.vhx.api.analytics.bigpicture

import android.content.Context

import com.valrebex.bigpicturesdk.VimeoBigPicture
import com.valrebex.bigpicturesdk.config.ApplicationVersion
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import com.valrebex.player.core.VideoEventType

import tv.vhx.VHXApplication
import tv.vhx.api.Obfuscator
import tv.vhx.api.analytics.AnalyticsIntegration
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.tv.home.library.TvLibraryOnRowSelectedListener
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Branded

class BigPictureIntegration(context: Context,
                            deviceId: String,
                            sessionId: String,
                            siteId: String) : AnalyticsIntegration<BigPictureEvent>() {

    companion object {
        const val PROD_TOKEN = "R9kAG7mEioyuIzXwNJfwbW5Zn6De3qVjLckXLLZ9ZtkfLkFd5UQbbGiZ5kbXqX0y"
        const val STAGING_TOKEN = "5spZgqiexPdMaoYmqNZbrCYQrrSQaqDCwuji8+7aEZLfG3gM429My6DXpSYi4eSx"
    }

    /**
     * Must stay declared above the init block, which passes it to the SDK configuration; property
     * initializers run in order, so if it were moved below, it would still be unset there.
     */
    private val globalAttributeProvider = OttGlobalAttributeProvider(deviceId, sessionId, siteId)

    init {
        VimeoBigPicture.Factory.init(
            context,
            Configuration(
                sdkApplicationVersion = ApplicationVersion(Branded.ottVersion),
                baseUrl = getBaseUrl(),
                tokenId = getToken() ?: "",
                isEnabled = true,
                globalAttributes = globalAttributeProvider
            )
        )
    }

    // The setting (tests point it at a local server) wins over the built-in hosts.
    private fun getBaseUrl(): String = VHXApplication.preferences.analyticsBaseUrl ?:
        if (Branded.isTestSite) "https://analytics-staging.example" else "https://analytics.example"

    // Event payload: the event version followed by its properties
    internal val BigPictureEvent.payload: Map<String, Any?>
        get() {
            // Properties are added after the version, so a property named "__version" would
            // replace it.
            val map = mutableMapOf<String, Any?>("__version" to version)
            map.putAll(properties)
            return map
        }

    /**
     * Chosen by the same test-site flag as the base URL, so the staging value is paired with the
     * staging host.
     */
    private fun getToken(): String? = if (Branded.isTestSite) {
        Obfuscator.strDecrypt(STAGING_TOKEN)
    } else {
        Obfuscator.strDecrypt(PROD_TOKEN)
    }

    /**
     * Last vxView reported as a View event; it stays null until the first one, which is how
     * parsePlatformEvent detects the session's first view.
     */
    var lastView: String? = null
        private set
    /**
     * Last values sent through the single-event track, used only to drop repeats there;
     * lastSearchSection starts at Video, so a first selection of Video is not sent.
     */
    var lastLibrarySection: VxSection? = null
        private set
    var lastSearchSection: VxSection = VxSection.Video
        private set

    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        super.identify(userId, ssoId, email, name)
        // The base call runs first, and events tracked after this call carry the user id through
        // the shared provider.
        globalAttributeProvider.setUserId(userId)
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<BigPictureEvent> {
        // Read before the when, because the SCREEN branch updates lastView.
        val firstView = (lastView == null)
        val event = platformEvent.run {
            when(name) {
                PlatformEventType.ACCOUNT_CREATED.value -> {
                    BigPictureEvent.SignUpCompleted
                }
                PlatformEventType.ADD_MY_LIST.value -> {
                    // Each return emptyList() here leaves parsePlatformEvent itself, so a missing
                    // item id, item type or earlier view drops the event. Only a featured Category
                    // parent counts as presented in the spotlight.
                    contextParent?.let {
                        BigPictureEvent.MyListItemAdded(
                            presentedInSpotlight = when(it) {
                                is ContextParent.Collection.Category -> it.featured
                                else -> false
                            },
                            collectionId = it.id,
                            collectionType = VxCollectionType.from(it),
                            itemId = itemId ?: return emptyList(),
                            itemIndex = itemIndex,
                            itemTotal = itemsTotal,
                            itemType = itemType ?: return emptyList(),
                            view = lastView ?: return emptyList()
                        )                        
                    }
                }
                // Both event types report a completed purchase, and nothing is sent unless a
                // product id is present and inAppType was set before this event.
                PlatformEventType.CONVERSION.value,
                PlatformEventType.PURCHASE_COMPLETED.value -> {
                    productId?.let { id ->
                        getProductType()?.let { type ->
                            BigPictureEvent.PurchaseCompleted(
                                id, 
                                type
                            )                            
                        }
                    }
                }
                PlatformEventType.PURCHASE_STARTED.value -> {
                    productId?.let { id ->
                        getProductType()?.let { type ->
                            BigPictureEvent.PurchaseStarted(
                                id, 
                                preOrder = isPreOrder,
                                productType = type
                            )
                        }
                    }

                }
                PlatformEventType.RM_MY_LIST.value -> {
                    // A video id wins over a collection id; with neither, no event is produced.
                    videoId?.let {
                        BigPictureEvent.MyListItemRemoved(
                            it,
                            AnalyticsItemType.Video
                        )
                    } ?: run {
                        collectionId?.let {
                            BigPictureEvent.MyListItemRemoved(
                                it,
                                AnalyticsItemType.Collection
                            )
                        }
                    }
                }
                // Only a change of vxView yields a View: for home, home, browse, the second home
                // produces nothing. Screen events without a vxView are dropped.
                PlatformEventType.SCREEN.value -> {
                    (vxView?.takeIf { it != lastView })?.let { newView ->
                        lastView = newView
                        BigPictureEvent.View(
                            newView,
                            contextParent
                        )
                    }
                }
                PlatformEventType.SEARCH_ITEM_SELECTED.value -> {
                    videoId?.let {
                        BigPictureEvent.SearchItemSelected(
                            it, 
                            itemIndex,
                            itemsTotal,
                            AnalyticsItemType.Video
                        )
                    } ?: run {
                        collectionId?.let {
                            BigPictureEvent.SearchItemSelected(
                                it, 
                                itemIndex, 
                                itemsTotal, 
                                AnalyticsItemType.Collection
                            )
                        }
                    }
                }
                PlatformEventType.SIGN_UP_STARTED.value -> BigPictureEvent.SignUpStarted
                PlatformEventType.SUBSCRIBE_TAPPED.value -> {
                    // Only the monthly and yearly subscription ids map to a plan; any other
                    // product, or none tapped, sends nothing.
                    when(lastTappedInApp?.id) {
                        Branded.monthlySubscriptionId -> VxPlanDuration.Monthly
                        Branded.yearlySubscriptionId -> VxPlanDuration.Annual
                        else -> null
                    }?.let {
                        BigPictureEvent.SubscriptionPlanSelected(it)
                    }
                }
                PlatformEventType.VIDEO_COMMENT.value -> {
                    videoId?.let {
                        BigPictureEvent.CommentPosted(
                            collectionId,
                            it
                        )                        
                    }
                }
                PlatformEventType.VIDEO_DOWNLOAD_COMPLETED.value -> {
                    videoId?.let {
                        BigPictureEvent.VideoDownloadCompleted(
                            collectionId,
                            it
                        )
                    }
                }
                PlatformEventType.VIDEO_DOWNLOAD_STARTED.value -> {
                    videoId?.let {
                        BigPictureEvent.VideoDownloadStarted(
                            collectionId,
                            it
                        )
                    }
                }
                else -> null
            }
        }

        // For example, if the first screen is the library and a section is pending, the result is
        // AppOpened, View, LibrarySectionSelected, in that order.
        return when(event) {
            is BigPictureEvent.View -> {
                val list = mutableListOf<BigPictureEvent>(event)
                // The first view of the session is preceded by an AppOpened event
                if (firstView)
                    list.add(0, BigPictureEvent.AppOpened(event.view))

                if (event.view == Screen.LIBRARY.vxValue) {
                    val section = TvLibraryOnRowSelectedListener.unfocusedSelectedSection
                    if (section != null) {
                        // Clearing the shared field makes a pending section go out with only one
                        // library view.
                        TvLibraryOnRowSelectedListener.unfocusedSelectedSection = null
                        list.add(BigPictureEvent.LibrarySectionSelected(section))
                    }
                }

                list
            }
            null -> emptyList()
            else -> listOf(event)
        }
    }

    /**
     * Purchases and rentals are both reported as transactional.
     */
    private fun getProductType(): VxProductType? {
        return when (inAppType) {
            InAppType.SUBSCRIPTION -> VxProductType.Subscription
            InAppType.PURCHASE, InAppType.RENTAL -> VxProductType.Transactional
            null -> null
        }
    }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<BigPictureEvent> {
        val event = videoEvent.run {
            when(name) {
                // Only first plays with a video id are reported. The Int flags count as true when
                // nonzero, live needs both fromLiveEvent and a nonzero liveVideo, and offline is
                // always false on this path.
                VideoEventType.FIRST_PLAY.value -> videoId?.let {
                    BigPictureEvent.VideoPlayed(
                        collectionId,
                        hasDRM = (hasDrm != 0),
                        isLive = (fromLiveEvent && liveVideo != 0),
                        offline = false,
                        trailer = (trailer != 0),
                        videoId = it
                    )
                }
                else -> null
            }
        }
        return if (event != null) listOf(event) else emptyList()
    }

    override fun track(parsedEvents: List<BigPictureEvent>) {
        // Each wrapper computes its payload when it is created, so later changes to an event's
        // properties are not seen.
        VimeoBigPicture.Factory.getInstance().track(parsedEvents.map { event ->
            object : EventConvertible {
                override val name: String = event.name
                override val payload: Map<String, Any?> = event.payload
            }
        })
    }

    /**
     * Sends one event directly, outside trackEvent. These repeat checks and the updates to
     * lastLibrarySection and lastSearchSection apply only here, not to events built by
     * parsePlatformEvent.
     */
    fun track(event: BigPictureEvent) {
        when(event) {
            is BigPictureEvent.AppOpened -> {
                if (event.view == null) {
                    // An AppOpened without a view borrows lastView and is dropped when no view has
                    // been seen yet.
                    event.view = lastView ?: return
                }
            }
            is BigPictureEvent.LibrarySectionSelected -> {
                if (event.section == lastLibrarySection) return
                lastLibrarySection = event.section
            }
            is BigPictureEvent.SearchSectionSelected -> {
                if (event.section == lastSearchSection) return
                lastSearchSection = event.section
            }
        }

        VimeoBigPicture.Factory.getInstance().track(object : EventConvertible {
            override val name: String = event.name
            override val payload: Map<String, Any?> = event.payload
        })
    }
}
