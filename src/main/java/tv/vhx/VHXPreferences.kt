package tv.vhx

import android.content.Context
import android.content.SharedPreferences
import com.valrebex.player.core.TextTrack
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * The app's settings and small saved state, kept in one SharedPreferences file.
 */
class VHXPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)

    private fun string(key: String, default: String? = null) = prefs.getString(key, default)
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    private fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
    private fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * Base address of the content API. The runner and tests set it (here, or before the app
     * starts through the system property `vhx.api.base.url`).
     */
    var apiBaseUrl: String
        get() = string(API_BASE_URL, System.getProperty("vhx.api.base.url") ?: DEFAULT_API_BASE_URL)!!
        set(value) = put(API_BASE_URL, value)

    /**
     * Base address of the analytics (BigPicture) endpoint; null: the built-in host. Tests set it
     * (or the system property `vhx.analytics.base.url`) before AnalyticsClient.init.
     */
    var analyticsBaseUrl: String?
        get() = string("analytics_base_url", System.getProperty("vhx.analytics.base.url"))
        set(value) = put("analytics_base_url", value)

    /** Token of the signed-in user; null when signed out. */
    var authToken: String?
        get() = string("auth_token")
        set(value) = put("auth_token", value)

    /** Id of the signed-in user; null when signed out. */
    var userId: Long?
        get() = prefs.getLong("user_id", -1L).takeIf { it >= 0 }
        set(value) = prefs.edit().apply { if (value == null) remove("user_id") else putLong("user_id", value) }.apply()

    val userIdOrNone: String get() = userId?.toString() ?: "none"

    val isLoggedIn: Boolean @JvmName("isLoggedInValue") get() = authToken != null

    fun isLoggedIn(): Boolean = isLoggedIn

    /** Whether the site lets signed-out users browse the catalogue. */
    var isBrowsingEnabled: Boolean
        get() = bool("browsing_enabled", true)
        set(value) = put("browsing_enabled", value)

    var continuousPlayback: Boolean
        get() = bool("continuous_playback", true)
        set(value) = put("continuous_playback", value)

    var autoplay: Boolean
        get() = bool("autoplay", true)
        set(value) = put("autoplay", value)

    var backgroundAudio: Boolean
        get() = bool("background_audio", false)
        set(value) = put("background_audio", value)

    var loopVideos: Boolean
        get() = bool("loop_videos", false)
        set(value) = put("loop_videos", value)

    var useLightTheme: Boolean
        get() = bool("use_light_theme", false)
        set(value) = put("use_light_theme", value)

    var marketingOptInDefault: Boolean
        get() = bool("marketing_opt_in_default", false)
        set(value) = put("marketing_opt_in_default", value)

    /** Email typed in the sign-up step, kept until the account is made. */
    var subscriptionEmail: String?
        get() = string("subscription_email")
        set(value) = put("subscription_email", value)

    /** Receipt of a purchase not yet associated with the account; null when none. */
    var unsentReceiptData: String?
        get() = string("unsent_receipt_data")
        set(value) = put("unsent_receipt_data", value)

    var playbackSpeed: PlaybackSpeed
        get() = string("playback_speed")?.let { name -> PlaybackSpeed.values().firstOrNull { it.name == name } } ?: PlaybackSpeed.X1
        set(value) = put("playback_speed", value.name)

    /** Language code of the chosen subtitles; null when subtitles are off. */
    var textTrackId: String?
        get() = string("text_track_id")
        set(value) = put("text_track_id", value)

    /** The track of [tracks] in the saved subtitle language, or null (subtitles off). */
    fun getSelectedTrack(tracks: List<TextTrack>): TextTrack? =
        textTrackId?.let { code -> tracks.firstOrNull { it.languageCode == code } }

    /** Season last chosen in a series; 0 when none. */
    fun getSelectedSeason(seriesId: Long): Long = prefs.getLong("selected_season_$seriesId", 0L)

    fun setSelectedSeason(seriesId: Long, seasonId: Long) = prefs.edit().putLong("selected_season_$seriesId", seasonId).apply()

    /** Number of rentals/purchases (TVOD) the user has unlocked, as last fetched. */
    fun unlockedTvodCount(): Int = prefs.getInt("unlocked_tvod_count", 0)

    fun setUnlockedTvodCount(count: Int) = prefs.edit().putInt("unlocked_tvod_count", count).apply()

    fun hasUnlockedTvods(): Boolean = unlockedTvodCount() > 0

    companion object {
        const val API_BASE_URL = "api_base_url"
        const val DEFAULT_API_BASE_URL = "https://api.vhx.tv/"
    }
}
