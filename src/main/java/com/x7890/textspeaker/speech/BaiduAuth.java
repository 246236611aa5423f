/*
 * Obtains an access token for the cloud speech services using the client-credentials grant. The
 * token is kept in static fields that AsrClient, BaiduTts and SpeechController read directly. An
 * empty accessToken means no token has been fetched yet.
 */
package com.x7890.textspeaker.speech;

import android.content.Context;

import com.x7890.textspeaker.StringCallback;
import com.x7890.textspeaker.utils.HttpUtil;

import org.json.JSONObject;

import java.io.InputStream;

public class BaiduAuth {
    public static String tokenUrl = "https://aip.baidubce.com/oauth/2.0/token";
    public static String appId = "YOUR_APP_ID";
    public static String apiKey = "YOUR_API_KEY";
    public static String secretKey = "YOUR_SECRET_KEY";
    public static String accessToken = "";
    public static long expiresIn = 0;

    /**
     * The request runs on a new thread and this method returns at once. The callback therefore
     * runs on that worker thread, not on the caller's thread.
     */
    public static void fetchToken(Context context, final StringCallback callback) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String param = tokenUrl
                        + "?grant_type=client_credentials"
                        + "&client_id=" + apiKey
                        + "&client_secret=" + secretKey;
                String ret = "";
                try {
                    JSONObject json;

                    InputStream in = HttpUtil.get(param);
                    ret = HttpUtil.readText(in);

                    json = new JSONObject(ret);
                    // Both fields are set before onSuccess, which receives the raw JSON reply. If
                    // access_token is missing, accessToken keeps its earlier value and onFailure
                    // gets the exception text.
                    accessToken = json.getString("access_token");
                    expiresIn = json.getLong("expires_in");

                    callback.onSuccess(ret);
                } catch (Exception e) {
                    callback.onFailure(e.toString());
                }
            }
        });
        t.start();
    }
}
