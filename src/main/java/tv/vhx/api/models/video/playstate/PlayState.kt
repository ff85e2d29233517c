package tv.vhx.api.models.video.playstate

import com.google.gson.annotations.SerializedName

/** Where the user is in a video: [timecode] in seconds; [completed] once watched to the end. */
data class PlayState(
    @SerializedName("video_id") val videoId: Long = 0L,
    @SerializedName("timecode") val timecode: Long = 0L,
    @SerializedName("completed") val completed: Boolean = false,
)
