/*
 * Robolectric tests of the countdown driven by the buttons. Each test launches the app fresh,
 * presses buttons, advances the main looper with Start.idle, and reads the digit images and the
 * alarm tone. The display shows the remaining time rounded up to whole seconds.
 */
package jp.gr.java_conf.siranet.voicetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.Ringtone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Start.launch();
	}

	private void press(int... ids) {
		Start.press(activity, ids);
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	/** The tone that the app holds, as the phone hands it out. */
	private Ringtone alarm() throws Exception {
		// alarmRingtone is private in MainActivity, so reflection reads it to ask whether it is
		// playing.
		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("alarmRingtone");
		field.setAccessible(true);
		return (Ringtone) field.get(activity);
	}

	@Test
	public void addButtonsSetTheSum() {
		press(R.id.add10minButton, R.id.add1minButton, R.id.add10secButton, R.id.add10secButton);
		assertEquals("11:20", Start.digits(activity));
		assertTrue(enabled(R.id.startButton));
	}

	@Test
	public void countdownShowsTheRemainingTimeRoundedUp() {
		press(R.id.add1minButton, R.id.add10secButton, R.id.startButton);
		assertFalse(enabled(R.id.startButton));
		// From 70 s, 8.5 s later 61.5 s remain and show as 01:02; 61 s more leave 0.5 s, shown as
		// 00:01; 0.6 s more reach zero.
		Start.idle(8500);
		assertEquals("01:02", Start.digits(activity));
		Start.idle(61000);
		assertEquals("00:01", Start.digits(activity));
		Start.idle(600);
		assertEquals("00:00", Start.digits(activity));
	}

	@Test
	public void stopPausesStartResumesAndAddsTakeEffect() throws Exception {
		press(R.id.add1minButton, R.id.startButton);
		// Stopped with 49.5 s left, shown as 00:50; the 5 s pause must not change it, and adding
		// 10 s gives 59.5 s, shown as 01:00.
		Start.idle(10500);
		press(R.id.stopButton);
		Start.idle(5000);
		assertEquals("00:50", Start.digits(activity));
		press(R.id.add10secButton);
		assertEquals("01:00", Start.digits(activity));
		press(R.id.startButton);
		Start.idle(1000);
		assertEquals("00:59", Start.digits(activity));
		// The old timer is cancelled: it neither rings at its own end nor keeps the display.
		press(R.id.add1minButton);
		assertEquals("01:59", Start.digits(activity));
		// After the restart and 1 s, 58.5 s plus the added minute is 118.5 s. 60 s later, 58.5 s
		// remain, which is past the point where the old timer would have ended, yet nothing rings
		// until another 58.6 s have passed.
		Start.idle(60000);
		assertEquals("00:59", Start.digits(activity));
		assertFalse(alarm().isPlaying());
		Start.idle(58600);
		assertTrue(alarm().isPlaying());
	}

	@Test
	public void stopWhilePausedOrStoppedClearsTheTime() {
		press(R.id.add10minButton, R.id.startButton);
		Start.idle(1000);
		// The first stop pauses and the second clears the time, which disables start again.
		press(R.id.stopButton, R.id.stopButton);
		assertEquals("00:00", Start.digits(activity));
		assertFalse(enabled(R.id.startButton));
		press(R.id.add10secButton, R.id.stopButton);
		assertEquals("00:00", Start.digits(activity));
		assertFalse(enabled(R.id.startButton));
	}

	@Test
	public void alarmRingsAtZeroAndStopSilencesIt() throws Exception {
		press(R.id.add10secButton, R.id.startButton);
		Start.idle(10100);
		assertTrue(alarm().isPlaying());
		for (int id : Start.BUTTONS) assertEquals(id == R.id.stopButton, enabled(id));
		// While ringing, add and start presses change nothing; only stop silences the tone and
		// clears the display.
		press(R.id.add10minButton, R.id.add1minButton, R.id.add10secButton, R.id.startButton);
		assertEquals("00:00", Start.digits(activity));
		assertTrue(alarm().isPlaying());
		press(R.id.stopButton);
		assertFalse(alarm().isPlaying());
		assertEquals("00:00", Start.digits(activity));
		assertFalse(enabled(R.id.startButton));
	}

	@Test
	public void turningThePhoneKeepsTheCountdownAndItsAlarm() throws Exception {
		// Builds its own controller rather than calling Start.launch, so it can rotate the same
		// activity; after the rotation 5 s must still be left, and the alarm must ring when they
		// run out.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		press(R.id.add10secButton, R.id.startButton);
		Start.idle(5000);
		RuntimeEnvironment.setQualifiers("+land");
		activity = controller.configurationChange().get();
		assertEquals("00:05", Start.digits(activity));
		Start.idle(5100);
		assertTrue(alarm().isPlaying());
	}
}
