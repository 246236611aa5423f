/*
 * Drives MainActivity through its menu and launch intents under Robolectric, checking toasts, the
 * text field, the clipboard, dialogs and the TextToSpeech shadow. Each test opens a fresh activity
 * with an empty intent. Every menu click is followed by idling the main looper, so posted work and
 * dialogs have appeared before the assertions. The activity creates an engine only when it has
 * text to read or save, so a null last instance shows nothing was attempted. engineReady fires the
 * init callback, after which spoken text is recorded.
 */
package com.x7890.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.x7890.textspeaker.utils.CacheDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    EditText field;
    ClipboardManager clipboard;

    @Before
    public void open() {
        activity = start(new Intent());
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    MainActivity start(Intent intent) {
        // Replaces the current activity and finds the field again, so a test that calls this twice
        // works on the newest activity.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        field = activity.findViewById(R.id.edtextContent);
        return activity;
    }

    void menu(int id) {
        // clickMenuItem dispatches the item to the activity; the idle then runs anything its
        // handler posted.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's engine finishes starting, as it would after binding to its service. */
    static ShadowTextToSpeech engineReady() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Callers invoke this right after the action that created the engine, since it reads the
        // most recent instance.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    /**
     * Presses a button on the newest dialog and idles the looper. It returns that dialog, because
     * the click may open another one, which would then become the latest.
     */
    static AlertDialog clickOn(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void readSpeaksTheTrimmedFieldAndRefusesABlankOne() {
        field.setText("   ");
        menu(R.id.menu_read);
        // A blank field toasts 文本为空 and never creates an engine.
        assertEquals("文本为空", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Only the ends are trimmed: "  第一行\n第二行  " is spoken as "第一行\n第二行", with the inner
        // newline kept.
        field.setText("  第一行\n第二行  ");
        menu(R.id.menu_read);
        assertEquals("第一行\n第二行", engineReady().getLastSpokenText());
    }

    @Test
    public void stopMenuAndEditsStopTheEngine() {
        field.setText("朗读中");
        menu(R.id.menu_read);
        ShadowTextToSpeech engine = engineReady();
        assertFalse(engine.isStopped());
        menu(R.id.menu_stop);
        assertTrue(engine.isStopped());

        // Reading again un-stops the engine, and any later edit to the field stops it, shown here
        // with append.
        menu(R.id.menu_read);
        assertFalse(engine.isStopped());
        field.append("，再改");
        assertTrue(engine.isStopped());
    }

    @Test
    public void pasteTakesTheClipboardOrClearsTheFieldWhenItIsEmpty() {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "甲\n乙"));
        menu(R.id.menu_paste);
        assertEquals("甲\n乙", field.getText().toString());

        // With no clip, paste still empties the field, and the toast shows the exception's text,
        // which names NullPointerException.
        clipboard.clearPrimaryClip();
        menu(R.id.menu_paste);
        assertEquals("", field.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NullPointerException"));
    }

    @Test
    public void copyPutsTheFieldOnTheClipboard() {
        field.setText("甲\n乙");
        menu(R.id.menu_copy);
        assertEquals("甲\n乙", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void saveWritesTheNamedWavAndSharesIt() throws Exception {
        field.setText("第一句。\n第二句。");
        menu(R.id.menu_save);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FrameLayout custom = nameDialog.findViewById(android.support.v7.appcompat.R.id.custom);
        EditText name = (EditText) custom.getChildAt(0);
        // The name dialog's only EditText is prefilled with a default name made of digits alone.
        assertTrue(name.getText().toString().matches("\\d+"));
        name.setText("问候");
        clickOn(DialogInterface.BUTTON_POSITIVE);
        // Confirming the name creates the engine; making it ready lets the file be written.
        engineReady();

        File out = new File(CacheDirs.outDir, "问候.wav");
        // The written file holds the spoken text under this setup, so it is read back as UTF-8 and
        // searched for that text.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("第一句。\n第二句。"));
        AlertDialog saved = clickOn(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((TextView) saved.findViewById(android.R.id.message)).getText().toString().contains(out.getPath()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.parse(out.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveDoesNothingForABlankFieldOrACancelledName() {
        field.setText(" ");
        menu(R.id.menu_save);
        // A blank field opens no name dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        field.setText("不保存");
        menu(R.id.menu_save);
        // Cancelling the name creates no engine, and outDir stays empty, which assumes each test
        // starts with an empty outDir.
        clickOn(DialogInterface.BUTTON_NEGATIVE);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(0, new File(CacheDirs.outDir).list().length);
    }

    @Test
    public void sharedAndSelectedTextIsShownAndSpoken() {
        // Shared text joins EXTRA_TITLE and EXTRA_TEXT with a newline, fills the field and is
        // spoken at once.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "标题").putExtra(Intent.EXTRA_TEXT, "正文"));
        assertEquals("标题\n正文", field.getText().toString());
        assertEquals("标题\n正文", engineReady().getLastSpokenText());

        // For PROCESS_TEXT only EXTRA_PROCESS_TEXT is used, and it replaces the field.
        start(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "选中的文字"));
        assertEquals("选中的文字", field.getText().toString());
        assertEquals("选中的文字", engineReady().getLastSpokenText());
    }

    @Test
    public void textThatProcessesToNothingLeavesTheField() {
        field.setText("原文");
        // Text that trims to empty neither replaces the field nor speaks.
        activity.handleText(" \n ");
        assertEquals("原文", field.getText().toString());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void settingsMenusOpenTheirScreens() {
        // The accessibility menu toasts which service to tick, then opens the system accessibility
        // settings.
        menu(R.id.menu_settings_accessibility);
        assertEquals("请勾选：点击朗读", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        menu(R.id.menu_settings);
        assertEquals(TTSPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
