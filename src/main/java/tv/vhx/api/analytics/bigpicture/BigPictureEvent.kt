/*
 * Models BigPicture analytics events as subclasses of one abstract base. Each event carries a
 * fixed name and a schema version, which every subtype here leaves at 1. Each also has a
 * properties map built afresh from its fields on every read. Events with no data are singleton
 * objects. In the other events, fields map to snake_case keys, and enum fields are sent as their
 * value strings.
 */
package tv.vhx.api.analytics.bigpicture

import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ContextParent

/**
 * An event of the BigPicture analytics schema: [name], schema [version] and [properties]. The
 * properties are computed on each read (AppOpened's view may be set after it is built). Not
 * sealed: BigPictureIntegration.track matches only some subtypes.
 */
abstract class BigPictureEvent(val name: String, val version: Int = 1) {
    /**
     * This is the default for events with no data. Subclasses override the getter rather than
     * storing a map, so each read reflects the current field values.
     */
    open val properties: Map<String, Any?> get() = emptyMap()

    /**
     * These singleton events share one instance at every use and send only their name, with empty
     * properties.
     */
    object SignUpStarted : BigPictureEvent("sign_up_started")
    object SignUpCompleted : BigPictureEvent("sign_up_completed")
    object ViewingLimitOccurred : BigPictureEvent("viewing_limit_occurred")

    /**
     * view is a var because properties reads it on each access. A null view is still sent under
     * the "view" key with a null value rather than left out.
     */
    class AppOpened(var view: String?) : BigPictureEvent("app_opened") {
        override val properties get() = mapOf("view" to view)
    }

    /**
     * Without a contextParent, both context keys are still present, holding null. As a data class,
     * two View events with equal view and parent compare equal.
     */
    data class View(val view: String, val contextParent: ContextParent?) : BigPictureEvent("view") {
        override val properties
            get() = mapOf("view" to view, "context_id" to contextParent?.id, "context_type" to contextParent?.type)
    }

    data class MyListItemAdded(
        val presentedInSpotlight: Boolean,
        val collectionId: Long,
        val collectionType: VxCollectionType,
        val itemId: Long,
        val itemIndex: Int?,
        val itemTotal: Int?,
        val itemType: AnalyticsItemType,
        val view: String
    ) : BigPictureEvent("my_list_item_added") {
        /**
         * For example, itemIndex 2, itemTotal null and collectionType Season give item_index 2,
         * item_total null and collection_type "season".
         */
        override val properties
            get() = mapOf(
                "presented_in_spotlight" to presentedInSpotlight, "collection_id" to collectionId,
                "collection_type" to collectionType.value, "item_id" to itemId, "item_index" to itemIndex,
                "item_total" to itemTotal, "item_type" to itemType.value, "view" to view
            )
    }

    /**
     * The field is named id, but it is sent under item_id, like the other item events.
     */
    data class MyListItemRemoved(val id: Long, val itemType: AnalyticsItemType) : BigPictureEvent("my_list_item_removed") {
        override val properties get() = mapOf("item_id" to id, "item_type" to itemType.value)
    }

    data class PurchaseStarted(val productId: String, val preOrder: Boolean, val productType: VxProductType) :
        BigPictureEvent("purchase_started") {
        override val properties
            get() = mapOf("product_id" to productId, "pre_order" to preOrder, "product_type" to productType.value)
    }

    data class PurchaseCompleted(val productId: String, val productType: VxProductType) : BigPictureEvent("purchase_completed") {
        override val properties get() = mapOf("product_id" to productId, "product_type" to productType.value)
    }

    data class SubscriptionPlanSelected(val planDuration: VxPlanDuration) : BigPictureEvent("subscription_plan_selected") {
        override val properties get() = mapOf("plan_duration" to planDuration.value)
    }

    data class SearchItemSelected(val id: Long, val itemIndex: Int?, val itemsTotal: Int?, val itemType: AnalyticsItemType) :
        BigPictureEvent("search_item_selected") {
        /**
         * This event uses items_total, while MyListItemAdded and CollectionItemSelected use
         * item_total. Keys are written out separately per event, so each must be kept exactly as
         * is.
         */
        override val properties
            get() = mapOf("item_id" to id, "item_index" to itemIndex, "items_total" to itemsTotal, "item_type" to itemType.value)
    }

    /**
     * CommentPosted and both download events send the same two keys. collection_id goes out as
     * null when collectionId is null.
     */
    data class CommentPosted(val collectionId: Long?, val videoId: Long) : BigPictureEvent("comment_posted") {
        override val properties get() = mapOf("collection_id" to collectionId, "video_id" to videoId)
    }

    data class VideoDownloadStarted(val collectionId: Long?, val videoId: Long) : BigPictureEvent("video_download_started") {
        override val properties get() = mapOf("collection_id" to collectionId, "video_id" to videoId)
    }

    data class VideoDownloadCompleted(val collectionId: Long?, val videoId: Long) : BigPictureEvent("video_download_completed") {
        override val properties get() = mapOf("collection_id" to collectionId, "video_id" to videoId)
    }

    data class VideoPlayed(
        val collectionId: Long?,
        val hasDRM: Boolean,
        val isLive: Boolean,
        val offline: Boolean,
        val trailer: Boolean,
        val videoId: Long
    ) : BigPictureEvent("video_played") {
        /**
         * Flags are sent as Booleans here, unlike the 0/1 Int flags of AnalyticsVideoEvent.
         */
        override val properties
            get() = mapOf(
                "collection_id" to collectionId, "has_drm" to hasDRM, "is_live" to isLive,
                "offline" to offline, "trailer" to trailer, "video_id" to videoId
            )
    }

    data class VideoPositionAdjusted(val adjustmentMilliseconds: Long) : BigPictureEvent("video_position_adjusted") {
        override val properties get() = mapOf("adjustment_milliseconds" to adjustmentMilliseconds)
    }

    /**
     * The library and search section events share VxSection and differ only in their event name.
     */
    data class LibrarySectionSelected(val section: VxSection) : BigPictureEvent("library_section_selected") {
        override val properties get() = mapOf("section" to section.value)
    }

    data class SearchSectionSelected(val section: VxSection) : BigPictureEvent("search_section_selected") {
        override val properties get() = mapOf("section" to section.value)
    }

    data class CollectionItemSelected(
        val collectionIsFeatured: Boolean,
        val parentItemId: Long,
        val parentItemType: VxCollectionType,
        val itemId: Long,
        val itemIndex: Int?,
        val itemTotal: Int?,
        val nextItemType: AnalyticsItemType,
        val screen: Screen
    ) : BigPictureEvent("collection_item_selected") {
        /**
         * view comes from screen.vxValue, so Screen.NONE sends null, and VIDEO_MOBILE and
         * VIDEO_TV_DETAIL both send "video_detail".
         */
        override val properties
            get() = mapOf(
                "collection_is_featured" to collectionIsFeatured, "parent_item_id" to parentItemId,
                "parent_item_type" to parentItemType.value, "item_id" to itemId, "item_index" to itemIndex,
                "item_total" to itemTotal, "next_item_type" to nextItemType.value, "view" to screen.vxValue
            )
    }
}
