/*
 * Master gain parameter with factor 60 and no ParameterType. It is labelled like Gain: 3.14 gives
 * "3.1 dB", and "- dB" when not configurable.
 */
package jp.melvalia.lib.baristacore.model.equalizer.parameters;

import java.text.DecimalFormat;

public class MasterGain extends Parameter {

	private static final int FACTOR = 60;
	private final DecimalFormat mDecimalFormat;

	public MasterGain() {
		super(null);
		mDecimalFormat = new DecimalFormat();
	}

	@Override
	public int getFactor() {
		return FACTOR;
	}

	@Override
	String getLabel(double value) {
		if (isConfigurable) {
			mDecimalFormat.setMaximumFractionDigits(1);
			return mDecimalFormat.format(value) + " dB";
		} else {
			return "- dB";
		}
	}
}
