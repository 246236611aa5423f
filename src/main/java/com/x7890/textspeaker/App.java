/*
 * Runs once per process start: prepares cache directories and default preferences, registers the
 * "stay" notification channel that both reader services post their foreground notifications to,
 * and may fetch a BaiduAuth token. It then starts or stops ClipboardReaderService and
 * ClickReadAccessibilityService so each matches the stored settings. Token results arrive on a
 * callback and are shown through showToast.
 */
package com.x7890.textspeaker;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.x7890.textspeaker.speech.BaiduAuth;
import com.x7890.textspeaker.utils.AccessibilityUtil;
import com.x7890.textspeaker.utils.CacheDirs;

public class App extends Application {
	SharedPreferences preferences;

	// Called from a background callback thread, so the Toast is posted to the main thread
	void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(App.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CacheDirs.init(this);
		TTSPreference.copyDefaultPreferences(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Notification channels exist only from Android O, and the id "stay" must match the one
		// both services pass to NotificationCompat.Builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("stay", "通知栏常驻", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription("通知栏常驻");
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
		String tts = preferences.getString("pref_tts", "0");
		// Only the value "1" starts the token fetch; the default "0" skips it.
		if (tts.equals("1")) {
			BaiduAuth.fetchToken(this, new StringCallback() {
				@Override
				public void onSuccess(String token) {
					showToast("百度在线语音授权成功");
				}

				@Override
				public void onFailure(String msg) {
					showToast("百度在线语音授权失败，错误：" + msg);
				}
			});
		}
		Intent intentBackstageReader = new Intent(this, ClipboardReaderService.class);
		// Calling stopService on a service that isn't running has no effect, so each branch only
		// brings the running state into line with the setting.
		if (preferences.getBoolean("pref_readclip", false)) {
			startService(intentBackstageReader);
		} else {
			stopService(intentBackstageReader);
		}
		Intent intentClickReader = new Intent(this, ClickReadAccessibilityService.class);
		if (AccessibilityUtil.isServiceEnabled(this)) {
			startService(intentClickReader);
		} else {
			stopService(intentClickReader);
		}
	}
}
