package tv.vhx.api.analytics.bigpicture

import com.valrebex.bigpicturesdk.utils.globalinfo.EventInfo
import com.valrebex.bigpicturesdk.utils.globalinfo.GlobalAttributesProvider
import tv.vhx.api.analytics.AnalyticsClient

/**
 * The global data of every BigPicture event: device, session, site and (once signed in) user ids.
 * It is ready without a user, so signed-out events are sent too.
 */
class OttGlobalAttributeProvider(
    private val deviceId: String,
    private val sessionId: String,
    private val siteId: String
) : GlobalAttributesProvider {

    @Volatile
    private var userId: String? = null

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    override fun isAllDataReady(): Boolean = true

    override fun createGlobalData(): EventInfo = EventInfo(
        NAME, VERSION, mapOf(
            "device_id" to deviceId,
            "session_id" to sessionId,
            "site_id" to siteId,
            "user_id" to userId,
            "platform" to AnalyticsClient.platformId
        )
    )

    /** A cached event made earlier in this session, before sign-in, gets the user id known now. */
    override fun updateEventIfNeeded(eventInfo: EventInfo): EventInfo? {
        val userId = userId ?: return eventInfo
        val sameSession = eventInfo.fields["session_id"] == sessionId
        return if (sameSession && eventInfo.fields["user_id"] == null) {
            eventInfo.copy(fields = eventInfo.fields + ("user_id" to userId))
        } else {
            eventInfo
        }
    }

    private companion object {
        const val NAME = "ott_global"
        const val VERSION = 1
    }
}
