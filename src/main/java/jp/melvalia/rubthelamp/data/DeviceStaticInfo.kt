package jp.melvalia.rubthelamp.data

class DeviceStaticInfo {
    val deviceAddress = Variable<String>("")
    val deviceName = Variable<String>("")
    val productId = Variable<Int>(0)

    val applicationVersion = Variable(FirmwareVersion.NONE)
    val buildNumber = Variable<Long>(0)
    val modelId = Variable(ModelId.UNKNOWN)

    val latestVersion = Variable(FirmwareVersion.NONE)

    val getAppVer = Variable(false)
    val appVer = Variable("")

    private var isLatestVersion = false

    fun setLatestVersion(isLatestVersion: Boolean) {
        this.isLatestVersion = isLatestVersion
    }

    fun isLatestVersion() : Boolean {
        // True only when applicationVersion is known and equals latestVersion; NONE always gives
        // false. The isLatestVersion flag is not read here.
        return applicationVersion.value != FirmwareVersion.NONE && latestVersion.value == applicationVersion.value
    }
}
