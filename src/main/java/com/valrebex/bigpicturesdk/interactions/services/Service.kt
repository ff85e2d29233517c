package com.valrebex.bigpicturesdk.interactions.services

import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.db.entity.EventEntry
import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either

/** An event to send: its name and its payload ("__version" plus the event's properties). */
interface EventConvertible {
    val name: String
    val payload: Map<String, Any?>?
}

/** Sends events; those that cannot be sent go into [EventDao]. */
interface Service {
    fun track(events: List<EventConvertible>, cache: EventDao): Either<Failure, Unit>
}

/** The name under which a service's cached events are stored. */
fun type(service: Service): String = service.javaClass.simpleName

fun convert(event: EventConvertible, type: String): EventEntry = EventEntry(0, type, event.name, event.payload)

/** A map with String keys, or null when this is not a map (e.g. the "" of an event without fields). */
fun Any.toPayload(): Map<String, Any?>? = (this as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }
