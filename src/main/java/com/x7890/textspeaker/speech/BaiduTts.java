/*
 * Turns arbitrary text into one audio file through the cloud synthesis endpoint. synthesizeAll
 * cuts the text at punctuation into chunks of at most 300 characters and builds one GET URL per
 * chunk with the current token and voice preferences. On a worker thread it then downloads each
 * chunk to a temporary file, joins the files with AudioFiles.concatFiles and deletes the pieces.
 * The callback receives the output path, or an error text.
 */
package com.x7890.textspeaker.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.x7890.textspeaker.StringCallback;
import com.x7890.textspeaker.utils.AudioFiles;
import com.x7890.textspeaker.utils.DeviceInfo;
import com.x7890.textspeaker.utils.FileUtil;
import com.x7890.textspeaker.utils.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BaiduTts {
    public static String synthesisUrl = "https://tsn.baidu.com/text2audio";

    /**
     * Speed, pitch, volume and speaker come from string preferences and default to empty values.
     */
    public static String buildSynthesisUrl(Context context, String text) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return encodeSynthesisUrl(text,
                DeviceInfo.getCuid(context),
                prefs.getString("pref_spd", ""),
                prefs.getString("pref_pit", ""),
                prefs.getString("pref_vol", ""),
                prefs.getString("pref_per", ""));
    }

    public static String encodeSynthesisUrl(String text, String cuid, String spd, String pit, String vol, String per) {
        String param;
        try {
            // UTF-8 is a charset every Java platform must support, so the text is always
            // percent-encoded here.
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The token is read at call time, so a URL built before any token fetch carries an empty
        // tok.
        param = synthesisUrl +
                "?tex=" + text +
                "&tok=" + BaiduAuth.accessToken +
                "&cuid=" + cuid +
                "&ctp=1" +
                "&lan=zh" +
                "&spd=" + spd +
                "&pit=" + pit +
                "&vol=" + vol +
                "&per=" + per;
        return param;
    }

    public static void synthesizeAll(Context context, String text, final String outputPath, final StringCallback callback) {
        String[] audioUrls;
        // Split after sentence punctuation and line breaks, then merge pieces into chunks of at most 300 chars
        text = text
                .replaceAll("，", "，\f")
                .replaceAll("。", "。\f")
                .replaceAll("！", "！\f")
                .replaceAll("？", "？\f")
                .replaceAll("!", "!\f")
                .replaceAll("\\?", "?\f")
                .replaceAll("\n", "\n\f");
        // The form feed marks each cut, and any \f already present in the text also acts as a cut.
        // split drops trailing empty strings.
        String[] split = text.split("\f");
        // Empty input fails synchronously, before any thread is started.
        if (split.length == 0 || text.length() == 0) {
            callback.onFailure("文本为空");
            return;
        }

        ArrayList<String> newChunks = new ArrayList<String>();
        // The first piece seeds the first chunk untrimmed. Later pieces are trimmed, and empty
        // ones are skipped.
        newChunks.add(split[0]);
        for (int i = 1; i < split.length; i++) {
            split[i] = split[i].trim();
            if (split[i].length() == 0)
                continue;

            String last = newChunks.get(newChunks.size() - 1);
            String concat = last + split[i];
            // Greedy merge: a piece joins the last chunk while the total stays within 300
            // characters, and otherwise starts a new chunk. For example, 你好， and 世界。 merge into
            // one 6-character chunk. A single piece longer than 300 characters still becomes its
            // own chunk unchanged.
            if (concat.length() <= 300) {
                newChunks.remove(newChunks.size() - 1);
                newChunks.add(concat);
            } else {
                newChunks.add(split[i]);
            }
        }
        audioUrls = new String[newChunks.size()];
        for (int i = 0; i < newChunks.size(); i++) {
            audioUrls[i] = buildSynthesisUrl(context, newChunks.get(i));
        }

        final String[] downloadUrls = audioUrls;
        // Downloads run off the calling thread, so onSuccess and onFailure are called on this
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> tmpFiles = new ArrayList<String>();
                    for (int index = 0; index < downloadUrls.length; index++) {
                        if (downloadUrls[index].length() == 0)
                            continue;
                        // Temporary names append the chunk index to the output path, such as
                        // out.mp3.tmp_0.tmp. Files are listed in index order, so the chunks keep
                        // their order when joined.
                        String tmpName = outputPath + ".tmp_" + index + ".tmp";
                        HttpUtil.download(downloadUrls[index], tmpName);
                        tmpFiles.add(tmpName);
                    }
                    // A failed download throws before this point, which skips the join and cleanup
                    // and goes straight to onFailure.
                    AudioFiles.concatFiles(tmpFiles, outputPath);
                    for (int index = 0; index < downloadUrls.length; index++) {
                        if (downloadUrls[index].length() == 0)
                            continue;
                        FileUtil.deletePath(outputPath + ".tmp_" + index + ".tmp");
                    }
                    callback.onSuccess(outputPath);

                } catch (Exception e) {
                    callback.onFailure(e.toString());
                }
            }
        }).start();

    }
}
