/*
 * Defines the base for analytics back ends: each subclass turns app events into its own event type
 * T and sends them. trackEvent is the entry point. It routes video events through parseVideoEvent
 * and platform events through parsePlatformEvent, then hands the resulting list to track.
 * parseToMap and parseToBundle convert any event into key-value form, dropping the fields listed
 * in fieldsToExclude on the way. Purchase state in lastTappedInApp, inAppType and isPreOrder is
 * set from outside and read by subclasses while they parse events.
 */
package tv.vhx.api.analytics

import android.os.Bundle

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

import tv.vhx.api.analytics.bigpicture.BigPictureIntegration
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.util.SiteConfiguration

// Analytics integrations extend this class
abstract class AnalyticsIntegration<T> {
    companion object {
        const val SAFETY_NET_MESSAGE = "Personal info should not be sent to 3rd party libraries." +
                "User email was removed before sending, but that should be done through fieldsToExclude."
    }

    enum class InAppType {
        SUBSCRIPTION, PURCHASE, RENTAL
    }

    open fun registerPushToken(token: String) {}

    open fun identify(userId: String, ssoId: String?, email: String, name: String) {}

    abstract fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<T>

    abstract fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<T>

    abstract fun track(parsedEvents: List<T>)

    open fun reset() {}

    open var lastTappedInApp: BillingProduct? = null
    open var inAppType: InAppType? = null
    open var isPreOrder: Boolean = false

    /**
     * Compared with each field's declared name during Gson serialization in parseToMap, so a
     * subclass that overrides this list decides which event fields leave the app.
     */
    open val fieldsToExclude = listOf("id", "userEmail", "collectionTitle", "videoTitle", "searchQuery")

    open var isTrackingEnabled = true

    open fun updateSettings(siteConfiguration: SiteConfiguration) {}

    /**
     * Events that are neither video nor platform events are ignored, while an empty parsed list is
     * still passed to track.
     */
    fun trackEvent(event: AnalyticsEvent) {
        if (event is AnalyticsVideoEvent) {
            track(parseVideoEvent(event))
        } else if (event is AnalyticsPlatformEvent) {

            // A SCREEN event with a vxView but without a screenName is ignored,
            // except by the BigPicture integration, which relies on vxView
            if (this !is BigPictureIntegration &&
                    event.name == PlatformEventType.SCREEN.value &&
                    (event.screenName == null && event.vxView != null)) {
                return
            }

            track(parsePlatformEvent(event))
        }
    }

    /**
     * Whole numbers go into the Bundle as Long; every other non-null value is stored
     * through toString().
     */
    fun parseToBundle(analyticsEvent: AnalyticsEvent): Bundle {
        val bundle = Bundle()
        val eventAsHashMap = parseToMap(analyticsEvent)

        for ((key, value) in eventAsHashMap) {
            if (value is Int) {
                bundle.putInt(key, value)
            } else if (value is Long) {
                bundle.putLong(key, value)
            } else {
                bundle.putString(key, value.toString())
            }
        }

        // Runs after conversion as a last check: if an override of fieldsToExclude let the email
        // through, the event still goes out without it and the leak is reported.
        if (bundle.get("user_email") != null || bundle.get("userEmail") != null) {
            AnalyticsClient.logException(IllegalArgumentException(SAFETY_NET_MESSAGE))

            bundle.remove("user_email")
            bundle.remove("userEmail")
        }

        return bundle
    }

    fun parseToMap(analyticsEvent: AnalyticsEvent): Map<String, Any?> {
        val gson = GsonBuilder()
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(attrs: FieldAttributes?): Boolean {
                    val name = attrs?.name
                    return name in fieldsToExclude
                }
                override fun shouldSkipClass(clazz: Class<*>?): Boolean = false
            })
            // Whole numbers are read back as Long, not as Double ("123.0")
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create()

        // The round trip through JSON turns any event subclass into a plain map, and Gson skips
        // null fields by default, so null values never reach the Bundle. For example, itemIndex 3
        // comes back as 3L and is stored with putLong, while 2.5 is stored as the string "2.5".
        val jsonString = gson.toJson(analyticsEvent)

        return gson.fromJson(jsonString, object : TypeToken<Map<String, Any?>>() {}.type)
    }
}
