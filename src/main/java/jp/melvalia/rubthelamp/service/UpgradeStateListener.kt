/*
 * Receives upgrade callbacks from BaristaAPI and mirrors them into DeviceModel.upgradeState. Step
 * numbers become an UpgradeState, and progress, confirmations and errors are published to their
 * streams. A notification titled with the device nickname is posted through
 * NotificationHelper.UpgradeNotification when the step becomes IN_PROGRESS and again on finish.
 * Finishing also resets state and progress and clears the cached app version values.
 */
package jp.melvalia.rubthelamp.service

import android.content.Context
import android.util.Log

import jp.melvalia.lib.baristacore.BaristaAPI
import jp.melvalia.rubthelamp.data.DeviceModel
import jp.melvalia.rubthelamp.data.UpgradeState
import jp.melvalia.rubthelamp.util.NotificationHelper
import jp.solnolor.earphones.R

class UpgradeStateListener(val context: Context) :
        BaristaAPI.Listener(),
        BaristaAPI.UpgradeListener {
    override fun onUpgradeStepHasChanged(point: Int) {
        Log.d("OTAU", "onUpgradeStepHasChanged $point")
        // Any step outside 0 to 4 falls back to NONE. For example, 3 gives IN_PROGRESS and 7 gives
        // NONE.
        val upgradeState = when (point) {
            0 -> UpgradeState.DATA_TRANSFER
            1 -> UpgradeState.VALIDATION
            2 -> UpgradeState.TRANSFER_COMPLETE
            3 -> UpgradeState.IN_PROGRESS
            4 -> UpgradeState.COMMIT
            else -> UpgradeState.NONE
        }
        DeviceModel.upgradeState.state.update(upgradeState)

        // Only IN_PROGRESS posts a notification. Every other step just updates the state.
        if (upgradeState == UpgradeState.IN_PROGRESS) {
            NotificationHelper.UpgradeNotification(context).setNotification(DeviceModel.configuration.deviceNickName.value, context.getString(R.string.text_upgrade_notification_upgrading))
        }
    }

    override fun onUpgradeProgress(percentage: Double, remainingTime: Long) {
        // The percentage and remaining time are passed on unchanged as one pair.
        DeviceModel.upgradeState.progress.update(Pair(percentage, remainingTime))
    }

    override fun onUpgradeRequestConfirmation(confirmationType: Int) {
        // Subscribers are told about the request before any automatic reply, so they also see type
        // 1, which gets no reply here.
        DeviceModel.upgradeState.requestConfirmationSubject.onNext(confirmationType)
        // every confirmation type except 1 is accepted right away
        if (confirmationType != 1) {
            BaristaAPI.Upgrade().sendConfirmation(confirmationType, true)
        }
    }

    override fun onUpgradeFinish() {
        DeviceModel.upgradeState.finishSubject.onNext(Unit)
        // State goes back to NONE and progress to (0.0, 0), so the next upgrade starts from blank
        // values.
        DeviceModel.upgradeState.state.update(UpgradeState.NONE)
        DeviceModel.upgradeState.progress.update(Pair(0.0, 0L))

        NotificationHelper.UpgradeNotification(context).setNotification(DeviceModel.configuration.deviceNickName.value, context.getString(R.string.text_upgrade_notification_finish))
        // Resets getAppVer and appVer after an upgrade.
        DeviceModel.staticInfo.getAppVer.update(false)
        DeviceModel.staticInfo.appVer.update("")
    }

    override fun onUpgradeError(error: Int, returnCode: Int) {
        DeviceModel.upgradeState.errorSubject.onNext(Pair(error, returnCode))
        // The error is emitted before the state becomes ERROR. Unlike finish, progress is left as
        // it was.
        DeviceModel.upgradeState.state.update(UpgradeState.ERROR)
    }
}
