package jp.gr.java_conf.siranet.voicetimer;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseActivity extends Activity {

	/**
	 * Puts a banner with the given ad unit id into the ad area and loads the request into it.
	 */
	protected void loadAd(Context context, String adUnitId, AdRequest adRequest) {
		AdView adView = new AdView(context);
		adView.setAdUnitId(adUnitId);
		ViewGroup adArea = findViewById(R.id.ad_area);
		adArea.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		adView.loadAd(adRequest);
	}
}
