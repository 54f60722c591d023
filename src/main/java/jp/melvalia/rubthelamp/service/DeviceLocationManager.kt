/*
 * Keeps a fused location client and stores the phone's last known latitude and longitude in
 * DataStore as the place a supported device was last connected. init must run first; until it sets
 * the client, setDisconnectedLocation does nothing.
 */
package jp.melvalia.rubthelamp.service

import android.content.Context
import android.location.Location
import android.util.Log

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import jp.melvalia.rubthelamp.data.DataStore
import jp.melvalia.rubthelamp.data.LastLocation

object DeviceLocationManager {
    private val TAG = "DeviceLocationManager"
    /**
     * Set by init; null before then.
     */
    var mContext: Context? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null

    fun init(mContext: Context) {
        Log.d(TAG, "init")
        this.mContext = mContext

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
    }


    /**
     * Built on first use; a null result, or one with no last location, stores nothing.
     */
    private val locationCallback: LocationCallback by lazy {
        object : LocationCallback() {

            override fun onLocationResult(result: LocationResult?) {
                super.onLocationResult(result)

                result?.let{
                    val location = result.lastLocation

                    location?.let {
                        Log.d(TAG,"locationCallback ${location.latitude} ${location.longitude}")
                        storeLastConnectedLocation(location)
                    }
                }



            }

        }
    }

    fun setDisconnectedLocation() {
        Log.d(TAG,"setDisconnectedLocation")

        // lastLocation is a Task whose success value can be null when no fix is cached, which
        // stores nothing; on failure the trace is printed and getUpdateLocation runs.
        mFusedLocationClient?.lastLocation
            ?.addOnSuccessListener { location : Location? ->
                location?.let{
                    Log.d(TAG,"getLocation ${location.latitude} ${location.longitude}")
                    storeLastConnectedLocation(location)
                }

            }
            ?.addOnFailureListener { e ->
                Log.d(TAG,"Error trying to get last GPS location")
                e.printStackTrace()
                getUpdateLocation()
            }

    }

    fun storeLastConnectedLocation(location: Location) {
        // Only latitude and longitude are kept; accuracy and time are dropped.
        val lastLocation = LastLocation(location.latitude, location.longitude)
        DataStore.getInstance().saveLocation(lastLocation)
    }

    fun getUpdateLocation() {

    }


}
