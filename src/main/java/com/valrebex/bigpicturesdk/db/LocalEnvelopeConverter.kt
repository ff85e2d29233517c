package com.valrebex.bigpicturesdk.db

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

import io.swagger.client.models.Event

/**
 * JSON of cached payloads. A cached payload holds the envelope's "event" and "global" parts, so
 * a replay keeps the event's version, creation time and global data.
 */
object LocalEnvelopeConverter {
    // Whole numbers come back as Long, not as Double ("123.0")
    val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

    fun toJson(payload: Map<String, Any?>?): String? = payload?.let { gson.toJson(it) }

    fun fromJson(json: String?): Map<String, Any?>? = json?.let { gson.fromJson(it, mapType) }

    fun eventFromJson(payload: Map<String, Any?>?): Event? = part(payload, "event")

    fun globalFromJson(payload: Map<String, Any?>?): Event? = part(payload, "global")

    private fun part(payload: Map<String, Any?>?, key: String): Event? =
        payload?.get(key)?.let { runCatching { gson.fromJson(gson.toJsonTree(it), Event::class.java) }.getOrNull() }
}
