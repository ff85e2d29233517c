package com.valrebex.bigpicturesdk

import android.content.Context
import android.util.Log

import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.interactions.functional.Either
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import com.valrebex.bigpicturesdk.interactions.services.FresnelService
import com.valrebex.bigpicturesdk.interactions.services.type
import com.valrebex.bigpicturesdk.utils.extension.currentTimeMillis
import com.valrebex.bigpicturesdk.utils.globalinfo.PlatformInfoProvider

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The SDK's entry point. Events are sent one batch at a time on a background thread; events that
 * could not be sent are kept in [EventDao] and replayed on start and after each batch sent.
 */
class VimeoBigPicture private constructor(context: Context) {

    private val eventDao = EventDao(context.applicationContext)
    // A daemon thread, so an idle SDK never keeps the process alive
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "bigpicture").apply { isDaemon = true } }

    @Volatile
    internal var service: FresnelService? = null
        private set

    fun track(event: EventConvertible) = track(listOf(event))

    fun track(events: List<EventConvertible>) {
        val service = service?.takeIf { it.configuration.isEnabled } ?: return
        if (events.isEmpty()) return
        val createdAt = currentTimeMillis()
        val fresh = events.map { event ->
            object : EventConvertible {
                override val name = event.name
                override val payload = event.payload.orEmpty() + ("__created_at" to createdAt)
            }
        }
        executor.execute {
            if (send { service.track(fresh, eventDao) }) replay(service)
        }
    }

    /** Resends the cached events, never mixed with fresh ones. */
    private fun replay(service: FresnelService) {
        val cached = eventDao.pending(type(service))
        if (cached.isNotEmpty()) send { service.track(cached, eventDao) }
    }

    private fun send(block: () -> Either<*, *>): Boolean = try {
        block() is Either.Right
    } catch (e: Exception) {
        Log.e(TAG, "Events could not be tracked", e)
        false
    }

    object Factory {
        @Volatile
        private var instance: VimeoBigPicture? = null

        /** Sets (or replaces) the configuration; the event store (a database file of [context]) is kept. */
        @Synchronized
        fun init(context: Context, configuration: Configuration) {
            instance?.executor?.shutdown() // its queued sends still run
            val bigPicture = VimeoBigPicture(context).also { instance = it }
            val service = FresnelService(context.applicationContext, configuration, PlatformInfoProvider())
            bigPicture.service = service
            if (configuration.isEnabled) bigPicture.executor.execute { bigPicture.replay(service) }
        }

        fun getInstance(): VimeoBigPicture =
            instance ?: throw IllegalStateException("VimeoBigPicture.Factory.init was not called")
    }

    private companion object {
        const val TAG = "VimeoBigPicture"
    }
}
