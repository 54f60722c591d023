package jp.melvalia.rubthelamp.data

/**
 * The phone's side of the audio link.
 */
object SourceDeviceInfo {
    val codecInfo = Variable(CodecInfo())
}
