package com.valrebex.bigpicturesdk.db.entity

import com.valrebex.bigpicturesdk.interactions.services.EventConvertible

/** A cached event: a row of the event store, [id] 0 until stored. */
class EventEntry(
    val id: Long,
    val type: String,
    override val name: String,
    override val payload: Map<String, Any?>?
) : EventConvertible
