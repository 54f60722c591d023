/*
 * Persists the saved device list, last location and license-agreement flag in one private
 * SharedPreferences file, storing objects as Gson JSON. It is a singleton: init(context) must run
 * before getInstance(), which throws otherwise. Each device save reloads the whole list, changes
 * it and writes it back with apply(), which commits asynchronously.
 */
package jp.melvalia.rubthelamp.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DataStore private constructor(val context: Context) {
    private val pref: SharedPreferences =
        context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE)

    var hasSavedDevice = false
        get() {
            // Ignores its backing field and re-reads the stored list on every access.
            return retrieveDevices().isNotEmpty()
        }

    fun saveDevice(
        device: DeviceIdentity
    ) {
        // A device without an address is logged and dropped, so nothing is written.
        if (device.address.isEmpty()) {
            Log.d(TAG, "saveDevice failed (No address)")
            return
        }

        val devices = retrieveDevices()
        // Matching relies on DeviceIdentity's equality; a match has its fields overwritten in
        // place, otherwise the device is appended, so saving the same device twice updates rather
        // than duplicates it.
        if (devices.contains(device)) {
            val sameDevice = devices.firstOrNull { d -> d == device }
            sameDevice?.run {
                address = device.address
                originalName = device.originalName
                nickName = device.nickName
                setupDone = device.setupDone
            }
        } else {
            devices.add(device)
        }
        saveDevices(devices)
    }

    fun saveDevices(devices: ArrayList<DeviceIdentity>) {
        pref.edit().putString(KEY_SAVED_DEVICES, Gson().toJson(devices)).apply()
    }

    fun retrieveDevice(address: String): DeviceIdentity? {
        val devices = retrieveDevices()
        return devices.firstOrNull { p -> p.address == address }
    }

    fun retrieveDevices(): ArrayList<DeviceIdentity> {
        val listString = pref.getString(KEY_SAVED_DEVICES, "")
        Log.d(TAG, "retrieveDevices: $listString")
        val type = object : TypeToken<ArrayList<DeviceIdentity>>() {}.type
        // With nothing saved the string is empty, Gson returns null for it and an empty list is
        // returned instead.
        return Gson().fromJson(listString, type) ?: ArrayList()
    }

    fun saveLocation(location: LastLocation) {
        pref.edit().putString(KEY_SAVED_LOCATION, Gson().toJson(location)).apply()
    }

    fun retrieveLocation(): LastLocation? {
        val locationString = pref.getString(KEY_SAVED_LOCATION, "")
        Log.d(TAG, "retrieveLocation: $locationString")
        val type = object : TypeToken<LastLocation>() {}.type
        // Returns null when no location has been saved, because Gson yields null for an empty
        // string.
        return Gson().fromJson(locationString, type)
    }

    var lincenseAgreed: Boolean
        get() {
            return pref.getBoolean(KEY_LICENSE_AGREEMENT, false)
        }
        set(value) {
            pref.edit().putBoolean(KEY_LICENSE_AGREEMENT, value).apply()
        }

    companion object {
        private const val TAG = "DataStore"

        private const val KEY_PREFERENCES = "jp.melvalia.rubthelamp.data"
        private const val KEY_SAVED_DEVICES = "saved_devices"
        private const val KEY_SAVED_LOCATION = "saved_location"
        private const val KEY_LICENSE_AGREEMENT = "license_agreement"

        private var storedInstance: DataStore? = null

        fun getInstance(): DataStore {
            if (storedInstance != null) {
                return storedInstance ?: throw Exception()
            } else {
                throw Exception()
            }
        }

        fun init(context: Context): DataStore {
            // Only the first call creates the store; later calls keep the original context.
            if (storedInstance == null) {
                storedInstance = DataStore(context)
            }
            return getInstance()
        }
    }
}
