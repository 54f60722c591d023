/*
 * Equalizer quality parameter with factor 4096. Its unitless label keeps at most two decimals, so
 * 0.707 gives "0.71", or "-" when not configurable.
 */
package jp.melvalia.lib.baristacore.model.equalizer.parameters;

import java.text.DecimalFormat;

public class Quality extends Parameter {

	private static final int FACTOR = 4096;
	private final DecimalFormat mDecimalFormat;

	public Quality() {
		super(ParameterType.QUALITY);
		mDecimalFormat = new DecimalFormat();
	}

	@Override
	public int getFactor() {
		return FACTOR;
	}

	@Override
	String getLabel(double value) {
		if (isConfigurable) {
			mDecimalFormat.setMaximumFractionDigits(2);
			return mDecimalFormat.format(value);
		} else {
			return "-";
		}
	}
}
