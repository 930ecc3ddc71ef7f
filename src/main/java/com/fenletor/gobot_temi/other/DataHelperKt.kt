package com.fenletor.gobot_temi.other

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * TypeToken keeps the reified generic type, so lists and other parameterized types deserialize
 * correctly.
 */
private inline fun <reified T> Gson.fromJson(json: JsonObject): T = this.fromJson(json, object : TypeToken<T>() {}.type)

private inline fun <reified T> Gson.fromJson(json: JsonArray): T = this.fromJson(json, object : TypeToken<T>() {}.type)

private inline fun <reified T> Gson.fromJson(json: String): T = this.fromJson(json, object : TypeToken<T>() {}.type)
