package tv.vhx.tv.player

import com.valrebex.player.ott.models.video.OttVideoInfo
import tv.vhx.extension.debugLog

/**
 * What playback starts from when restoring the saved play state of [info] failed (or there was
 * none): the video as given.
 */
internal fun handleLoadError(info: OttVideoInfo, error: Throwable): OttVideoInfo? {
    info.debugLog("No saved play state applied to video ${info.id}", error)
    return info
}
