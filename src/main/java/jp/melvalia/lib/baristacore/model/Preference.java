/*
 * Global settings: a mutable debug-log switch and the RSSI fetch delay.
 */
package jp.melvalia.lib.baristacore.model;

public class Preference {
	/**
	 * デバッグログの表示有無
	 */
	public static boolean DEBUG = false;

	// 接続後、MIC - RSSIをとりに行くまでのDelayTime
	public static final int DELAY_TIME_FOR_RSSI = 1000;
}
