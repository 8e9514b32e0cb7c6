// Stand-in for the ad SDK (Google Mobile Ads), which no registry here serves: it only keeps the app id.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	static volatile String appId;

	public static void initialize(Context context, String applicationId) {
		appId = applicationId;
	}
}
