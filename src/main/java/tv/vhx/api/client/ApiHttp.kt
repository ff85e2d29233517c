package tv.vhx.api.client

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.video.GeoBlockedContentException
import tv.vhx.api.models.video.Video

/** An answer of the content API outside 2xx; [body] is its text. */
class ApiException(val code: Int, val body: String?) : IOException("HTTP $code: $body")

/**
 * Plain HTTP + JSON transport of the content API: paths are resolved against
 * `preferences.apiBaseUrl` at each call, the signed-in user's token goes in `Authorization`,
 * JSON names are snake_case, and every Rx call runs on the io scheduler.
 */
object ApiHttp {

    /** Items in lists are told apart by their `item_type` field. */
    private object ItemDeserializer : JsonDeserializer<Item> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Item? =
            context.deserialize(json, when (json.asJsonObject.get("item_type")?.asString) {
                "collection" -> Collection::class.java
                "live_event" -> LiveEvent::class.java
                "product" -> OTTProduct::class.java
                else -> Video::class.java
            })
    }

    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Item::class.java, ItemDeserializer)
        .create()

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonType = MediaType.get("application/json; charset=utf-8")

    /**
     * Runs one request and answers the body text; throws [ApiException] off 2xx
     * ([GeoBlockedContentException] on 451: not available in the user's region). Blocking.
     */
    fun call(method: String, path: String, query: Map<String, Any?> = emptyMap(), body: Any? = null): String {
        val base = VHXApplication.preferences.apiBaseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val url = HttpUrl.get(base).newBuilder().addPathSegments(path).apply {
            query.forEach { (key, value) -> if (value != null) addQueryParameter(key, value.toString()) }
        }.build()
        val requestBody = when {
            body != null -> RequestBody.create(jsonType, gson.toJson(body))
            method == "POST" || method == "PUT" -> RequestBody.create(jsonType, "{}")
            else -> null
        }
        val request = Request.Builder().url(url).method(method, requestBody)
        VHXApplication.preferences.authToken?.let { request.header("Authorization", "Bearer $it") }
        client.newCall(request.build()).execute().use { response ->
            val text = response.body()?.string().orEmpty()
            if (response.code() == 451) throw GeoBlockedContentException()
            if (!response.isSuccessful) throw ApiException(response.code(), text)
            return text
        }
    }

    // A request dropped mid-way (e.g. a search replaced by the next one) fails with nobody listening: tryOnError drops it.
    inline fun <reified T> single(path: String, query: Map<String, Any?> = emptyMap(), method: String = "GET", body: Any? = null): Single<T> {
        val type = object : TypeToken<T>() {}.type
        return Single.create<T> { emitter ->
            try { emitter.onSuccess(gson.fromJson(call(method, path, query, body), type)) } catch (e: Exception) { emitter.tryOnError(e) }
        }.subscribeOn(Schedulers.io())
    }

    fun completable(method: String, path: String, body: Any? = null): Completable =
        Completable.create { emitter ->
            try { call(method, path, body = body); emitter.onComplete() } catch (e: Exception) { emitter.tryOnError(e) }
        }.subscribeOn(Schedulers.io())
}
