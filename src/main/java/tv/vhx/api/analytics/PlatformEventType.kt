/*
 * Defines the names of app analytics events. Each constant's value is a separate literal equal to
 * its name in lower case, so renaming a constant leaves the event string that is sent unchanged.
 */
package tv.vhx.api.analytics

/** App analytics events; [value] is the event name. */
enum class PlatformEventType(val value: String) {
    SCREEN("screen"),
    ACCOUNT_CREATED("account_created"),
    ADD_MY_LIST("add_my_list"),
    CONVERSION("conversion"),
    PURCHASE_COMPLETED("purchase_completed"),
    PURCHASE_STARTED("purchase_started"),
    RM_MY_LIST("rm_my_list"),
    SEARCH_ITEM_SELECTED("search_item_selected"),
    SIGN_UP_STARTED("sign_up_started"),
    SUBSCRIBE_TAPPED("subscribe_tapped"),
    VIDEO_COMMENT("video_comment"),
    VIDEO_DOWNLOAD_COMPLETED("video_download_completed"),
    VIDEO_DOWNLOAD_STARTED("video_download_started")
}
