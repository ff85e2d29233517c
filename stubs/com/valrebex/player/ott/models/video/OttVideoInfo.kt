// Stand-in for the maker's player SDK (not available here): a video to play together with the
// play state (position) to start it from.
package com.valrebex.player.ott.models.video

import tv.vhx.api.models.video.playstate.PlayState

/** [video] to play, from [playState]'s position when there is one. */
data class OttVideoInfo(val video: OttVideo, val playState: PlayState? = null) {
    val id: Long get() = video.id
    val isLiveVideo: Boolean get() = video.isLiveVideo

    /** The video's playback info, starting at the play state's position. */
    val playbackInfoBuilder: com.valrebex.player.core.PlaybackInfo.Builder
        get() = video.playbackInfoBuilder.also { builder ->
            playState?.let { builder.startPositionMillis = it.timecode * 1000 }
        }
}
