package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/**
 * A live event of the catalogue: [videoId] is the live video played for it, [scheduledAt] its
 * ISO-8601 start time. Its current status comes from `VimeoOTTApiClient.liveEvent(id).status`.
 */
class LiveEvent(
    @SerializedName("video_id") val videoId: Long? = null,
    @SerializedName("scheduled_at") val scheduledAt: String? = null,
) : Item("live_event")
