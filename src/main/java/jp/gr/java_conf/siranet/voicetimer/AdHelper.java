/*
 * Supplies the ad request and the banner unit id: with testMode on, the SDK's published test unit
 * id, otherwise the string resource resId read through the given context.
 */
package jp.gr.java_conf.siranet.voicetimer;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class AdHelper {
	/** The ad SDK's published test banner unit id. */
	private static final String TEST_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";

	public static AdRequest createAdRequest(Context context) {
		return new AdRequest();
	}

	public static String getAdUnitId(Context context, int resId, boolean testMode) {
		if (testMode) return TEST_BANNER_UNIT_ID;
		return context.getString(resId);
	}
}
