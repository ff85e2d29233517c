// Stand-in for the maker's player SDK (not available here): its HTTP client of the site's content
// API, for videos, their delivery streams and live status.
package com.valrebex.player.ott.api

import android.os.Handler
import android.os.Looper
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.valrebex.player.ott.models.response.DeliveryResponse
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.HttpException
import tv.vhx.VHXApplication

/**
 * GETs `videos/{id}`, `videos/{id}/delivery?offline=` and `videos/{id}/live_status` from
 * `preferences.apiBaseUrl`, with the signed-in user's token as `Authorization: Bearer`. A non-2xx
 * answer fails with retrofit's [HttpException] (its error body the server's).
 */
class OttClient private constructor() {

    private val http = OkHttpClient()
    private val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Fetches the video on the io scheduler and calls [listener] on the main thread. */
    fun getOttVideo(videoId: Long, listener: FetchListener<OttVideo>) {
        get("videos/$videoId", OttVideo::class.java).subscribe(
            { video -> mainHandler.post { listener.onSuccess(video) } },
            { error -> mainHandler.post { listener.onFailure(error) } })
    }

    /** The video's streams; [offline] asks for licences that may be kept for offline playback. */
    fun streamsFor(videoId: Long, offline: Boolean): Single<DeliveryResponse> =
        get("videos/$videoId/delivery", DeliveryResponse::class.java, "offline" to offline.toString())

    fun liveStatus(videoId: Long): Single<LatestVideoLiveStatus> =
        get("videos/$videoId/live_status", LatestVideoLiveStatus::class.java)

    private fun <T> get(path: String, type: Class<T>, vararg query: Pair<String, String>): Single<T> = Single.fromCallable<T> {
        val base = VHXApplication.preferences.apiBaseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val url = HttpUrl.get(base).newBuilder().addPathSegments(path)
            .apply { query.forEach { (key, value) -> addQueryParameter(key, value) } }.build()
        val request = Request.Builder().url(url)
        VHXApplication.preferences.authToken?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            if (!response.isSuccessful) throw HttpException(retrofit2.Response.error<Any>(response.code(), ResponseBody.create(null, text)))
            gson.fromJson(text, type)
        }
    }.subscribeOn(Schedulers.io())

    companion object {
        val instance: OttClient by lazy { OttClient() }
    }
}
