/*
 * Gathers device settings, each in its own Variable with a neutral start value such as UNSET, OFF,
 * empty, 0 or false.
 */
package jp.melvalia.rubthelamp.data

class DeviceConfiguration {
    val deviceNickName =
        Variable("")

    val audioPromptLanguage =
        Variable(AudioPromptLanguage.UNSET)

    /**
     * An empty codec list is what ConnectionMode.getCodecMode reads as CONNECTIVITY.
     */
    val optionCodec =
        Variable<List<A2DPOptionCodecs>>(ArrayList())

    val modelColor =
        Variable(ModelColor.UNSET)

    val noiseCancellingMode =
        Variable(NoiseCancelling.OFF)

    val presetEQ =
        Variable(0)

    val ambientEnhancerFunction =
        Variable(false)

    val autoPowerOffMode =
        Variable<Pair<AutoPowerOffMode, AutoPowerOffTime>>(
            Pair(
                AutoPowerOffMode.UNSET,
                AutoPowerOffTime.NONE
            )
        )

    val bassBoostEnabled =
        Variable(false)
}
