package jp.gr.java_conf.siranet.voicetimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android does, from the manifest's launcher entry, and prints
 * what the screen shows. Run by the README's start command; the tests launch the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final int[] BUTTONS = {R.id.startButton, R.id.stopButton, R.id.add10minButton, R.id.add1minButton, R.id.add10secButton};

	static MainActivity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// The phone's alarm tone: every data source plays, at an audible ring volume.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	static void press(Activity activity, int... ids) {
		for (int id : ids) activity.findViewById(id).performClick();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** The four digit images as mm:ss. */
	static String digits(Activity activity) {
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.min_high, R.id.min_low, R.id.sec_high, R.id.sec_low}) {
			ImageView digit = activity.findViewById(id);
			int resId = shadowOf(digit.getDrawable()).getCreatedFromResId();
			shown.append(activity.getResources().getResourceEntryName(resId).replace("digit_", ""));
			if (id == R.id.min_low) shown.append(':');
		}
		return shown.toString();
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = launch();
		System.out.println("digits: " + digits(activity));
		for (int id : BUTTONS) {
			Button button = activity.findViewById(id);
			System.out.println(button.getText() + (button.isEnabled() ? ": enabled" : ": disabled"));
		}
		System.out.println("log:\n" + ((TextView) activity.findViewById(R.id.logTextView)).getText());
	}
}
