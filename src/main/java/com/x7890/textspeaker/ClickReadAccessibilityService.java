/*
 * Speaks the text of views the user clicks or long-clicks, as reported by accessibility events,
 * after a set delay and after TextProcessor has filtered the text. Settings are held in fields
 * that onStartCommand loads, so until the first start command readClickEnabled is false and every
 * event is ignored. An optional ongoing notification has a button that sends an intent back to
 * this service to stop current speech and toggle click reading. SpeechController is created in
 * onCreate and shut down in onDestroy.
 */
package com.x7890.textspeaker;

import android.accessibilityservice.AccessibilityService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.x7890.textspeaker.speech.SpeechController;
import com.x7890.textspeaker.utils.TextProcessor;

public class ClickReadAccessibilityService extends AccessibilityService {
	SpeechController speechEngine;
	SharedPreferences preferences;
	boolean readClickEnabled, showStart, showText, stayForeground;
	long delay;
	/**
	 * Used as both the notification id and the PendingIntent request code. It differs from the
	 * clipboard service's 1, so both foreground notifications can show at once.
	 */
	int clickType, notificationId = 2;

	void loadSettings() {
		readClickEnabled = preferences.getBoolean("pref_readclick", false);
		showStart = preferences.getBoolean("pref_showstart", false);
		showText = preferences.getBoolean("pref_showtext", false);
		stayForeground = preferences.getBoolean("pref_stay", false);
		// Both preferences must hold integer strings; if a key is absent, the default "" makes
		// Integer.valueOf throw NumberFormatException.
		delay = Integer.valueOf(preferences.getString("pref_delay", ""));
		clickType = Integer.valueOf(preferences.getString("pref_click_type", ""));
	}

	void speak(final String text) {
		// The deadline is fixed when the event arrives, and the worker polls in 50 ms steps. A
		// delay of 300 ms therefore ends after about six sleeps and can run up to one step late;
		// interrupts are ignored and the wait resumes.
		final long end = System.currentTimeMillis() + delay;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Wait for the configured delay before speaking
				while (System.currentTimeMillis() < end) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
				String textResult = TextProcessor.process(ClickReadAccessibilityService.this, text);
				// Speech happens when processing left some text, or when the input was itself
				// empty.
				if ("".equals(text) || ("".equals(textResult) == false)) {
					speechEngine.speak(textResult);
				}
			}
		}).start();
	}

	void toggleReadClick() {
		SharedPreferences.Editor preferencesEditor = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
		preferencesEditor.putBoolean("pref_readclick", !readClickEnabled).commit();
		readClickEnabled = !readClickEnabled;
	}

	void showToast(String text) {
		Toast.makeText(ClickReadAccessibilityService.this, text, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		speechEngine = new SpeechController(ClickReadAccessibilityService.this);
		showStart = preferences.getBoolean("pref_showstart", false);
		if (showStart) {
			showToast("启用点击朗读辅助功能服务");
		}
	}


	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (!readClickEnabled) {
			return;
		}
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_VIEW_CLICKED:
				// getText() returns a list of texts, and its toString form is what is shown and
				// spoken.
				String textClick = event.getText().toString();
				if (showText) {
					showToast("点击了" + textClick);
				}
				// 1 = click only, 2 = long click only, 12 = both
				if (clickType != 1 && clickType != 12) {
					break;
				}
				speak(textClick);
				break;
			case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
				String textLong = event.getText().toString();
				if (showText) {
					showToast("长按了" + textLong);
				}
				// With showText on, the toast appears even when clickType rules out speaking.
				if (clickType != 2 && clickType != 12) {
					break;
				}
				speak(textLong);
				break;
			default:
				break;
		}

	}

	@Override
	public void onInterrupt() {
	}

	public void showNotification() {
		Intent intentHome = new Intent(this, MainActivity.class);
		PendingIntent pendingIntentHome = PendingIntent.getActivity(this, notificationId, intentHome, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentStop = new Intent(this, ClickReadAccessibilityService.class);
		// The extra carries the current state, and a button press returns it to onStartCommand.
		// There, a true value stops ongoing speech, and the extra's presence alone toggles
		// pref_readclick and rebuilds this notification. For example, while enabled the button
		// reads stop and sends true, so speech stops, the field becomes false, and the rebuilt
		// button reads enable and carries false.
		intentStop.putExtra("shouldStop", readClickEnabled);
		PendingIntent pendingIntentStop = PendingIntent.getService(this, notificationId, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "stay");
		builder.setSmallIcon(R.mipmap.ic_launcher);
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
		remoteViews.setOnClickPendingIntent(R.id.nb_stop, pendingIntentStop);
		remoteViews.setTextViewText(R.id.tvText, "已启用辅助功能服务");
		remoteViews.setTextViewText(R.id.nb_stop, readClickEnabled ? "停止点击朗读" : "启用点击朗读");
		builder.setContent(remoteViews);
		builder.setContentTitle("文本朗读");
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		builder.setContentIntent(pendingIntentHome);
		startForeground(notificationId, builder.build());
	}

	void hideNotification() {
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		loadSettings();
		if (stayForeground) {
			showNotification();
		} else {
			hideNotification();
		}
		// Under START_STICKY the system can restart the service with a null intent; in that case
		// the call only reloads settings and sets up the notification.
		if (intent != null) {
			if (intent.getBooleanExtra("shouldStop", false)) {
				speechEngine.stop();
			}
			// The notification button toggles click reading
			if (intent.hasExtra("shouldStop")) {
				toggleReadClick();
				showNotification();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		hideNotification();
		speechEngine.shutdown();
		if (showStart) {
			showToast("停用点击朗读辅助功能服务");
		}
		super.onDestroy();
	}
}
