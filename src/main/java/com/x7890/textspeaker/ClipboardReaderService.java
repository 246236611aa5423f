/*
 * Speaks clipboard text each time the primary clip changes while this service runs. The listener
 * registered in onCreate calls readClipboard, which captures the first item's text. A new thread
 * then waits out the set delay before TextProcessor and SpeechController run. delay is set only in
 * onStartCommand, so it stays 0 until the first start command. An optional ongoing notification
 * has a button that stops current speech without stopping the service.
 */
package com.x7890.textspeaker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.x7890.textspeaker.speech.SpeechController;
import com.x7890.textspeaker.utils.TextProcessor;

public class ClipboardReaderService extends Service {
	ClipboardManager clipboardManager;
	ClipboardManager.OnPrimaryClipChangedListener clipListener;
	SpeechController speechEngine;
	SharedPreferences preferences;
	boolean showStart, stayForeground;
	long delay;
	int notificationId = 1;

	void loadSettings() {
		showStart = preferences.getBoolean("pref_showstart", false);
		stayForeground = preferences.getBoolean("pref_stay", false);
		delay = Integer.valueOf(preferences.getString("pref_delay", ""));
	}

	void showToast(String text) {
		Toast.makeText(ClipboardReaderService.this, text, Toast.LENGTH_SHORT).show();
	}

	void readClipboard() {
		try {
			final long end = System.currentTimeMillis() + delay;
			// The text is taken now, so a later clip change can't alter what this call speaks. A
			// missing clip, or a non-text item whose getText returns null, throws here and is
			// reported by the toast in the catch.
			final String text = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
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
					String textResult = TextProcessor.process(ClipboardReaderService.this, text);
					if ("".equals(text) || ("".equals(textResult) == false)) {
						speechEngine.speak(textResult);
					}
				}
			}).start();
		} catch (Exception e) {
			showToast("朗读失败：" + e.toString());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
			// Updated on every event, including ignored ones, so a burst of events spaced under
			// 200 ms apart is read only once. For example, with events at 1000, 1150 and 1300 ms,
			// only the one at 1000 is read.
			long lastClipTime = 0;

			@Override
			public void onPrimaryClipChanged() {
				long now = System.currentTimeMillis();
				// Ignore change events that follow each other within 200 ms
				if (now - lastClipTime > 200) {
					readClipboard();
				}
				lastClipTime = now;
			}
		};
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		speechEngine = new SpeechController(ClipboardReaderService.this);
		// Registered for the life of the service and removed again in onDestroy.
		clipboardManager.addPrimaryClipChangedListener(clipListener);
		showStart = preferences.getBoolean("pref_showstart", false);
		if (showStart) {
			showToast("开始监视剪贴板");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service runs only through startService.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public void showNotification() {
		Intent intentHome = new Intent(this, MainActivity.class);
		PendingIntent pendingIntentHome = PendingIntent.getActivity(this, notificationId, intentHome, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentStop = new Intent(this, ClipboardReaderService.class);
		// The extra is always true here, so a press reaches onStartCommand and only stops current
		// speech.
		intentStop.putExtra("shouldStop", true);
		PendingIntent pendingIntentStop = PendingIntent.getService(this, notificationId, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "stay");
		builder.setSmallIcon(R.mipmap.ic_launcher);
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
		remoteViews.setOnClickPendingIntent(R.id.nb_stop, pendingIntentStop);
		remoteViews.setTextViewText(R.id.tvText, "已启用剪贴板自动朗读");
		remoteViews.setTextViewText(R.id.nb_stop, "立即停止朗读");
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
		if (intent != null) {
			if (intent.getBooleanExtra("shouldStop", false)) {
				speechEngine.stop();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate, so no more clipboard changes reach
		// readClipboard.
		clipboardManager.removePrimaryClipChangedListener(clipListener);
		hideNotification();
		speechEngine.shutdown();
		if (showStart) {
			showToast("不再监视剪贴板");
		}
		super.onDestroy();
	}
}
