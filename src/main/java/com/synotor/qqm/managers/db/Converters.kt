package com.synotor.qqm.managers.db

import androidx.room.TypeConverter

import org.json.JSONArray
import org.json.JSONObject

/** How the databases store a player's photo (JSON) and a question's answers (a JSON array). */
class Converters {
    @TypeConverter
    fun fromJSONObject(value: JSONObject): String = value.toString()

    @TypeConverter
    fun toJSONObject(value: String): JSONObject = JSONObject(value)

    @TypeConverter
    fun fromList(value: List<String>): String = JSONArray(value).toString()

    @TypeConverter
    fun toList(value: String): List<String> = JSONArray(value).let { a -> (0 until a.length()).map { a.getString(it) } }
}
