/*
 * Exercises the online speech path, selected by pref_tts "1", against a SpeechServiceStub server.
 * The static URLs of BaiduAuth, BaiduTts and AsrClient are pointed at that server before each
 * test. Those URLs, the cached accessToken and the apiKey are static and shared across tests, so
 * @Before clears the token and @After stops the server and restores the key. The synthesized audio
 * these tests receive is text in which each chunk follows a voice tag matched by VOICE, so
 * chunks() can split a file back into the texts that were sent. Work runs on background threads
 * and posts to the main looper, so the waits idle that looper while they poll.
 */
package com.x7890.textspeaker;

import static com.x7890.textspeaker.BackgroundReadersTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.x7890.textspeaker.speech.AsrClient;
import com.x7890.textspeaker.speech.BaiduAuth;
import com.x7890.textspeaker.speech.BaiduTts;
import com.x7890.textspeaker.utils.CacheDirs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speechservice.SpeechServiceStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingMediaRecorder.class)
public class OnlineSpeechTest {
    /**
     * Matches the tag in front of each chunk, for example <per=1 spd=2 pit=3 vol=4 lan=zh>; the
     * four numbers only have to be digits and lan only word characters.
     */
    static final String VOICE = "<per=\\d+ spd=\\d+ pit=\\d+ vol=\\d+ lan=\\w+>";
    SpeechServiceStub stub;
    Application app;

    @Before
    public void pointAtStandIn() throws Exception {
        stub = SpeechServiceStub.start(0);
        BaiduAuth.tokenUrl = stub.baseUrl() + "/oauth/2.0/token";
        BaiduTts.synthesisUrl = stub.baseUrl() + "/text2audio";
        AsrClient.recognitionUrl = stub.baseUrl() + "/server_api";
        // Each test starts with no token, so tests that fetch one can wait for the field to become
        // non-empty.
        BaiduAuth.accessToken = "";
        app = RuntimeEnvironment.getApplication();
        // Makes MainActivity read and save through the online path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tts", "1").commit();
    }

    @After
    public void stopStandIn() {
        stub.stop();
        // Some tests blank the key so the server refuses authorization; it is restored here so the
        // next test can authorize.
        BaiduAuth.apiKey = "YOUR_API_KEY";
    }

    /**
     * Nothing else drains the main looper during a poll, so each check idles it first, letting
     * posted toasts and dialogs appear.
     */
    static void awaitOnMainThread(java.util.function.BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /** The joined audio's pieces: the text of each chunk the service synthesized. */
    static List<String> chunks(byte[] mp3) {
        String audio = new String(mp3, StandardCharsets.UTF_8);
        // Neither an ID3 header nor a TAG trailer may remain in the joined file.
        assertFalse(audio.contains("ID3") || audio.contains("TAG"));
        // The file begins with a tag, so the split yields an empty first piece, which is checked
        // and dropped: "<tag>甲<tag>乙" becomes ["", "甲", "乙"] and then ["甲", "乙"].
        List<String> chunks = new ArrayList<>(Arrays.asList(audio.split(VOICE)));
        assertEquals("", chunks.remove(0));
        return chunks;
    }

    @Test
    public void launchAndLeavingSettingsFetchTheToken() throws Exception {
        ((App) app).onCreate();
        awaitOnMainThread(() -> "百度在线语音授权成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BaiduAuth.accessToken.isEmpty());

        // With a blank key the server refuses, and pausing TTSPreference fetches again, toasting
        // the failure with its error.
        BaiduAuth.apiKey = "";
        Robolectric.buildActivity(TTSPreference.class).setup().pause();
        awaitOnMainThread(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("百度在线语音授权失败，错误："));
        // the toasts leave no token thread behind
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("BaiduAuth")));
    }

    static String longText() {
        StringBuilder text = new StringBuilder();
        // Ten sentences of 26 characters plus two of 27 make 314 characters, more than one
        // 300-character chunk, so the read must span several.
        for (int i = 0; i < 12; i++) {
            text.append("这是第").append(i).append("句，用来测试在线语音合成的分段功能是否正确。");
        }
        return text.toString();
    }

    @Test
    public void onlineReadJoinsTheChunksAndPlaysThem() throws Exception {
        final List<byte[]> played = new ArrayList<>();
        // The provider runs when the player is given a data source. It records the bytes of the
        // tmp file matching that source, so played holds exactly what was handed to MediaPlayer.
        // MediaInfo(1000, 0) gives each file a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : new File(CacheDirs.tmpDir).listFiles()) {
                if (DataSource.toDataSource(file.getPath()).equals(source)) {
                    try {
                        played.add(Files.readAllBytes(file.toPath()));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtextContent)).setText(longText());
        shadowOf(activity).clickMenuItem(R.id.menu_read);
        // A single played file shows the chunks were joined into one file before playback.
        await(() -> played.size() == 1);

        List<String> chunks = chunks(played.get(0));
        assertTrue(chunks.size() > 1);
        assertEquals(longText(), String.join("", chunks));
    }

    @Test
    public void synthesisCutsTextIntoChunksOfAtMost300Characters() throws Exception {
        // a is 200 characters, b 150 and c 50. a fits alone, but a+b would be 350 > 300, so a
        // stands alone. b+c is 200 and forms one chunk, and the newline between them does not
        // appear in the output, so the expected split is [a, b+c].
        String a = "甲".repeat(199) + "。", b = "乙".repeat(149) + "！", c = "丙".repeat(49) + "？";
        // StringCallback.EMPTY ignores the outcome, so the test waits on the token field instead.
        BaiduAuth.fetchToken(app, StringCallback.EMPTY);
        await(() -> !BaiduAuth.accessToken.isEmpty());
        // A one-slot array lets the anonymous callback write the result that the lambda polls.
        // Success writes the path and failure the error, so comparing with out tells them apart.
        final String[] result = new String[1];
        String out = CacheDirs.tmpDir + "/chunks.mp3";
        BaiduTts.synthesizeAll(app, a + b + "\n" + c, out, new StringCallback() {
            @Override
            public void onSuccess(String path) {
                result[0] = path;
            }

            @Override
            public void onFailure(String error) {
                result[0] = error;
            }
        });
        await(() -> result[0] != null);
        assertEquals(out, result[0]);
        assertEquals(Arrays.asList(a, b + c), chunks(Files.readAllBytes(new File(out).toPath())));
    }

    static AlertDialog save(MainActivity activity, String name) {
        // Opens the name dialog, types the name and confirms without idling, leaving the caller's
        // waits to drive what follows.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FrameLayout custom = nameDialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nameDialog;
    }

    @Test
    public void onlineSaveWritesTheMp3AndShowsTheSavedDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edtextContent)).setText("保存在线语音。第二句！");
        BaiduAuth.apiKey = "";
        // With a blank key the online save fails and toasts a message starting 保存失败.
        save(activity, "失败");
        awaitOnMainThread(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存失败："));

        BaiduAuth.apiKey = "YOUR_API_KEY";
        AlertDialog nameDialog = save(activity, "在线");

        // A dialog newer than the name prompt shows the save has finished.
        awaitOnMainThread(() -> ShadowDialog.getLatestDialog() != nameDialog);
        File out = new File(CacheDirs.outDir, "在线.mp3");
        // The short text fits in one chunk.
        assertEquals(Arrays.asList("保存在线语音。第二句！"), chunks(Files.readAllBytes(out.toPath())));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(out.getPath()));
    }

    void hold(MainActivity activity) throws InterruptedException {
        // Clearing last first means a recorder left by earlier code cannot satisfy the wait.
        RecordingMediaRecorder.last = null;
        activity.findViewById(R.id.imageButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Release waits until a recorder exists, so the button is never let go before recording
        // has begun.
        await(() -> RecordingMediaRecorder.last != null);
        activity.findViewById(R.id.imageButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void voiceInputInsertsTheRecognisedTextAtTheCursor() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final EditText field = activity.findViewById(R.id.edtextContent);
        field.setText("前后");
        // The cursor sits after 前, so the recognized 你好 is inserted there, giving 前你好后.
        field.setSelection(1);
        // The recorded bytes come back from the server as the recognized text, as the recognition
        // test below also shows.
        RecordingMediaRecorder.recording = "你好".getBytes(StandardCharsets.UTF_8);
        hold(activity);
        awaitOnMainThread(() -> field.getText().toString().equals("前你好后"));
        // Recording is set up at 16000 Hz with one channel.
        assertEquals(16000, RecordingMediaRecorder.last.getAudioSamplingRate());
        assertEquals(1, RecordingMediaRecorder.last.getAudioChannels());

        // A token the server never issued makes recognition fail with the 鉴权失败 toast.
        BaiduAuth.accessToken = "not-issued";
        hold(activity);
        awaitOnMainThread(() -> "错误：鉴权失败".equals(ShadowToast.getTextOfLatestToast()));

        // a press too short to record: the toast, and the microphone is let go
        RecordingMediaRecorder.recording = new byte[0];
        hold(activity);
        awaitOnMainThread(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("录音失败:"));
        await(() -> RecordingMediaRecorder.last.getState() == ShadowMediaRecorder.STATE_RELEASED);
    }

    @Test
    public void voiceInputWithoutPermissionAsksForIt() {
        // Without RECORD_AUDIO the press only toasts and requests that one permission, and no
        // recorder is created.
        BaiduAuth.accessToken = "not-issued";
        RecordingMediaRecorder.last = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.imageButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("语音识别需要录音权限哦，请授权", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNull(RecordingMediaRecorder.last);
    }

    @Test
    public void recognitionMapsTheServiceErrors() throws Exception {
        BaiduAuth.fetchToken(app, StringCallback.EMPTY);
        await(() -> !BaiduAuth.accessToken.isEmpty());
        File recording = new File(CacheDirs.tmpDir, "recording");
        Files.write(recording.toPath(), "打开设置".getBytes(StandardCharsets.UTF_8));
        String path = recording.getPath();
        // A result beginning with \f is an error message, not recognized text. A 44100 rate, an
        // mp3 format, an empty recording and an unissued token each map to their own message.
        assertEquals("打开设置", AsrClient.recognize(app, path, "amr", "16000"));
        assertEquals("\f错误：采样率出错", AsrClient.recognize(app, path, "amr", "44100"));
        assertEquals("\f错误：音频格式出错", AsrClient.recognize(app, path, "mp3", "8000"));
        Files.write(recording.toPath(), new byte[0]);
        assertEquals("\f错误：音频听不清，请确保声音清晰", AsrClient.recognize(app, path, "wav", "8000"));
        BaiduAuth.accessToken = "not-issued";
        assertEquals("\f错误：鉴权失败", AsrClient.recognize(app, path, "wav", "8000"));
    }
}
