/*
 * Robolectric tests of voice control. Every test sets the microphone permission and do-not-disturb
 * access, launches the app and turns the voice switch on, then feeds results or errors to the
 * latest SpeechRecognizer through its shadow. The tests check the permission and settings
 * requests, how spoken commands act in each timer state, the log, the 300 ms restart of listening,
 * and how recognizer errors mute and restore the ring volume. The state values asserted here are 0
 * idle, 1 counting, 2 paused and 3 ringing.
 */
package jp.gr.java_conf.siranet.voicetimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager audio = context.getSystemService(AudioManager.class);
	private MainActivity activity;

	/** Sets what the phone allows, launches the app and turns the voice switch on. */
	private void voiceOn(boolean microphone, boolean dndAccess) throws Exception {
		// Granting before launch means no request is made, as the first test asserts.
		if (microphone) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(context.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(dndAccess);
		activity = Start.launch();
		activity.findViewById(R.id.switchVoiceControl).performClick();
	}

	private SpeechRecognizer recognizer() {
		return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
	}

	private boolean listening() {
		// Listening means a recognizer intent was started and the latest recognizer has not been
		// destroyed since; because the latest recognizer is looked up on each call, a newly
		// created one is what counts.
		return shadowOf(recognizer()).getLastRecognizerIntent() != null && !shadowOf(recognizer()).isDestroyed();
	}

	/** The phone's recognizer ends its session, so listening shows only when it is started again. */
	private void endSession() {
		// Destroying it makes listening() false, so a later true proves the app started a new
		// session.
		recognizer().destroy();
	}

	private void hear(String... texts) {
		shadowOf(recognizer()).triggerOnResults(results(texts));
	}

	private static Bundle results(String... texts) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
		return bundle;
	}

	private String log() {
		return ((TextView) activity.findViewById(R.id.logTextView)).getText().toString();
	}

	private void answerMicrophone(int grantResult) {
		// Request code 1 is the code the microphone request is asserted to use below.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {grantResult});
	}

	@Test
	public void switchOnListensAndAsksForDndAccess() throws Exception {
		voiceOn(true, false);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(listening());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.allowsSilentMode), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so that the start of the settings activity is recorded.
		Start.idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.intent.getAction());
		assertEquals(2, settings.requestCode);
		shadowOf(context.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
		// Access is granted before the result is delivered, so the activity reads it as allowed.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertTrue(activity.hasDndAccess);
	}

	@Test
	public void missingMicrophoneIsAskedForAndTheAnswerIsTaken() throws Exception {
		voiceOn(false, true);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
		assertNotNull(recognizer());
		// Without the microphone the recognizer exists but has not started. A denial shows a
		// dialog with a close button and still no listening, while a later grant starts it.
		assertFalse(listening());

		answerMicrophone(PackageManager.PERMISSION_DENIED);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.permission_denied_msg), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertFalse(listening());

		answerMicrophone(PackageManager.PERMISSION_GRANTED);
		assertTrue(listening());
	}

	@Test
	public void commandsActOnlyInTheStatesThatTakeThem() throws Exception {
		voiceOn(true, true);
		// A bare start with nothing set is ignored; a time spoken together with start sets 01:30
		// and begins counting.
		hear("スタート");
		assertEquals(0, activity.state);
		hear("1分30秒スタート");
		assertEquals("01:30", Start.digits(activity));
		assertEquals(1, activity.state);
		hear("スタート");
		assertEquals(1, activity.state);
		// While counting, start and reset are ignored, but a time said alone replaces the
		// remaining time.
		hear("リセット");
		assertEquals(1, activity.state);
		hear("2分");
		assertEquals("02:00", Start.digits(activity));
		assertEquals(1, activity.state);
		hear("ストップ");
		assertEquals(2, activity.state);
		hear("ストップ");
		assertEquals(2, activity.state);
		// While paused, a time sets 00:45 without starting; stop followed by reset then clears to
		// state 0.
		hear("45秒");
		assertEquals("00:45", Start.digits(activity));
		hear("スタート");
		assertEquals(1, activity.state);
		hear("ストップリセット");
		assertEquals(0, activity.state);
		assertEquals("00:00", Start.digits(activity));
		hear("10秒スタート");
		Start.idle(10100);
		// Once ringing (state 3), a spoken time is ignored and stop returns to state 0.
		assertEquals(3, activity.state);
		hear("1分");
		assertEquals("00:00", Start.digits(activity));
		hear("ストップ");
		assertEquals(0, activity.state);
	}

	@Test
	public void firstResultThatActsIsUsedAndTheLogScrollsDown() throws Exception {
		voiceOn(true, true);
		hear("こんにちは");
		assertEquals("00:00", Start.digits(activity));
		// Only the first result that acts is used: 3分 is set and 5分 is dropped. A list with no
		// command changes nothing but is still logged.
		hear("こんにちは", "3分", "5分");
		assertEquals("03:00", Start.digits(activity));
		assertTrue(log().endsWith("[こんにちは]\n[こんにちは, 3分, 5分]\n03:00 をセットしました\n"));
		// Partial results neither set the time nor add to the log.
		shadowOf(recognizer()).triggerOnPartialResults(results("7分"));
		assertEquals("03:00", Start.digits(activity));
		assertTrue(log().endsWith("03:00 をセットしました\n"));

		for (int i = 0; i < 20; i++) hear("1分");
		// Twenty more lines overflow the log; after the posted scroll runs, it sits at the bottom
		// and cannot scroll further down.
		Start.idle(100);
		ScrollView scrollView = activity.findViewById(R.id.scrollView);
		assertTrue(scrollView.getScrollY() > 0);
		assertFalse(scrollView.canScrollVertically(1));
	}

	@Test
	public void listeningRestarts300msAfterResultsOrErrorsWhileOnAndNotPaused() throws Exception {
		voiceOn(true, false);
		endSession();
		hear("こんにちは");
		// The restart comes exactly 300 ms after a result: at 299 ms nothing has happened, and at
		// 300 ms a new session starts.
		Start.idle(299);
		assertFalse(listening());
		Start.idle(1);
		assertTrue(listening());

		endSession();
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		assertTrue(listening());

		// While paused, an error schedules no restart; resuming starts listening at once.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		endSession();
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		assertFalse(listening());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		assertTrue(listening());

		// With the switch off, neither results nor a pause and resume start listening.
		activity.findViewById(R.id.switchVoiceControl).performClick();
		endSession();
		hear("こんにちは");
		Start.idle(300);
		assertFalse(listening());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		assertFalse(listening());
	}

	@Test
	public void errorsMuteTheRingAndTheAlarmPauseOrSwitchOffPutItBack() throws Exception {
		voiceOn(true, true);
		// A recognizer error silences the ring stream from the 5 set at launch. A second error
		// keeps it at 0, and the later checks show that 5 is still the value restored.
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

		Start.press(activity, R.id.add10secButton, R.id.startButton);
		Start.idle(10100);
		// When the alarm rings, the ring volume is back at 5, and an error while ringing puts it
		// back to 5 instead of muting it.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

		Start.press(activity, R.id.stopButton);
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		// Pausing restores the muted volume; resuming and another error mute it again. Turning the
		// switch off restores 5, after which errors leave the volume alone.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		activity.findViewById(R.id.switchVoiceControl).performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		Start.idle(300);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void voiceSettingIsKeptForTheNextLaunch() throws Exception {
		voiceOn(true, true);
		// Pausing keeps the switch setting, so the next launch comes up with the switch on, the
		// microphone permission known and listening started.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		MainActivity next = Start.launch();
		assertTrue(((Switch) next.findViewById(R.id.switchVoiceControl)).isChecked());
		assertTrue(next.hasMicPermission);
		assertTrue(listening());
	}
}
