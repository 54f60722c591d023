/*
 * Runs the upgrade check as queued background work: startActionCheckUpgrade wraps the check action
 * in an intent and enqueues it, and onHandleWork dispatches it on a worker thread, ignoring any
 * other action.
 */
package jp.melvalia.rubthelamp.service

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.JobIntentService

import java.io.File

import jp.melvalia.rubthelamp.data.DeviceModel
import jp.melvalia.rubthelamp.data.FirmwareServerAPI
import jp.melvalia.rubthelamp.data.FirmwareVersion

/**
 * An [JobIntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class UpgradeCheckIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        when (intent.action) {
            ACTION_CHECK_UPGRADE -> {
                handleActionCheckUpgrade()
            }
        }
    }


    /**
     * Logs, then returns the base result, which tells the system whether to reschedule the
     * interrupted work.
     */
    override fun onStopCurrentWork(): Boolean {
        Log.d(TAG,"onStopCurrentWork")
        return super.onStopCurrentWork()
    }


    private fun handleActionCheckUpgrade() {
    }

    /**
     * Returns a downloaded file only when version is valid and version.isGreaterThan holds against
     * the applicationVersion now in DeviceModel; otherwise it logs the reason and returns null.
     */
    private fun shouldUpgrade(version: FirmwareVersion, url: String): File? {
        var file: File? = null
        if (version.isValid()) {
            if (version.isGreaterThan(DeviceModel.staticInfo.applicationVersion.value)) {
                file = FirmwareServerAPI.downloadFirmwareIfNeeded(this, url, version)
            } else {
                Log.d(TAG, "Unnecessary to upgrade")
            }
        } else {
            Log.d(TAG, "Version invalid")
        }
        return file
    }

    companion object {
        private const val JOB_ID: Int = 1001
        private const val TAG = "UpgradeCheck"

        private const val ACTION_CHECK_UPGRADE = "jp.melvalia.rubthelamp.service.action.CHECK_UPGRADE"

        /**
         * Starts this service to check for an upgrade. If
         * the service is already performing a task this action will be queued.
         */
        @JvmStatic
        fun startActionCheckUpgrade(context: Context) {
            val intent = Intent(context, UpgradeCheckIntentService::class.java).apply {
                action = ACTION_CHECK_UPGRADE
            }
            // Every request shares JOB_ID 1001, so repeated calls queue behind one another in this
            // one service.
            enqueueWork(context, UpgradeCheckIntentService::class.java, JOB_ID, intent)
        }
    }
}
