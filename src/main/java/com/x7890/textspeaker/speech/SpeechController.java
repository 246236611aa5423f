/*
 * Front end for speech output that chooses, through the pref_tts preference, between the Android
 * TextToSpeech engine and the cloud path built from BaiduTts and AudioQueue. Only one backend is
 * kept alive at a time. init shuts down the other backend and prepares the chosen one, fetching a
 * token if needed. speakText and synthesizeToFile check needsInit, call init lazily, and then
 * dispatch to the selected backend. Token-fetch callbacks arrive on a worker thread and write
 * audioQueue from there.
 */
package com.x7890.textspeaker.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v7.preference.PreferenceManager;

import com.x7890.textspeaker.StringCallback;
import com.x7890.textspeaker.utils.CacheDirs;

import java.util.HashMap;

public class SpeechController {

    TextToSpeech engine = null;
    AudioQueue audioQueue = null;

    Context context = null;

    public SpeechController(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * For the system engine, an existing engine is only stopped and then reused. A new engine
     * reports through onInit, and a failed init clears engine so that needsInit stays true.
     */
    public void init(final StringCallback callback) {
        if (isSystemEngine()) {
            if (audioQueue != null) {
                audioQueue.release();
                audioQueue = null;
            }
            if (engine == null) {
                engine = new TextToSpeech(SpeechController.this.context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS)
                            callback.onSuccess("创建TTS语音朗读器成功");
                        else {
                            engine = null;
                            callback.onFailure("创建TTS语音朗读器失败");
                        }
                    }
                });
            } else {
                engine.stop();
                callback.onSuccess("初始化TTS语音朗读器成功");
            }
        } else {
            // Switching to the cloud path releases the system engine before the queue is prepared.
            if (engine != null) {
                engine.shutdown();
                engine = null;
            }

            if (audioQueue == null)
                audioQueue = new AudioQueue();
            else
                audioQueue.stopAndRequeue();

            // An existing token skips the network request; its expiry is not checked here.
            if (!BaiduAuth.accessToken.equals("")) {
                callback.onSuccess("初始化百度语音朗读器成功");
                return;
            }

            BaiduAuth.fetchToken(context, new StringCallback() {
                @Override
                public void onSuccess(String msg) {
                    callback.onSuccess(msg);
                }

                @Override
                public void onFailure(String msg) {
                    // Clearing audioQueue on failure keeps needsInit true, so the next call tries
                    // init again.
                    audioQueue = null;
                    callback.onFailure(msg);
                }
            });
        }
    }

    public void speak(String text) {
        speakText(text, isInstant());
    }

    /**
     * On the system path, a SUCCESS status from TextToSpeech only means the request was queued. On
     * the cloud path, the callback gets outPath once the merged file has been written.
     */
    public void synthesizeToFile(final String text, final String outPath, final StringCallback callback) {
        StringCallback createEngineCallback = new StringCallback() {
            @Override
            public void onSuccess(String msg) {
                // Re-checks after init, so a backend that is still not ready reports failure with
                // an empty message.
                if (needsInit()) {
                    callback.onFailure("");
                    return;
                }

                if (isSystemEngine()) {
                    // An empty parameter map is passed; audioFormat reports wav for this engine.
                    if (engine.synthesizeToFile(text, new HashMap<String, String>(), outPath) == TextToSpeech.SUCCESS)
                        callback.onSuccess(outPath);
                    else
                        callback.onFailure("保存失败");
                } else {
                    BaiduTts.synthesizeAll(context, text, outPath, callback);
                }

            }

            @Override
            public void onFailure(String msg) {
                callback.onFailure(msg);
            }
        };

        if (needsInit())
            init(createEngineCallback);
        else
            createEngineCallback.onSuccess("");
    }

    /**
     * Initialization failures are ignored, so nothing is spoken and the caller gets no error. Text
     * is trimmed before it is dispatched.
     */
    public void speakText(final String text, final boolean flush) {
        StringCallback createEngineCallback = new StringCallback() {
            @Override
            public void onSuccess(String msg) {
                if (isSystemEngine())
                    speakSystem(text.trim(), flush);
                else
                    speakCloud(text.trim(), flush);
            }

            @Override
            public void onFailure(String msg) {
            }
        };

        if (needsInit())
            init(createEngineCallback);
        else
            createEngineCallback.onSuccess("");
    }

    SharedPreferences prefs;

    /**
     * pref_tts defaults to 0, so the system engine is used until the preference holds any other
     * value.
     */
    boolean isSystemEngine() {
        return prefs.getString("pref_tts", "0").equals("0");
    }

    /**
     * With instant set, current speech is cut off first. New text is always added with QUEUE_ADD,
     * so without instant, utterances play in order. Empty text only triggers the stop.
     */
    public void speakSystem(String text, boolean instant) {
        if (instant)
            if (engine.isSpeaking())
                engine.stop();
        if ("".equals(text)) return;

        // The four-argument speak overload exists from API 21; older versions use the
        // three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            engine.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        else
            engine.speak(text, TextToSpeech.QUEUE_ADD, null);
    }

    boolean isInstant() {
        return prefs.getBoolean("pref_instant", true);
    }

    /**
     * Each utterance goes to a file in CacheDirs.tmpDir named by the current time in milliseconds,
     * so CacheDirs.init must have run first. Synthesis failures are dropped without any report.
     */
    public void speakCloud(String text, boolean instant) {
        if (instant)
            audioQueue.stopAndRequeue();
        if ("".equals(text)) return;

        final StringCallback fileCallback = new StringCallback() {
            @Override
            public void onSuccess(final String filename) {
                // Enqueueing happens on another new thread, separate from the download thread that
                // called onSuccess.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        audioQueue.enqueue(filename);
                    }
                }).start();
            }

            @Override
            public void onFailure(String msg) {
            }
        };

        BaiduTts.synthesizeAll(context, text, CacheDirs.tmpDir + "/" + System.currentTimeMillis() + ".mp3", fileCallback);
    }

    boolean needsInit() {
        // The cloud path needs both a token and a queue, while the system path needs only an
        // engine.
        return isSystemEngine() ? (engine == null) : (BaiduAuth.accessToken.equals("") || audioQueue == null);
    }

    public String audioFormat() {
        return isSystemEngine() ? "wav" : "mp3";
    }

    public void stop() {
        if (engine != null)
            engine.stop();
        if (audioQueue != null)
            audioQueue.stopAndRequeue();
    }

    /**
     * Both backends end up null, so the next speak or synthesize call runs init again.
     */
    public void shutdown() {
        stop();
        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
        if (audioQueue != null) {
            audioQueue.release();
            audioQueue = null;
        }
    }
}
