/*
 * Checks what App does when the application starts, what a second App.onCreate does, and that the
 * launcher intent then opens MainActivity. Fetching the application has already run App.onCreate.
 * By then it must have stored default preferences, created both cache directories and registered
 * the "stay" notification channel. A later onCreate must keep the values the user stored and start
 * each reader whose setting, or accessibility state, is on.
 */
package com.x7890.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;

import com.x7890.textspeaker.utils.CacheDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchStoresDefaultsKeepsStoredValuesAndOpensMainScreen() {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // These values were written by App, since nothing in this test stores them first.
        assertEquals("0", preferences.getString("pref_tts", null));
        assertEquals("2", preferences.getString("pref_click_type", null));
        assertEquals("zh", preferences.getString("pref_lan", null));
        assertTrue(new File(CacheDirs.tmpDir).isDirectory());
        assertTrue(new File(CacheDirs.outDir).isDirectory());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("stay"));

        // The next launch keeps what the user chose and starts the readers it turned on.
        preferences.edit().putString("pref_delay", "1000").putBoolean("pref_readclip", true).commit();
        BackgroundReadersTest.enableClickService(true);
        TTSPreferenceTest.services(false);
        // Calling onCreate directly acts as a second launch over the same preferences, so
        // pref_delay must stay "1000" rather than return to a default.
        app.onCreate();
        assertEquals("1000", preferences.getString("pref_delay", null));
        // Started services are popped in order: the clipboard reader, then the accessibility
        // service reported enabled above.
        assertEquals(".ClipboardReaderService", shadowOf(app).getNextStartedService().getComponent().getShortClassName());
        assertEquals(".ClickReadAccessibilityService", shadowOf(app).getNextStartedService().getComponent().getShortClassName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // setup() runs through onResume, which is why another clipboard reader start is queued
        // below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(activity.findViewById(R.id.edtextContent) instanceof EditText);
        assertTrue(activity.findViewById(R.id.imageButton) instanceof ImageButton);
        // MainActivity.onResume matches them to the settings again.
        assertEquals(".ClipboardReaderService", shadowOf(app).getNextStartedService().getComponent().getShortClassName());
        assertEquals("朗读", toolbar.getMenu().findItem(R.id.menu_read).getTitle().toString());
    }
}
