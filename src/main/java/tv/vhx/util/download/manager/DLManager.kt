package tv.vhx.util.download.manager

import com.google.gson.Gson
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.download.DownloadStreamProvider

/** A video saved on the device for offline viewing. */
data class OfflineVideo(val id: Long)

/**
 * Offline downloads: a downloaded video is the file [file] of its id in the app's files. There is
 * no media downloader here: a download keeps the stream [DownloadStreamProvider] picks (as JSON).
 */
object DLManager {

    private val downloads = ConcurrentHashMap<Long, Disposable>()

    /** Downloads [videoId] (again) from the stream the server's delivery data makes the right one. */
    fun reDownload(videoId: Long) {
        stop(videoId)
        downloads[videoId] = Single.fromCallable { DownloadStreamProvider(videoId).getStream() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = AnalyticsClient::logException) { stream ->
                file(videoId).apply { parentFile?.mkdirs() }.writeText(Gson().toJson(stream))
                downloads.remove(videoId)
            }
    }

    /** Stops the download of [videoId] and drops what was saved of it. */
    fun stop(videoId: Long) {
        downloads.remove(videoId)?.dispose()
        file(videoId).delete()
    }

    /** Where the downloaded copy of [videoId] is kept. */
    fun file(videoId: Long) = File(VHXApplication.context.filesDir, "downloads/$videoId")

    fun removeDownloadFiles(offlineVideo: OfflineVideo) {
        file(offlineVideo.id).delete()
    }
}

/** Looks up the offline copies of videos. */
object OfflineContentApi {

    /** The offline copy of [videoId]; empty when it is not on the device. */
    fun get(videoId: Long): Maybe<OfflineVideo> = Maybe.fromCallable { OfflineVideo(videoId).takeIf { DLManager.file(videoId).exists() } }
}

val offlineContentApi = OfflineContentApi
