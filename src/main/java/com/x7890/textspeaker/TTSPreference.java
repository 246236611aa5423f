/*
 * Settings screen. The activity hosts a SettingsFragment loaded from R.xml.ttspreferences, and
 * when the user goes back or the screen pauses, applySettings acts on the stored values: it
 * fetches a BaiduAuth token when the online engine is chosen and starts or stops the clipboard and
 * accessibility services. The fragment keeps each list's summary equal to its chosen entry. The
 * static copyDefaultPreferences reads the same XML to write list defaults into the default
 * preferences file.
 */
package com.x7890.textspeaker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.x7890.textspeaker.utils.AccessibilityUtil;
import com.x7890.textspeaker.speech.BaiduAuth;

import org.xmlpull.v1.XmlPullParser;

public class TTSPreference extends AppCompatActivity {
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tts_preference);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("设置");
        }

        getFragmentManager().beginTransaction()
                .add(R.id.container, new SettingsFragment())
                .commit();
    }

    // shows a toast from a thread without its own looper, through the UI thread
    void showToast(final String message){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(TTSPreference.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * A pref_tts value of "1" selects the online engine, which needs a fresh token; the token
     * callback's thread posts the toasts.
     */
    void applySettings(){
        if(preferences.getString("pref_tts","0").equals("1")){
            BaiduAuth.fetchToken(this, new StringCallback() {
                @Override
                public void onSuccess(String str) {
                    showToast("百度在线语音授权成功");
                }
                @Override
                public void onFailure(String err) {
                    showToast("百度在线语音授权失败，错误："+err);
                }
            });
        }
        Intent intent;
        // Mirrors MainActivity.onResume, so the services change as soon as the settings close.
        intent = new Intent(this,ClipboardReaderService.class);
        if(preferences.getBoolean("pref_readclip", false)){
            startService(intent);
        }else{
            stopService(intent);
        }
        intent = new Intent(this,ClickReadAccessibilityService.class);
        if(AccessibilityUtil.isServiceEnabled(this)){
            startService(intent);
        }else {
            stopService(intent);
        }
    }

    @Override
    protected void onPause() {
        // Pausing covers leaving by home or by switching tasks, where onBackPressed is not called.
        applySettings();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item is reported handled; only home acts, the same way the back key does.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        applySettings();
        super.onBackPressed();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ttspreferences);
            // Each list shows its stored entry now and each new choice from then on.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                // Only the screen's direct children are visited.
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference instanceof ListPreference) {
                    preference.setOnPreferenceChangeListener(this);
                    // Called by hand with the stored value to set the initial summary.
                    onPreferenceChange(preference, ((ListPreference) preference).getValue());
                }
            }
            getPreferenceScreen().getRootAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                }
            });
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A value missing from the entry values leaves the summary unchanged, and the
                // change is still accepted.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex < 0) {
                    return true;
                }
                // Shows the entry label, not the stored value: a value found at index 1 shows the
                // second entry.
                preference.setSummary(listPreference.getEntries()[prefIndex]);
            } else {
                // Other preferences show their raw value as text.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be stored.
            return true;
        }
    }

    // writes each ListPreference's stored value, or its XML default, into the app's preferences file
    public static void copyDefaultPreferences(Context context){
        XmlResourceParser parser = context.getResources().getXml(R.xml.ttspreferences);
        // Names the same file that getDefaultSharedPreferences uses: the package name plus
        // "_preferences".
        String targetPrefName = context.getPackageName()+"_preferences";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // endsWith also matches qualified or custom tag names that end in
                        // ListPreference.
                        if (parser.getName().endsWith("ListPreference")) {
                            String key,value;
                            value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
                            value = value == null ? "":value;
                            // These breaks leave only the switch, so parser.next() below still
                            // advances.
                            if("".equals(value)) break;
                            key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
                            key = key == null ? "":key;
                            if("".equals(key)) break;
                            // A stored value wins, and the XML default fills only missing keys:
                            // default "0" with nothing stored writes "0", while a stored "1" is
                            // written back as "1".
                            value = settings.getString(key,value);
                            SharedPreferences pref = context.getSharedPreferences(targetPrefName,Context.MODE_PRIVATE);
                            // commit writes synchronously, so the values are on disk when this
                            // method returns.
                            pref.edit().putString(key,value).commit();
                        }
                        break;
                }
                parser.next();
            }
        }catch (Exception e){
            // A parse error ends the walk; keys written before it stay.
            e.printStackTrace();
        }
        parser.close();
    }
}
