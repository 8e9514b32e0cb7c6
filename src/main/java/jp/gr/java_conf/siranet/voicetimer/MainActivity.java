/*
 * A countdown timer screen that shows minutes and seconds as four digit images and can be driven
 * by its buttons or, when voice control is on, by Japanese speech commands. An integer state (0
 * stopped, 1 running, 2 paused, 3 alarm ringing) decides what each button and each recognized
 * phrase does. setTimeMillis holds the time set while stopped, and remainingMillis holds the time
 * left once counting has begun. Each start or time change builds a new Countdown, whose ticks
 * update remainingMillis and the display and whose finish plays the alarm. Speech recognition
 * restarts itself 300 ms after each result or error, and with Do Not Disturb access it mutes the
 * ring stream before listening again, keeping the old level in savedRingVolume so it can be
 * restored.
 */
package jp.gr.java_conf.siranet.voicetimer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity {
	protected SharedPreferences prefs;

	/**
	 * Holds 0 to 3 as listed in the overview; every click handler and updateButtons switch on it,
	 * and any other value makes the handlers return without acting.
	 */
	protected int state;
	private CountDownTimer timer;
	/**
	 * setTimeMillis is only what a start from state 0 counts down from; remainingMillis is
	 * rewritten on every tick and is what resume, the add buttons and spoken times change once
	 * counting has begun.
	 */
	private long setTimeMillis, remainingMillis;
	private Ringtone alarmRingtone;
	private ImageView minTens, minOnes, secTens, secOnes;
	private Button startButton, stopButton, add10minButton, add1minButton, add10secButton;
	protected boolean hasMicPermission;
	private Intent recognizerIntent;
	private SpeechRecognizer speechRecognizer;
	private TextView logView;
	private Queue<String> logQueue;
	AudioManager audioManager;
	protected boolean hasDndAccess;
	/**
	 * Ring-stream level captured before muting; 0 means nothing is saved, so every restore is
	 * skipped, and only nonzero levels are ever written to it.
	 */
	private int savedRingVolume;
	/**
	 * Set in onPause and cleared in onResume, but only when mic permission is held; the delayed
	 * restart runnables read it when they run.
	 */
	private boolean paused;
	private boolean voiceControlEnabled;
	/**
	 * Created with the activity on the main thread, so loadAdTask posted through it runs on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	private boolean adTestMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		prefs = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
		voiceControlEnabled = prefs.getBoolean("isEnableVoiceControl", false);

		// AdMob初期化
		HandlerThread thread = new HandlerThread("AdMob");
		// Ad initialization runs on its own looper thread; quitSafely still lets the already
		// posted initAdsTask run before the looper stops, so the thread ends after that one task.
		thread.start();
		new Handler(thread.getLooper()).post(initAdsTask);
		thread.quitSafely();

		// 広告エリア
		AdTouchView adTouchView = findViewById(R.id.ad_area);
		// The touch date and count saved under these keys are restored into the ad area; the
		// default date is used when nothing was saved yet.
		adTouchView.setAdTouchLastDate(prefs.getString("adTouchLastDate", "20180101"));
		adTouchView.setTouchNum(prefs.getInt("adTouchNum", 0));
		adTouchView.setThreshold(6);

		// アラーム音
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), uri);

		// タイマーUI初期化
		minTens = findViewById(R.id.min_high);
		minOnes = findViewById(R.id.min_low);
		secTens = findViewById(R.id.sec_high);
		secOnes = findViewById(R.id.sec_low);

		setTimeMillis = 0;
		// The display starts at 00:00 because setTimeMillis is 0.
		updateDisplay(setTimeMillis);

		// ボタン初期化
		startButton = findViewById(R.id.startButton);
		stopButton = findViewById(R.id.stopButton);
		add10minButton = findViewById(R.id.add10minButton);
		add1minButton = findViewById(R.id.add1minButton);
		add10secButton = findViewById(R.id.add10secButton);

		// 状態初期化
		state = 0;
		// With state 0 and setTimeMillis 0, updateButtons leaves start disabled until a time has
		// been added.
		updateButtons();

		// ボタンハンドラ
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("check1", "onClick");
				// A CountDownTimer cannot be resumed, so each start builds a new Countdown with a
				// 10 ms interval: from setTimeMillis when stopped, from remainingMillis when
				// paused. Presses while running or ringing return before state changes.
				switch (state) {
					case 0: // 停止中
						Log.d("check1", "init");
						timer = new Countdown(setTimeMillis, 10);
						break;
					case 1: // 動作中
						return;
					case 2: // 一時停止
						Log.d("check1", "pause");
						timer = new Countdown(remainingMillis, 10);
						break;
					case 3: // 音鳴動中
					default:
						return;
				}
				timer.start();
				state = 1;
				updateButtons();
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop pauses while running; when paused or ringing it clears back to 0; when
				// already stopped it only clears the set time. The cases that break out share the
				// reset steps below.
				switch (state) {
					case 0: // 停止中
						break;
					case 1: // 動作中
						Log.d("check1", "running");
						timer.cancel();
						state = 2;
						updateButtons();
						// Returning here skips the reset below, so remainingMillis and the display
						// keep the paused time for a later start.
						return;
					case 2: // 一時停止中
						state = 0;
						break;
					case 3: // アラーム動作中
						Log.d("check1", "alart");
						alarmRingtone.stop();
						state = 0;
						break;
					default:
						return;
				}
				setTimeMillis = 0;
				updateDisplay(setTimeMillis);
				updateButtons();
			}
		});
		add10minButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopped adds to the set time. Running cancels, adds, and restarts from the new
				// total, so 1:30 left becomes 11:30 and keeps counting. Paused adds and prepares a
				// Countdown without starting it. Ringing ignores the press.
				switch (state) {
					case 0: // 停止中
						// 600 * 1000 ms is ten minutes.
						setTimeMillis += 600 * 1000;
						updateDisplay(setTimeMillis);
						break;
					case 1: // 動作中
						timer.cancel();
						remainingMillis += 600 * 1000;
						updateDisplay(remainingMillis);
						timer = new Countdown(remainingMillis, 10);
						timer.start();
						break;
					case 2: // 一時停止
						remainingMillis += 600 * 1000;
						updateDisplay(remainingMillis);
						timer = new Countdown(remainingMillis, 10);
						break;
					case 3: // アラーム動作中
					default:
						return;
				}
				updateButtons();
			}
		});
		add1minButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same state handling as the ten-minute button, with 60 000 ms.
				switch (state) {
					case 0: // 停止中
						setTimeMillis += 60 * 1000;
						updateDisplay(setTimeMillis);
						break;
					case 1: // 動作中
						timer.cancel();
						remainingMillis += 60 * 1000;
						updateDisplay(remainingMillis);
						timer = new Countdown(remainingMillis, 10);
						timer.start();
						break;
					case 2: // 一時停止
						remainingMillis += 60 * 1000;
						updateDisplay(remainingMillis);
						timer = new Countdown(remainingMillis, 10);
						break;
					case 3: // アラーム動作中
					default:
						return;
				}
				updateButtons();
			}
		});
		add10secButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same state handling as the ten-minute button, with 10 000 ms.
				switch (state) {
					case 0: // 停止中
						setTimeMillis += 10 * 1000;
						updateDisplay(setTimeMillis);
						break;
					case 1: // 動作中
						timer.cancel();
						remainingMillis += 10 * 1000;
						updateDisplay(remainingMillis);
						timer = new Countdown(remainingMillis, 10);
						timer.start();
						break;
					case 2: // 一時停止
						remainingMillis += 10 * 1000;
						updateDisplay(remainingMillis);
						timer = new Countdown(remainingMillis, 10);
						break;
					case 3: // アラーム動作中
					default:
						return;
				}
				updateButtons();
			}
		});

		// Voice control is restored from prefs; startListening only listens once hasMicPermission
		// is true and a recognizer exists.
		if (voiceControlEnabled) {
			setupSpeechRecognizer();
			startListening();
		}

		// ヘルプ表示
		logView = findViewById(R.id.logTextView);
		// The help lines seed the log; recognized phrases and the actions taken are appended to
		// the same queue later.
		logQueue = new ArrayDeque<>();
		String[] helpText = getString(R.string.help).split("\n");
		for (String h: helpText) {
			logQueue.add(h);
		}
		// false: the help is shown without scrolling to the bottom.
		updateLog(false);

		Switch switchVoiceControl = findViewById(R.id.switchVoiceControl);
		switchVoiceControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked){

				// If mic permission is still missing, startListening does nothing here, and
				// listening begins from onRequestPermissionsResult once the request is granted.
				if (isChecked) {
					voiceControlEnabled = true;
					checkPermissions();
					// The recognizer and its listener are built once and reused each time the
					// switch is turned back on.
					if (speechRecognizer == null) setupSpeechRecognizer();
					startListening();
				} else {
					// The current session ends by itself, and the restart handlers check this flag
					// before muting or listening again. A muted ring is put back now.
					voiceControlEnabled = false;
					if (savedRingVolume != 0) audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
				}
			}
		});
		// Set after the listener is attached, so when this changes the switch's checked value the
		// listener runs checkPermissions and starts listening.
		switchVoiceControl.setChecked(voiceControlEnabled);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 2 is the Do Not Disturb settings screen opened from checkPermissions; the
		// result code is ignored and access is read again from NotificationManager, which can only
		// turn hasDndAccess on here.
		switch (requestCode) {
			case 2:
				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// 許可が得られているか否かを確認
				if (notificationManager.isNotificationPolicyAccessGranted()) {
					hasDndAccess = true;
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 is the mic request from checkPermissions; permissions and grantResults
		// are parallel arrays, walked by the same index.
		switch (requestCode) {
			case 1:
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];
					int grantResult = grantResults[i];
					switch (permission) {
						case Manifest.permission.RECORD_AUDIO:
							if (grantResult == PackageManager.PERMISSION_GRANTED) {
								hasMicPermission = true;
								// On grant, listening starts at once with the intent built in
								// setupSpeechRecognizer.
								speechRecognizer.startListening(recognizerIntent);
							} else {
								hasMicPermission = false;
								AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
								dialog.setNegativeButton(R.string.close, null);
								dialog.setMessage(getResources().getString(R.string.permission_denied_msg));
								dialog.show();
							}
							break;
						default:
							break;
					}
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		Log.d("check1", "onResume");
		super.onResume();
		// paused is only cleared when permission is held, matching onPause, which only sets it
		// then.
		if (hasMicPermission) {
			paused = false;
			if (speechRecognizer != null && voiceControlEnabled) speechRecognizer.startListening(recognizerIntent);
		}
	}

	@Override
	protected void onPause() {
		Log.d("check1", "onPause");
		super.onPause();
		if (hasMicPermission) {
			if (speechRecognizer != null) {
				// Both calls end any session in progress so no restart is scheduled from a result
				// while in the background.
				speechRecognizer.cancel();
				speechRecognizer.stopListening();
			}
			paused = true;
		}
		// A ring muted for listening is put back while in the background.
		if (savedRingVolume != 0) audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
		// The voice control flag is saved on every pause and read back in onCreate.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isEnableVoiceControl", voiceControlEnabled);
		editor.apply();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the recognizer's connection to the recognition service.
		if (speechRecognizer != null) speechRecognizer.destroy();
	}
	
	/**
	 * Start is enabled when stopped only for a nonzero set time; while ringing only stop is
	 * enabled; an unknown state leaves every button as it was.
	 */
	protected void updateButtons(){
		switch (state) {
			case 0: // 停止中
				if (setTimeMillis != 0) startButton.setEnabled(true);
				else startButton.setEnabled(false);
				stopButton.setEnabled(true);
				add10minButton.setEnabled(true);
				add1minButton.setEnabled(true);
				add10secButton.setEnabled(true);
				break;
			case 1: // 動作中
				startButton.setEnabled(false);
				stopButton.setEnabled(true);
				add10minButton.setEnabled(true);
				add1minButton.setEnabled(true);
				add10secButton.setEnabled(true);
				break;
			case 2: // 一時停止
				startButton.setEnabled(true);
				stopButton.setEnabled(true);
				add10minButton.setEnabled(true);
				add1minButton.setEnabled(true);
				add10secButton.setEnabled(true);
				break;
			case 3: // アラーム動作中
				startButton.setEnabled(false);
				stopButton.setEnabled(true);
				add10minButton.setEnabled(false);
				add1minButton.setEnabled(false);
				add10secButton.setEnabled(false);
				break;
			default:
		}
	}
	
	/**
	 * Inner class, so its callbacks read and write the activity's fields directly.
	 */
	class Countdown extends CountDownTimer {
		
		Countdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 0L: with an int, javac picks Context's hidden updateDisplay(int), which android-all shows.
			updateDisplay(0L);
			Log.d("check1", "onFinish");
			// A ring stream muted for listening is put back before the alarm plays.
			if (savedRingVolume != 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
				Log.d("check1", "STREAM_RING = " + savedRingVolume);
			}
			alarmRingtone.play();
			// State 3 makes the error handler restore the ring level instead of muting it, and
			// makes only the stop button active.
			state = 3;
			updateButtons();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.d("check1", "onTick");
			remainingMillis = millisUntilFinished;
			updateDisplay(remainingMillis);
		}
	}
	
	/**
	 * Rounds up to whole seconds, so the display reads 00:01 until the very end. Example: 61500 ms
	 * gives ceil(61.5) = 62 s, so dMin = 1 and dSec = 62 - 60 = 2, shown as 01:02.
	 */
	private void updateDisplay(long msec) {
		int dSec = (int) Math.ceil((float) msec / 1000.0);
		int dMin = dSec / 60;

		String minTensStr = String.valueOf(dMin / 10);
		String minOnesStr = String.valueOf(dMin % 10);
		dSec -= dMin * 60;

		String secTensStr = String.valueOf(dSec / 10);
		String secOnesStr = String.valueOf(dSec % 10);

		setDigitImage(minTens, minTensStr);
		setDigitImage(minOnes, minOnesStr);
		setDigitImage(secTens, secTensStr);
		setDigitImage(secOnes, secOnesStr);
	}

	/**
	 * A string other than a single digit 0 to 9 leaves the view's current image as it is.
	 */
	private void setDigitImage(ImageView iv, String digit) {
		if ("0".equals(digit)) iv.setImageResource(R.drawable.digit_0);
		else if ("1".equals(digit)) iv.setImageResource(R.drawable.digit_1);
		else if ("2".equals(digit)) iv.setImageResource(R.drawable.digit_2);
		else if ("3".equals(digit)) iv.setImageResource(R.drawable.digit_3);
		else if ("4".equals(digit)) iv.setImageResource(R.drawable.digit_4);
		else if ("5".equals(digit)) iv.setImageResource(R.drawable.digit_5);
		else if ("6".equals(digit)) iv.setImageResource(R.drawable.digit_6);
		else if ("7".equals(digit)) iv.setImageResource(R.drawable.digit_7);
		else if ("8".equals(digit)) iv.setImageResource(R.drawable.digit_8);
		else if ("9".equals(digit)) iv.setImageResource(R.drawable.digit_9);
	}

	/**
	 * Each result is consumed from the front: a leading start, stop or reset word presses a button
	 * when the state allows it, then a leading time in minutes and seconds, minutes only, or
	 * seconds only sets the time. Example: 1分30秒スタート first sets 90000 ms in state 0, leaving スタート,
	 * which the next pass uses to press start and empty the string.
	 */
	public void handleRecognizedResults(ArrayList<String> results) {
		logQueue.add(results.toString());
		for (String result : results) {
			String left = result;
			String tmp = left;
			String regex;
			Pattern p;
			Matcher m;

			// tmp holds the text at the start of each pass; if a pass consumes nothing, the check
			// at the bottom ends the loop.
			while (!"".equals(left)) {
				regex = "^スタート(.*)$";
				tmp = left;
				p = Pattern.compile(regex);
				m = p.matcher(left);
				if (m.find()) {
					// Requiring start to be enabled means state 0 with a zero set time does not
					// start; when refused, left is not advanced.
					if ((state == 0 || state == 2) && (startButton.isEnabled())) {
						logQueue.add("スタートボタンを押しました");
						startButton.performClick();
						left = m.group(1);
					}
				} else {
					regex = "^ストップ(.*)$";
					tmp = left;
					p = Pattern.compile(regex);
					m = p.matcher(left);
					if (m.find()) {
						// The stop word pauses while running and silences the alarm; in state 2 it
						// is not accepted, but the reset word below presses stop, which clears
						// back to 0.
						if ((state == 0 || state == 1 || state == 3) && (stopButton.isEnabled())) {
							logQueue.add("ストップボタンを押しました");
							stopButton.performClick();
							left = m.group(1);
						}
					} else {
						regex = "^リセット(.*)$";
						tmp = left;
						p = Pattern.compile(regex);
						m = p.matcher(left);
						if (m.find()) {
							if ((state == 2) && (stopButton.isEnabled())) {
								logQueue.add("リセットボタンを押しました");
								stopButton.performClick();
								left = m.group(1);
							}
						}
					}
				}

				// State is read after a command may have changed it in this same pass, so a time
				// after stop in the same phrase is applied to the paused timer.
				if (state == 0 || state == 2 || state == 1) {
					int m0, s0;
					m0 = 0;
					s0 = 0;
					// Tried from longest to shortest form so minutes-and-seconds is not split into
					// a bare minutes match.
					regex = "^(\\d+)分(\\d+)秒(.*)$";
					p = Pattern.compile(regex);
					m = p.matcher(left);
					if (m.find()) {
						m0 = Integer.valueOf(m.group(1));
						s0 = Integer.valueOf(m.group(2));
						left = m.group(3);
					} else {
						regex = "^(\\d+)分(.*)$";
						p = Pattern.compile(regex);
						m = p.matcher(left);
						if (m.find()) {
							m0 = Integer.valueOf(m.group(1));
							left = m.group(2);
						} else {
							regex = "^(\\d+)秒(.*)$";
							p = Pattern.compile(regex);
							m = p.matcher(left);
							if (m.find()) {
								s0 = Integer.valueOf(m.group(1));
								left = m.group(2);
							}
						}
					}

					// A zero total such as 0秒 is consumed but changes nothing.
					if (m0 + s0 != 0) {
						if (state == 0) {
							// Example: 2分5秒 gives 120000 + 5000 = 125000 ms, logged as 125000 /
							// 60000 = 2 and 125000 / 1000 % 60 = 5, so 02:05.
							setTimeMillis = (m0 * 60 * 1000) + (s0 * 1000);
							updateDisplay(setTimeMillis);
							updateButtons();
							logQueue.add(String.format(Locale.US, "%02d:%02d", setTimeMillis / 60000, setTimeMillis / 1000 % 60) + " をセットしました");
						} else if (state == 2) {
							// Paused: the remaining time is replaced and a Countdown prepared, but
							// the timer stays paused until start.
							remainingMillis = (m0 * 60 * 1000) + (s0 * 1000);
							updateDisplay(remainingMillis);
							timer = new Countdown(remainingMillis, 10);
							updateButtons();
							logQueue.add(String.format(Locale.US, "%02d:%02d", remainingMillis / 60000, remainingMillis / 1000 % 60) + " をセットしました");
						} else if (state == 1) {
							// Running: the old timer is cancelled and counting restarts from the
							// spoken time.
							timer.cancel();
							remainingMillis = (m0 * 60 * 1000) + (s0 * 1000);
							updateDisplay(remainingMillis);
							timer = new Countdown(remainingMillis, 10);
							timer.start();
							updateButtons();
							logQueue.add(String.format(Locale.US, "%02d:%02d", remainingMillis / 60000, remainingMillis / 1000 % 60) + " をセットしました");
						}
					}
				}

				// Nothing was consumed in this pass, so unrecognized text cannot loop forever.
				if (tmp.equals(left)) break;
			}
			// Stops after the first result that consumed any text, so later alternatives are not
			// applied too.
			if (!result.equals(left)) break;
		}
		// true scrolls the log so the newest lines are visible.
		updateLog(true);
	}

	/**
	 * Rebuilds the whole text from the queue on every call; the scroll is posted so it runs after
	 * the new text has been laid out.
	 */
	public void updateLog(boolean moveFlag) {
		String logText = "";
		for (String l : logQueue) logText += l + "\n";
		logView.setText(logText);
		if (moveFlag){
			final ScrollView sv = findViewById(R.id.scrollView);
			sv.post(new Runnable() {
				@Override
				public void run() {
					sv.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}
	
	/**
	 * Requests the mic with code 1 only when it is missing; Do Not Disturb access is checked on
	 * every call, and when missing a dialog opens the settings screen with code 2, whose answer
	 * arrives in onActivityResult.
	 */
	public void checkPermissions(){
		ArrayList<String> permissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			hasMicPermission = true;
		} else {
			hasMicPermission = false;
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if(permissions.size() > 0) {
			String[] array = new String[permissions.size()];
			permissions.toArray(array);
			
			ActivityCompat.requestPermissions(this, array, 1);
		}

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// 許可が得られているか否かを確認
		if (notificationManager.isNotificationPolicyAccessGranted()) {
			hasDndAccess = true;
		} else {
			hasDndAccess = false;
			// 許可が得られていない場合は、許可を求める画面を表示する
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			// 許可を求めるダイアログの設定を行う
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 許可を求める設定画面の表示
					Intent i = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
					startActivityForResult(i, 2);
				}
			});
			b.setMessage(getString(R.string.allowsSilentMode));
			b.show();
		}
	}

	/**
	 * Asks for Japanese free-form recognition with one result; partial results are only logged.
	 */
	public void setupSpeechRecognizer(){
		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.JAPAN);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		speechRecognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onReadyForSpeech(Bundle params) {
				Log.d("check1", "onReadyForSpeech");
			}

			@Override
			public void onBeginningOfSpeech() {
				Log.d("check1", "onBeginningOfSpeech");
			}

			@Override
			public void onRmsChanged(float rmsdB) {
				Log.d("check1", "onRmsChanged");
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
				Log.d("check1", "onBufferReceived");
			}

			@Override
			public void onEndOfSpeech() {
				Log.d("check1", "onEndOfSpeech");
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
				Log.d("check1", "onEvent");
			}

			@Override
			public void onError(int error) {
				Log.d("check1", "onError " + error);
				// Cancels the failed session before scheduling the restart.
				speechRecognizer.cancel();

				// Each error ends the listening session, so listening is restarted 300 ms later
				// unless the activity is paused or voice control is off by then. When the alarm
				// is not ringing and DND access is held, the ring stream is muted first. Only a
				// nonzero volume is saved, so a second mute never overwrites the saved level with 0.
				if (!paused) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (paused) return;
							if (hasDndAccess && voiceControlEnabled) {
								// While the alarm rings, the saved level is put back instead of
								// muting.
								if (state == 3) {
									if (savedRingVolume != 0) {
										audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
										Log.d("check1", "STREAM_RING " + savedRingVolume);
									}
								} else {
									int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
									if (streamVolume != 0) {
										savedRingVolume = streamVolume;
										Log.d("check1", "getStreamVolume STREAM_RING" + savedRingVolume);
									}
									audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
									Log.d("check1", "STREAM_RING = 0");
								}
							}
							if (voiceControlEnabled) speechRecognizer.startListening(recognizerIntent);
						}
					}, 300);
				}
			}

			@Override
			public void onResults(Bundle results) {
				Log.d("check1", "onResults");
				ArrayList<String> recognized = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				// Commands are applied before the next listening session is scheduled.
				handleRecognizedResults(recognized);
				Log.d("check1", recognized.toString());

				// Results end the session too, so listening restarts after 300 ms.
				// voiceControlEnabled and paused are read when the restart runs, so turning the
				// switch off or pausing stops the loop.
				if (!paused) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (voiceControlEnabled && !paused) speechRecognizer.startListening(recognizerIntent);
						}
					}, 300);
				}
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
				Log.d("check1", "onPartialResults");
				ArrayList<String> recognized = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				Log.d("check1", recognized.toString());

			}
		});
		// savedRingVolume only becomes nonzero in this listener's error handler, so every restore
		// that uses audioManager runs after it is set here.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Needs both permission and a built recognizer; otherwise it returns without listening.
	 */
	public void startListening() {
		if (hasMicPermission){
			if (speechRecognizer != null) {
				speechRecognizer.startListening(recognizerIntent);
			}
		}
	}

	// admob initialize
	final Runnable initAdsTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the ad thread; loadAdTask is posted to the UI thread only after initialize
			// returns, so loading follows initialization.
			MobileAds.initialize(MainActivity.this, MainActivity.this.getResources().getString(R.string.ad_app_id));
			uiHandler.post(loadAdTask);
		}
	};
	final Runnable loadAdTask = new Runnable() {
		@Override
		public void run() {
			// The request and unit id come from AdHelper, with adTestMode passed along, and both
			// are handed to loadAd.
			AdRequest adRequest = AdHelper.createAdRequest(MainActivity.this);
			String adUnitId = AdHelper.getAdUnitId(MainActivity.this, R.string.ad_unit_id, adTestMode);
			loadAd(MainActivity.this, adUnitId, adRequest);
		}
	};
}
