package tv.vhx.util.download.manager

import io.reactivex.Maybe

/** A video saved on the device for offline viewing. */
data class OfflineVideo(val id: Long)

/**
 * Offline downloads. This build stores no videos offline: the store is always empty, so there is
 * nothing to download again, stop or remove.
 */
object DLManager {

    fun reDownload(videoId: Long) {}

    fun stop(videoId: Long) {}

    fun removeDownloadFiles(offlineVideo: OfflineVideo) {}
}

/** Looks up the offline copies of videos. */
object OfflineContentApi {

    /** The offline copy of [videoId]; empty when there is none (always, here). */
    fun get(videoId: Long): Maybe<OfflineVideo> = Maybe.empty()
}

val offlineContentApi = OfflineContentApi
