/*
 * Sends tracked events to a remote API, grouped by event name, with each event wrapped in an
 * envelope that carries global attributes and tracker data. Events that cannot be delivered are
 * stored in a local cache. track builds every envelope first through createEnvelope and then calls
 * send once per name group. A failed send, or global data that is not ready, hands fresh envelopes
 * to addToCache. A successful send of cached entries removes them from the cache. The companion
 * builds the HTTP client that the default API uses, and initWithService swaps that API for all
 * later sends.
 */
package com.valrebex.bigpicturesdk.interactions.services

import android.content.Context
import android.util.Log

import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.db.LocalEnvelopeConverter
import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.db.entity.EventEntry
import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either
import com.valrebex.bigpicturesdk.utils.exception.NoConnectivityException
import com.valrebex.bigpicturesdk.utils.extension.currentTimeMillis
import com.valrebex.bigpicturesdk.utils.globalinfo.toEvent
import com.valrebex.bigpicturesdk.utils.globalinfo.toEventInfo
import com.valrebex.bigpicturesdk.utils.globalinfo.PlatformInfoProvider
import com.valrebex.bigpicturesdk.utils.platform.ConnectivityInterceptor
import com.valrebex.bigpicturesdk.utils.platform.HttpHeadersInterceptor
import com.valrebex.bigpicturesdk.utils.platform.NetworkHandler

import io.swagger.client.apis.BigPictureApi
import io.swagger.client.infrastructure.ClientException
import io.swagger.client.models.Envelope
import io.swagger.client.models.Event
import io.swagger.client.models.Tracker

import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal class FresnelService @JvmOverloads constructor(
    private val context: Context,
    internal val configuration: Configuration,
    private val platformInfoProvider: PlatformInfoProvider,
    private var bigPictureApi: BigPictureApi =
        if (configuration.fresnelBaseUrl == null) {
            BigPictureApi(client = buildHttpClient(context = context, configuration = configuration, platformInfoProvider = platformInfoProvider))
        } else {
            BigPictureApi(basePath = configuration.fresnelBaseUrl, client = buildHttpClient(context = context, configuration = configuration, platformInfoProvider = platformInfoProvider))
        }
) : Service {

    fun initWithService(service: BigPictureApi) {
        bigPictureApi = service
    }

    override fun track(events: List<EventConvertible>, cache: EventDao): Either<Failure, Unit> {
        val globalDataReady = configuration.globalAttributesProvider.isAllDataReady()
        // This is true only when every event came from the cache, and also for an empty list. A
        // mixed list counts as fresh, so nothing is removed on success and the whole group is
        // inserted again on failure.
        val eventsCached = events.all { event -> event is EventEntry }
        val global = configuration.globalAttributesProvider.createGlobalData().toEvent()

        // One request is made per distinct name. For example, events named a, a, b lead to two
        // send calls, the first carrying two envelopes.
        val eventsMap = events.groupBy { event -> event.name }

        // Envelopes are built before any request is sent, so a missing version on any event throws
        // out of track before anything is sent or cached.
        val envelopesMap = eventsMap.mapValues { entry ->
            entry.value.map { eventConvertible -> createEnvelope(eventConvertible, global) }
        }

        // This stays Right unless a group fails. Later groups are still sent after a failure, and
        // the last failure is the one returned.
        var result: Either<Failure, Unit> = Either.Right(Unit)

        envelopesMap.forEach { entry ->
            if (globalDataReady) {
                val name = entry.key
                val envelopes = entry.value

                send(name, envelopes).either(
                    { failure ->
                        if (configuration.enableDebugLogging) {
                            Log.e(TAG, "Event $name was not sent. $failure")
                        }

                        if (!eventsCached) {
                            addToCache(cache, entry)
                        }

                        result = Either.Left(failure)
                        result
                    },
                    {
                        // This counts what the cache reports as removed, and is 0 for fresh events
                        // or a missing group.
                        val removed = if (eventsCached) {
                            val eventsEntry = eventsMap[entry.key]
                            eventsEntry?.let { eventEntries ->
                                cache.remove(eventEntries.filterIsInstance<EventEntry>())
                            } ?: 0
                        } else {
                            0
                        }

                        if (configuration.enableDebugLogging) {
                            Log.i(TAG, "Events $name was sent. $removed events was removed from cache")
                        }
                    }
                )
            } else {
                // Nothing is sent while global data is not ready, and the result stays Right.
                // Cached entries simply stay where they are for a later attempt.
                if (!eventsCached) {
                    addToCache(cache, entry)
                }
            }
        }

        return result
    }

    // Turns envelopes back into convertibles whose payload holds the event and its global data, so
    // a later createEnvelope can restore both from the stored JSON.
    private fun addToCache(cache: EventDao, entry: Map.Entry<String, List<Envelope>>) {
        val serviceType = type(this)
        val entries = entry.value.map { envelope -> convert(createEventConvertible(envelope), serviceType) }
        cache.insert(entries)
    }

    private fun createEnvelope(eventConvertible: EventConvertible, global: Event): Envelope {
        // Cached entries read the version from their stored event. Fresh events must carry
        // "__version" as an Int, or an IllegalArgumentException is thrown.
        val version = when (eventConvertible) {
            is EventEntry ->
                LocalEnvelopeConverter.eventFromJson(eventConvertible.payload)?.version
                    ?: throw IllegalArgumentException("__version required.")
            else ->
                eventConvertible.payload?.get("__version") as Int?
                    ?: throw IllegalArgumentException("__version required.")
        }

        val payload = when (eventConvertible) {
            is EventEntry ->
                LocalEnvelopeConverter.eventFromJson(eventConvertible.payload)
                    ?.fields?.toPayload()
            else -> eventConvertible.payload
        }

        // Stored global data from a cached entry is refreshed by updateEventIfNeeded. If it is
        // absent, the current global data is used.
        val globalEvent = when (eventConvertible) {
            is EventEntry -> LocalEnvelopeConverter.globalFromJson(eventConvertible.payload)
                ?.toEventInfo()
                ?.let {
                    configuration.globalAttributesProvider.updateEventIfNeeded(it)
                }
                ?.toEvent()
                ?: global
            else -> global
        }

        val currentTime = currentTimeMillis()
        // Falls back to the send time when "__created_at" is missing or is not a Long, so the
        // receive time equals the envelope time. A cached event keeps its stored time.
        val eventReceivedAt: Long =
            (eventConvertible as? EventEntry)?.let { LocalEnvelopeConverter.eventFromJson(it.payload)?.createdAt }
                ?: payload?.get("__created_at") as? Long ?: currentTime

        // Fresh events carry bookkeeping keys in their payload that must not be sent as fields
        val eventPayload = when (eventConvertible) {
            is EventEntry -> payload
            else -> payload?.toMutableMap()?.apply {
                remove("__version")
                remove("__created_at")
            }
        }

        // A new id is made on every call, so a cached event gets a fresh id each time it is
        // resent.
        val eventId = UUID.randomUUID().toString()
        val tracker = Tracker(TRACKER_NAME, "1.5.0")
        // A null payload is sent as an empty string.
        val event = Event(eventConvertible.name, eventReceivedAt, version, eventPayload ?: "")
        return Envelope(eventId, currentTime, event, tracker, eventReceivedAt, globalEvent)
    }

    private fun createEventConvertible(envelope: Envelope): EventConvertible {
        return object : EventConvertible {
            override val name = envelope.event.name
            // The whole event (with its version and creation time) and its global data are cached
            override val payload = mapOf("event" to envelope.event, "global" to envelope.global)
        }
    }

    private fun <T> success(value: T): Either<Failure, T> = Either.Right(value)

    // Every exception is turned into a Failure rather than thrown. A connectivity problem maps to
    // a network failure, a client exception to a client error, and anything else to a server
    // error.
    private fun send(name: String, events: List<Envelope>): Either<Failure, Unit> {
        return try {
            bigPictureApi.sendEvent(events.toTypedArray(), "https://origin.example", name)
            success(Unit)
        } catch (exception: Throwable) {
            // This is logged even when debug logging is off.
            Log.e(TAG, "Unexpected exception caught.", exception)
            when (exception) {
                is NoConnectivityException -> Either.Left(Failure.NetworkConnection())
                is ClientException -> Either.Left(Failure.ClientError(exception.message ?: "Client error"))
                else -> Either.Left(Failure.ServerError(exception.message ?: "Server error"))
            }
        }
    }

    companion object {
        private const val TAG = "FresnelService"
        private const val TRACKER_NAME = "bigpicture-client-android"

        private fun buildHttpClient(
            builder: OkHttpClient.Builder = OkHttpClient.Builder(),
            context: Context,
            configuration: Configuration,
            platformInfoProvider: PlatformInfoProvider
        ): OkHttpClient.Builder {
            // Allows up to 60 seconds to read a response.
            builder.readTimeout(60L, TimeUnit.SECONDS)

            // Body-level logging records full request and response bodies, including the
            // Authorization header added below.
            if (configuration.enableDebugLogging) {
                val logging =
                    HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.BODY) }

                builder.addInterceptor(logging)
            }

            // Added after the logging interceptor, so application interceptors run in this order
            // for each request.
            builder.addInterceptor(ConnectivityInterceptor(NetworkHandler(context)))

            // addUnsafeNonAscii accepts values outside ASCII, such as device names, which the
            // plain add call would reject.
            val headers = Headers.Builder().also { builderHeader ->
                builderHeader.addUnsafeNonAscii(
                    "User-Agent",
                    configuration.userAgent ?: defaultUserAgent(configuration, platformInfoProvider)
                )

                // The Authorization header is sent only when a token is configured, with the form
                // "Bearer <token>".
                configuration.authorizationToken?.let { token ->
                    builderHeader.addUnsafeNonAscii("Authorization", "Bearer $token")
                }
            }.build()

            builder.addInterceptor(
                HttpHeadersInterceptor(
                    headers
                )
            )

            return builder
        }

        /**
         * For example, API level 30 gives "Client/<fullVersion> Android/30.0.0 <manufacturer>;
         * <model>". This is used only when no userAgent is configured.
         */
        private fun defaultUserAgent(
            configuration: Configuration,
            platformInfoProvider: PlatformInfoProvider
        ): String =
            "Client/${configuration.appVersion.version.fullVersion}" +
                " Android/${platformInfoProvider.apiLevel}.0.0" +
                " ${platformInfoProvider.deviceManufacturer}; ${platformInfoProvider.deviceModel}"
    }
}
