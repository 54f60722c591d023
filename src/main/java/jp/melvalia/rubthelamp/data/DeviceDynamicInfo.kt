/*
 * Groups a device's changing values: battery figures and stream codec info.
 */
package jp.melvalia.rubthelamp.data

class DeviceDynamicInfo {
    val batteryLevel = Variable(0)

    val batteryRemaining = Variable(0)

    val streamCodecInfo = Variable(CodecInfo())
}
