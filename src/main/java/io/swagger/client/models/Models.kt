package io.swagger.client.models

import com.google.gson.annotations.SerializedName

/** One event as the analytics endpoint takes it, wrapped with its tracker and global data. */
data class Envelope(
    val id: String,
    @SerializedName("sent_at") val sentAt: Long,
    val event: Event,
    val tracker: Tracker,
    @SerializedName("received_at") val receivedAt: Long,
    val global: Event
)

/** [fields] is the event's properties as a JSON object, or "" when it has none. */
data class Event(
    val name: String,
    @SerializedName("created_at") val createdAt: Long,
    val version: Int,
    val fields: Any?
)

data class Tracker(val name: String, val version: String)
