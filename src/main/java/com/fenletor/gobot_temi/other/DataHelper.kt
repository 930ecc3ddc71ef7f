package com.fenletor.gobot_temi.other

import com.fenletor.gobot_temi.R
import com.fenletor.gobot_temi.model.AppLabel
import com.fenletor.gobot_temi.model.BluetoothDeviceButton
import com.fenletor.gobot_temi.model.DeliverFoodResponse
import com.fenletor.gobot_temi.model.Mode
import com.fenletor.gobot_temi.model.OnChangeInit
import com.fenletor.gobot_temi.model.Playlist
import com.fenletor.gobot_temi.model.UsherLocationResponse
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * Shared mutable state kept in the companion object, reachable app-wide and with no
 * synchronization.
 */
class DataHelper {
    companion object {
        //promotion video bundled as a raw resource of the app
        const val promotionVideoFile = "android.resource://com.fenletor.gobot_temi/raw/${R.raw.promotion_video}"
        /**
         * Null until a download path is assigned, so readers must handle null.
         */
        var promotionVideoDownloadPath: String? = null
        //mode config
        var modes: ArrayList<Mode> = arrayListOf()
        //app labels (text) on the screen
        var appLabels: ArrayList<AppLabel> = arrayListOf()
        //bluetooth temperature buttons config
        var bluetoothDeviceButtons: ArrayList<BluetoothDeviceButton> = arrayListOf()
        var locationList: Array<String> = arrayOf()
        var changePromoterInit: OnChangeInit? = null
        var changeUsherInit: OnChangeInit? = null
        var playlist: ArrayList<Playlist>? = null
        //automatic walking route (walker mode)
        var patrolRoutes: ArrayList<String>? = null
        //received usher location
        var usherLocationResponse: UsherLocationResponse? = null
        //latest received deliver food response
        var deliverFoodResponse: DeliverFoodResponse? = null

        // get the label by given the key
        fun getLabel(key: String): String {
            // The first match wins when keys repeat; a missing key gives an empty string, never
            // null.
            return appLabels.firstOrNull {
                it.key == key
            }?.name ?: ""
        }
    }
}

/**
 * TypeToken keeps the reified generic type, so lists and other parameterized types deserialize
 * correctly.
 */
private inline fun <reified T> Gson.fromJson(json: JsonObject): T = this.fromJson(json, object : TypeToken<T>() {}.type)

private inline fun <reified T> Gson.fromJson(json: JsonArray): T = this.fromJson(json, object : TypeToken<T>() {}.type)

private inline fun <reified T> Gson.fromJson(json: String): T = this.fromJson(json, object : TypeToken<T>() {}.type)
