/*
 * Keeps events that could not be sent in one SQLite table, ordered by an autoincrement id. insert
 * writes a batch in one transaction and then trims the table to its newest MAX_ROWS rows, pending
 * reads a type's rows oldest first and decodes their JSON payloads, and remove deletes rows by id.
 * The three are synchronized on the instance, so calls from different threads run one at a time.
 */
package com.valrebex.bigpicturesdk.db.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.valrebex.bigpicturesdk.db.LocalEnvelopeConverter
import com.valrebex.bigpicturesdk.db.entity.EventEntry

/** The on-device store (SQLite) of events that could not be sent yet. */
class EventDao(context: Context) : SQLiteOpenHelper(context, "bigpicture_events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, name TEXT NOT NULL, payload TEXT)")
    }

    /**
     * Empty: a database of an older version keeps its table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    fun insert(entries: List<EventEntry>) {
        val db = writableDatabase
        // Inserts and trim commit together; an exception skips setTransactionSuccessful, so
        // endTransaction rolls all of them back.
        db.beginTransaction()
        try {
            entries.forEach { entry ->
                db.insert("events", null, ContentValues().apply {
                    put("type", entry.type)
                    put("name", entry.name)
                    put("payload", LocalEnvelopeConverter.toJson(entry.payload))
                })
            }
            // The oldest rows go once the store holds more than MAX_ROWS
            db.execSQL("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY id DESC LIMIT ?)", arrayOf<Any>(MAX_ROWS))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Deletes the rows of [entries]; answers how many were deleted. */
    @Synchronized
    fun remove(entries: List<EventEntry>): Int =
        entries.sumOf { writableDatabase.delete("events", "id = ?", arrayOf(it.id.toString())) }

    /** The stored events of a service type, oldest first. */
    @Synchronized
    fun pending(type: String, limit: Int = 100): List<EventEntry> =
        readableDatabase.query("events", arrayOf("id", "name", "payload"), "type = ?", arrayOf(type),
            null, null, "id", limit.toString()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // Indexes follow the projection (id, name, payload); type comes from the argument,
                // not the row.
                EventEntry(it.getLong(0), type, it.getString(1), LocalEnvelopeConverter.fromJson(it.getString(2)))
            }.toList()
        }

    private companion object {
        /**
         * With 1000 rows stored, inserting 5 more removes the 5 oldest.
         */
        const val MAX_ROWS = 1000
    }
}
