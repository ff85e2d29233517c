// Stand-in for the maker's player SDK (not available here): the live status of a live video or
// event, read from the content API's JSON.
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** [status] is "scheduled", "started" or "ended"; [scheduledAt] is an ISO-8601 time. */
data class LatestVideoLiveStatus(
    @SerializedName("video_id") val videoId: Long = 0L,
    @SerializedName("status") val status: String = SCHEDULED,
    @SerializedName("scheduled_at") val scheduledAt: String? = null,
) {
    val isStarted: Boolean get() = status == STARTED
    val isEnded: Boolean get() = status == ENDED

    companion object {
        const val SCHEDULED = "scheduled"
        const val STARTED = "started"
        const val ENDED = "ended"
    }
}
