/*
 * Sends envelopes in one blocking OkHttp call per sendEvent, serialized with the cache's Gson; a
 * normal return means a 2xx answer, and any other status becomes an exception.
 */
package io.swagger.client.apis

import com.valrebex.bigpicturesdk.db.LocalEnvelopeConverter

import io.swagger.client.infrastructure.ClientException
import io.swagger.client.infrastructure.ServerException
import io.swagger.client.models.Envelope

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The analytics endpoint: `POST {basePath}/events/{eventName}` with the envelopes as a JSON array
 * and an `Origin` header. Synchronous; network errors are thrown as they are.
 */
class BigPictureApi(
    val basePath: String = "https://analytics.example",
    client: OkHttpClient.Builder = OkHttpClient.Builder()
) {
    /**
     * Built once, so later changes to the passed builder have no effect.
     */
    private val client = client.build()

    fun sendEvent(body: Array<Envelope>, origin: String, eventName: String) {
        val request = Request.Builder()
            .url("${basePath.trimEnd('/')}/events/$eventName")
            .header("Origin", origin)
            .post(RequestBody.create(JSON, LocalEnvelopeConverter.gson.toJson(body)))
            .build()
        // use closes the response on every path; 1xx and 3xx also become ServerException.
        client.newCall(request).execute().use { response ->
            when (response.code()) {
                in 200..299 -> Unit
                in 400..499 -> throw ClientException("${response.code()} ${response.message()}")
                else -> throw ServerException("${response.code()} ${response.message()}")
            }
        }
    }

    private companion object {
        val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    }
}
