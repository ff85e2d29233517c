package tv.vhx.api.analytics

/**
 * The app's screens: [segmentValue] is the screen name of app events, [vxValue] the BigPicture
 * view name (null: not reported as a view). NONE's segmentValue is its enum name, as
 * TvItemsGridFragment passes it to valueOf.
 */
enum class Screen(val segmentValue: String, val vxValue: String?) {
    NONE("NONE", null),
    BROWSE("Browse", "browse"),
    SEARCH("Search", "search"),
    LIBRARY("Library", "library"),
    SETTINGS("Settings", "settings"),
    COLLECTION_DETAIL("Collection Detail", "collection_detail"),
    VIDEO_MOBILE("Video", "video_detail"),
    VIDEO_TV_DETAIL("Video Detail", "video_detail"),
    LIVE_EVENT("Live Event", "live_event"),
    METADATA_SEARCH("Metadata Search", "metadata_search"),
    ACCOUNT_CREATION("Account Creation", "account_creation"),
    RETRY_REGISTRATION("Retry Registration", "retry_registration"),
    CONCURRENT_LIMIT("Concurrent Limit", "concurrent_limit")
}
