/*
 * Opens the "RKStorage" SQLite database at version 1 and reads string values by key from its
 * catalystLocalStorage table. The table is created in onCreate and again on every open if it is
 * missing. getValue returns null when the key is absent or when any exception occurs. parseObject
 * turns a JSON string into a JsonObject.
 */
package com.torvalor

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AsyncStorageDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "RKStorage", null, 1) {

    override fun onCreate(db: SQLiteDatabase?) {
        if (db == null) return
        ensureTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Нет миграций для предыдущих версий
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        ensureTable(db)
    }

    private fun ensureTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (\n    key TEXT PRIMARY KEY NOT NULL,\n    value TEXT NOT NULL\n)")
    }

    fun getValue(key: String): String? {
        try {
            val db = this.readableDatabase
            // Creating the table here as well means the query cannot fail because the table is
            // missing.
            ensureTable(db)
            val cursor = db.query(
                "catalystLocalStorage", arrayOf("value"), "key = ?",
                arrayOf(key), null, null, null
            )
            // The cursor is closed by use. Only the first matching row is read, and the key is the
            // primary key.
            val value = cursor.use {
                if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow("value")) else null
            }
            // The database is closed after each read, so every call reopens it through
            // readableDatabase.
            db.close()
            return value
        } catch (e: SQLiteException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun parseObject(jsonString: String): JsonObject {
        // Throws if the text is not valid JSON or if its root is not an object.
        return Json.parseToJsonElement(jsonString).jsonObject
    }
}
