/*
 * Equalizer gain parameter with factor 60. Its label shows at most one decimal plus " dB", so 3.14
 * becomes "3.1 dB", or "- dB" when not configurable.
 */
package jp.melvalia.lib.baristacore.model.equalizer.parameters;

import java.text.DecimalFormat;

public class Gain extends Parameter {

	private static final int FACTOR = 60;
	private final DecimalFormat mDecimalFormat;

	public Gain() {
		super(ParameterType.GAIN);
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
