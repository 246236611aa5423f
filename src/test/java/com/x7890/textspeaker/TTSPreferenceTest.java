/*
 * Drives the settings screen as a user would under Robolectric and checks three things: each
 * choice shows as its preference's summary, it is saved in the default shared preferences, and
 * leaving the screen starts or stops the matching services, whether by the home button or by
 * pausing. open builds the activity and clears the service queues, choose taps an entry, and
 * services reads what changed since the last read, so each assertion sees only the effect of the
 * latest steps.
 */
package com.x7890.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TTSPreferenceTest {
    ActivityController<TTSPreference> controller;
    PreferenceScreen screen;

    TTSPreference open() {
        controller = Robolectric.buildActivity(TTSPreference.class).setup();
        // Runs pending main-thread work so the fragment is attached and has its preference screen
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.container);
        screen = fragment.getPreferenceScreen();
        // Drains the services started and stopped while the activity came up, so the test's later
        // reads see only what its own steps caused.
        services(false);
        services(true);
        return controller.get();
    }

    /** Names of the services started (or stopped) since the last call. */
    static List<String> services(boolean stopped) {
        List<String> names = new ArrayList<>();
        ShadowContextWrapper app = shadowOf(RuntimeEnvironment.getApplication());
        // Each getNext call takes one intent off Robolectric's queue and gives null once it is
        // empty, so the loop empties the queue.
        for (Intent intent; (intent = stopped ? app.getNextStoppedService() : app.getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** Taps the preference as a user would and, for a list, picks the entry at index. */
    void choose(String key, int index) {
        ListView list = controller.get().findViewById(android.R.id.list);
        // Relies on each preference's index in the screen being its row in the list, which holds
        // while the screen is flat.
        for (int position = 0; position < screen.getPreferenceCount(); position++) {
            if (screen.getPreference(position).getKey().equals(key)) {
                list.performItemClick(null, position, 0);
            }
        }
        // A negative index is for preferences with no list, such as pref_readclip, which the tap
        // alone changes.
        if (index >= 0) {
            // The list closes on a later frame, once its window is up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void choicesShowAsSummariesPersistAndLeavingAppliesThem() {
        TTSPreference activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("设置", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(14, screen.getPreferenceCount());
        assertEquals("长按", screen.findPreference("pref_click_type").getSummary().toString());

        choose("pref_click_type", 2);
        choose("pref_delay", 1);
        // Turns clipboard reading on, which is why leaving below starts ClipboardReaderService.
        choose("pref_readclip", -1);
        assertEquals("点击和长按", screen.findPreference("pref_click_type").getSummary().toString());
        assertEquals("0.5 秒", screen.findPreference("pref_delay").getSummary().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("12", preferences.getString("pref_click_type", null));
        assertEquals("500", preferences.getString("pref_delay", null));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(ClipboardReaderService.class.getName()), services(false));
        // Not enabled in the system's accessibility settings, so it is stopped.
        assertEquals(Arrays.asList(ClickReadAccessibilityService.class.getName()), services(true));

        activity = open();
        assertEquals("点击和长按", screen.findPreference("pref_click_type").getSummary().toString());
        choose("pref_readclip", -1);
        controller.pause();
        // Turning it off again and pausing starts nothing; contains is used because other services
        // may be stopped in the same pass.
        assertEquals(Arrays.asList(), services(false));
        assertTrue(services(true).contains(ClipboardReaderService.class.getName()));
    }
}
