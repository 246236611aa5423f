/*
 * Robolectric tests for the readers that run in the background: the clipboard reader service, the
 * click-reading accessibility service and the two quick settings tiles that switch them. Each test
 * writes its settings into the default SharedPreferences, starts or builds the service, and then
 * drives it with clipboard changes, accessibility events or tile clicks. Speech happens on the
 * readers' own threads, so the tests poll with await and make the engine ready through
 * MainActivityTest.engineReady. Notification buttons are pressed on a view inflated from the last
 * foreground notification. The intent that the press starts is then handed back to the service
 * through startCommand, just as the system would deliver it.
 */
package com.x7890.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReadersTest {
    Application app;
    SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        TTSPreferenceTest.services(false);
        TTSPreferenceTest.services(true);
    }

    /** The readers speak from threads of their own. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and checks the condition before the first sleep, so a condition that
        // already holds returns at once. After 5000 ms the assert fails with "timed out", so a
        // reader that hangs fails the test instead of blocking it.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * engineReady reads the last TextToSpeech instance, so the wait for some reader to create one
     * must come first.
     */
    static ShadowTextToSpeech awaitEngineReady() throws InterruptedException {
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        return MainActivityTest.engineReady();
    }

    /** The notification's view as the status bar shows it; clicks its button, if asked. */
    View notificationView(android.app.Service service, boolean clickButton) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // RemoteViews.apply inflates a new view tree on every call, so a button clicked here does
        // not change views that earlier calls returned.
        View view = notification.contentView.apply(app, null);
        if (clickButton) {
            // The click fires the button's pending intent; callers fetch the resulting service
            // intent with getNextStartedService and deliver it themselves.
            view.findViewById(R.id.nb_stop).performClick();
        }
        return view;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Makes the accessibility manager report either a one-item list naming
     * ClickReadAccessibilityService or an empty list; the launch and tile tests only see that
     * service started after it is reported enabled.
     */
    static void enableClickService(boolean enabled) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName("com.x7890.textspeaker", "com.x7890.textspeaker.ClickReadAccessibilityService"));
        AccessibilityManager manager = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabledAccessibilityServiceList(enabled ? Arrays.asList(info) : Collections.<AccessibilityServiceInfo>emptyList());
    }

    @Test
    public void clipboardChangesAreSpokenOnceAndItsNotificationStopsSpeech() throws Exception {
        // A delay of "0" speaks at once. The 250 ms sleeps below are longer than the reader's 200
        // ms window between clipboard changes, so each later clip counts as a new change.
        preferences.edit().putBoolean("pref_readclip", true).putBoolean("pref_stay", true)
                .putBoolean("pref_showstart", true).putString("pref_delay", "0").commit();
        ServiceController<ClipboardReaderService> controller = Robolectric.buildService(ClipboardReaderService.class).create().startCommand(0, 1);
        assertEquals("开始监视剪贴板", ShadowToast.getTextOfLatestToast());
        View view = notificationView(controller.get(), false);
        assertEquals("已启用剪贴板自动朗读", text(view, R.id.tvText));
        assertEquals("立即停止朗读", text(view, R.id.nb_stop));

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The spaces around 甲 are trimmed away before speaking, so " 甲 " is spoken as "甲".
        clipboard.setPrimaryClip(ClipData.newPlainText("text", " 甲 "));
        // Within 200 ms of the last change: ignored.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "乙"));
        // The engine is made ready only after both quick changes, and the list still ends as 甲
        // then 丙, so the dropped 乙 was never queued.
        ShadowTextToSpeech engine = awaitEngineReady();
        Thread.sleep(250);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "丙"));
        await(() -> engine.getSpokenTextList().size() == 2);
        assertEquals(Arrays.asList("甲", "丙"), engine.getSpokenTextList());

        Thread.sleep(250);
        // A clip that holds only a URI has no text, so the reader reports a failure toast
        // beginning 朗读失败 instead of speaking.
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://images/1")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("朗读失败："));

        notificationView(controller.get(), true);
        Intent button = shadowOf(app).getNextStartedService();
        // Replaying the button's intent as start id 2 is what stops the engine.
        controller.withIntent(button).startCommand(0, 2);
        assertTrue(engine.isStopped());

        controller.destroy();
        // Destroying the service posts the toast saying it no longer watches the clipboard.
        assertEquals("不再监视剪贴板", ShadowToast.getTextOfLatestToast());
    }

    AccessibilityEvent event(int type, String text) {
        // The spoken and toasted text, such as "[确定]", matches the List toString form of this
        // one-item text list.
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.getText().add(text);
        return event;
    }

    @Test
    public void clicksAreSpokenByClickTypeAndTheNotificationTogglesReading() throws Exception {
        preferences.edit().putBoolean("pref_readclick", true).putBoolean("pref_stay", true)
                .putBoolean("pref_showtext", true).putString("pref_delay", "0").putString("pref_click_type", "1").commit();
        ServiceController<ClickReadAccessibilityService> controller = Robolectric.buildService(ClickReadAccessibilityService.class).create().startCommand(0, 1);
        ClickReadAccessibilityService service = controller.get();

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "长按项"));
        assertEquals("长按了[长按项]", ShadowToast.getTextOfLatestToast());
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "确定"));
        assertEquals("点击了[确定]", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech engine = awaitEngineReady();
        assertEquals(Arrays.asList("[确定]"), engine.getSpokenTextList());

        preferences.edit().putString("pref_click_type", "12").commit();
        // Each preference change is followed by a startCommand, so the new click type is in effect
        // before the next event.
        controller.startCommand(0, 2);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "长按项"));
        await(() -> engine.getSpokenTextList().size() == 2);
        assertEquals("[长按项]", engine.getLastSpokenText());

        preferences.edit().putString("pref_click_type", "2").commit();
        controller.startCommand(0, 3);
        // Under type "2" this plain click is not spoken, which the final count of 2 confirms.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "取消"));
        // While reading is on, the button offers to stop click reading. Replaying its intent
        // writes pref_readclick=false and changes the label to the enable text.
        assertEquals("停止点击朗读", text(notificationView(service, true), R.id.nb_stop));
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertFalse(preferences.getBoolean("pref_readclick", true));
        assertEquals("启用点击朗读", text(notificationView(service, false), R.id.nb_stop));
        ShadowToast.reset();
        // Once reading is off, a long click gives neither a toast nor speech. The 100 ms sleep
        // gives a background speaker time to add anything before the count is checked.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "关闭后"));
        assertNull(ShadowToast.getTextOfLatestToast());
        Thread.sleep(100);
        assertEquals(2, engine.getSpokenTextList().size());
    }

    /**
     * Pops one entry from each of the app's started and stopped service queues, so each call sees
     * only what happened since the last call; null means that queue was empty.
     */
    List<String> startedAndStopped() {
        Intent started = shadowOf(app).getNextStartedService();
        Intent stopped = shadowOf(app).getNextStoppedService();
        return Arrays.asList(started == null ? null : started.getComponent().getShortClassName(),
                stopped == null ? null : stopped.getComponent().getShortClassName());
    }

    @Test
    public void clipTileFlipsTheStoredFlagAndTheService() {
        AutoReadClipTileService service = Robolectric.buildService(AutoReadClipTileService.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();
        // A missing key counts as on.
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("朗读剪贴板", tile.getLabel().toString());
        assertEquals(R.drawable.tile_clip_on, tile.getIcon().getResId());
        // Listening starts ClipboardReaderService because the missing flag reads as on.
        assertEquals(Arrays.asList(".ClipboardReaderService", null), startedAndStopped());

        // Each click inverts the stored flag, starts or stops ClipboardReaderService to match, and
        // redraws the tile's state, label and icon.
        service.onClick();
        assertFalse(preferences.getBoolean("pref_readclip", true));
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("不朗读剪贴板", tile.getLabel().toString());
        assertEquals(R.drawable.tile_clip_off, tile.getIcon().getResId());
        assertEquals(Arrays.asList(null, ".ClipboardReaderService"), startedAndStopped());

        service.onClick();
        assertTrue(preferences.getBoolean("pref_readclip", false));
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals(Arrays.asList(".ClipboardReaderService", null), startedAndStopped());
    }

    @Test
    public void clickTileFlipsTheFlagAndStartsTheServiceOnlyWhileEnabled() {
        AutoReadClickTileService service = Robolectric.buildService(AutoReadClickTileService.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals("启用长按朗读", tile.getLabel().toString());
        assertEquals(R.drawable.tile_click_on, tile.getIcon().getResId());
        // The accessibility service is not yet reported enabled here, so listening stops
        // ClickReadAccessibilityService instead of starting it.
        assertEquals(Arrays.asList(null, ".ClickReadAccessibilityService"), startedAndStopped());

        enableClickService(true);
        // Once the service is reported enabled, this click writes false to pref_readclick, shows
        // the inactive tile and starts the accessibility service.
        service.onClick();
        assertFalse(preferences.getBoolean("pref_readclick", true));
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("禁用长按朗读", tile.getLabel().toString());
        assertEquals(R.drawable.tile_click_off, tile.getIcon().getResId());
        assertEquals(Arrays.asList(".ClickReadAccessibilityService", null), startedAndStopped());
    }
}
