package jp.melvalia.lib.baristacore.model.equalizer.parameters;

/**
 * A band parameter: the device sends its value multiplied by getFactor().
 */
public abstract class Parameter {
    protected final ParameterType type;
    protected boolean isConfigurable = false;

    Parameter(ParameterType type) {
        this.type = type;
    }

    public abstract int getFactor();

    abstract String getLabel(double value);
}
