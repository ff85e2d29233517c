package com.valrebex.bigpicturesdk.utils.globalinfo

import android.os.Build

import com.valrebex.bigpicturesdk.interactions.services.toPayload
import com.valrebex.bigpicturesdk.utils.extension.currentTimeMillis

import io.swagger.client.models.Event

/** The device facts used in the default User-Agent. */
class PlatformInfoProvider {
    val apiLevel: Int = Build.VERSION.SDK_INT
    val deviceManufacturer: String = Build.MANUFACTURER.orEmpty()
    val deviceModel: String = Build.MODEL.orEmpty()
}

/** The global data (ids of device, session, site, user) sent with every event. */
data class EventInfo(val name: String, val version: Int, val fields: Map<String, Any?>)

/** Supplies the global data; events are only sent once [isAllDataReady], cached before. */
interface GlobalAttributesProvider {
    fun isAllDataReady(): Boolean
    fun createGlobalData(): EventInfo
    /** Fills data that arrived later into the global data cached with an event. */
    fun updateEventIfNeeded(eventInfo: EventInfo): EventInfo?
}

fun EventInfo.toEvent(): Event = Event(name, currentTimeMillis(), version, fields)

fun Event.toEventInfo(): EventInfo = EventInfo(name, version, fields?.toPayload().orEmpty())
