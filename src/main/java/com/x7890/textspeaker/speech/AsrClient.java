/*
 * Sends a recorded audio file to the speech recognition endpoint and turns the JSON reply into
 * either the first recognized sentence or an error string. The request URL carries the device id,
 * the shared access token held in BaiduAuth and the language preference, so a token must be
 * fetched before this is called. Every failure comes back as a returned string that starts with
 * \f, never as an exception. This covers errors reported by the service and errors thrown locally.
 */
package com.x7890.textspeaker.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.x7890.textspeaker.utils.DeviceInfo;
import com.x7890.textspeaker.utils.HttpUtil;

import org.json.JSONObject;

import java.io.InputStream;

public class AsrClient {
    public static String recognitionUrl = "https://vop.baidu.com/server_api";

    /**
     * The cuid is the device identifier supplied by DeviceInfo.
     */
    public static String recognize(Context context, String filename, String audioType, String rate) {
        return recognizeWithToken(context, filename, audioType, rate, DeviceInfo.getCuid(context));
    }

    public static String recognizeWithToken(Context context, String filename, String audioType, String rate, String cuid) {
        String ret = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only metadata travels in the query string, while the audio itself goes in the POST body.
        // The language preference defaults to an empty value.
        String param = recognitionUrl +
                "?cuid=" + cuid +
                "&token=" + BaiduAuth.accessToken +
                "&lan=" + prefs.getString("pref_lan", "");

        try {
            // 10000 is the connect timeout in milliseconds. The content type tells the service how
            // to decode the body; for example, audioType pcm with rate 16000 gives
            // audio/pcm;rate=16000.
            InputStream in = HttpUtil.post(param, 10000, "audio/" + audioType + ";rate=" + rate, filename);
            ret = HttpUtil.readText(in);
            JSONObject json = new JSONObject(ret);
            String errMsg = json.getString("err_msg");
            int errNo = json.getInt("err_no");
            // Success is judged by the err_msg text, not by err_no. The recognized text is the
            // first element of the result array.
            if ("success.".equals(errMsg))
                return (String) json.getJSONArray("result").get(0);

            // Known codes map to fixed Chinese messages. Any other code falls through to the
            // service's own message plus the number, so errMsg x with code 3306 gives
            // \f错误：x(3306).
            switch (errNo) {
                case 3300:
                    ret =  "\f错误：输入参数不正确，url：" + param;
                    break;
                case 3301:
                    ret =  "\f错误：音频听不清，请确保声音清晰";
                    break;
                case 3302:
                    ret =  "\f错误：鉴权失败";
                    break;
                case 3303:
                    ret =  "\f错误：语音服务器后端故障";
                    break;
                case 3304:
                    ret =  "\f错误：QPS超限";
                    break;
                case 3305:
                    ret =  "\f错误：pv（日请求量）超限";
                    break;
                case 3307:
                    ret =  "\f错误：语音服务器后端识别出错问题";
                    break;
                case 3308:
                    ret =  "\f错误：音频过长，请不要识别超过60s的音频";
                    break;
                case 3309:
                    ret =  "\f错误：服务端无法将音频转为pcm格式";
                    break;
                case 3310:
                    ret =  "\f错误：音频过长，音频文件必须小于10MB";
                    break;
                case 3311:
                    ret =  "\f错误：采样率出错";
                    break;
                case 3312:
                    ret =  "\f错误：音频格式出错";
                    break;
                default:
                    ret = "\f错误：" + errMsg + "(" + errNo + ")";

            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return "\f错误：" + e.toString();
        }
    }
}
