package jp.melvalia.lib.baristacore.model.equalizer.parameters;

/**
 * The parameters of an equalizer band, in the order of the index the device uses.
 */
public enum ParameterType {
    FILTER,
    FREQUENCY,
    GAIN,
    QUALITY
}
