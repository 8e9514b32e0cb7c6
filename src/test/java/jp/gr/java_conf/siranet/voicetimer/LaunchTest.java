/*
 * Robolectric tests of the launch screen and the ad area. Every test starts the app through
 * Start.launch. The ad tests wait for the banner to appear inside the AdTouchView, then tap it to
 * check the per-day touch limit, which is kept in the "DataSave" preferences under adTouchNum and
 * adTouchLastDate.
 */
package jp.gr.java_conf.siranet.voicetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** The ad is loaded once MobileAds.initialize has run on its own thread. */
	private static AdView waitForAd(MainActivity activity) throws InterruptedException {
		AdTouchView adArea = activity.findViewById(R.id.ad_area);
		// Polls at most 500 times. Each round sleeps 10 ms of real time for the initialize thread
		// and advances the main looper by 100 ms, so a banner that never arrives yields null after
		// about five seconds.
		for (int i = 0; i < 500 && adArea.getChildCount() == 0; i++) {
			Thread.sleep(10);
			Start.idle(100);
		}
		return (AdView) adArea.getChildAt(0);
	}

	/** Taps the ad area; tells whether the tap reached the ad. */
	private static boolean tapAd(MainActivity activity, AdView ad) {
		// A one-element array, so the touch listener lambda can record that the ad got the event.
		boolean[] reached = {false};
		ad.setOnTouchListener((v, event) -> reached[0] = true);
		AdTouchView adArea = activity.findViewById(R.id.ad_area);
		// AdTouchView counts and decides on ACTION_DOWN; the ACTION_UP that follows belongs to the
		// same gesture and is passed on or swallowed the same way.
		adArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		adArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		return reached[0];
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	@Test
	public void launchShowsZeroTimeControlsAndHelp() throws Exception {
		MainActivity activity = Start.launch();
		assertEquals("00:00", Start.digits(activity));
		for (int id : Start.BUTTONS) {
			assertEquals(id != R.id.startButton, activity.findViewById(id).isEnabled());
		}
		TextView log = activity.findViewById(R.id.logTextView);
		assertEquals(activity.getString(R.string.help) + "\n", log.getText().toString());
		assertNotNull(activity.findViewById(R.id.switchVoiceControl));
	}

	@Test
	public void adIsLoadedIntoTheAdArea() throws Exception {
		MainActivity activity = Start.launch();
		AdView ad = waitForAd(activity);
		assertEquals(activity.getString(R.string.ad_unit_id), ad.getAdUnitId());
		assertEquals(1, ad.getChildCount());
	}

	@Test
	public void adTouchesStopAtTheDaysThresholdAndStayCountedAtTheNextLaunch() throws Exception {
		MainActivity activity = Start.launch();
		AdView ad = waitForAd(activity);
		// Six taps reach the ad and the seventh is swallowed, so the threshold in force is six:
		// after the sixth tap touchNum is 6, and 6 >= 6 blocks.
		for (int i = 0; i < 6; i++) assertTrue(tapAd(activity, ad));
		assertEquals(false, tapAd(activity, ad));
		SharedPreferences prefs = activity.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
		assertEquals(6, prefs.getInt("adTouchNum", 0));
		assertEquals(today(), prefs.getString("adTouchLastDate", ""));

		// The new launch starts from the saved count 6 with today's date, so its first tap is
		// already blocked.
		MainActivity next = Start.launch();
		assertEquals(false, tapAd(next, waitForAd(next)));
	}

	@Test
	public void aNewDayStartsTheCountAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
		// commit writes synchronously, so the launch below sees a count of 6 on an older date.
		prefs.edit().putString("adTouchLastDate", "20180101").putInt("adTouchNum", 6).commit();
		MainActivity activity = Start.launch();
		// That date differs from today, so the ACTION_DOWN resets the count to 0, lets the tap
		// through and saves 1 with today's date.
		assertTrue(tapAd(activity, waitForAd(activity)));
		assertEquals(1, prefs.getInt("adTouchNum", 0));
		assertEquals(today(), prefs.getString("adTouchLastDate", ""));
	}
}
