/*
 * Main screen: text arrives in one edit field from a share, a text-selection action, the clipboard
 * or speech input, and SpeechController either speaks it or synthesizes it to a file. Holding the
 * record button records up to 58 seconds of audio on a worker thread, first fetching a BaiduAuth
 * token when none is cached. The thread hands the file to AsrClient and inserts the recognized
 * text at the cursor, and the volatile isRecording flag links the touch handler to that thread.
 * Any edit to the field stops playback, and onResume starts or stops the clipboard and
 * accessibility services to match the settings.
 */
package com.x7890.textspeaker;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.x7890.textspeaker.utils.AccessibilityUtil;
import com.x7890.textspeaker.utils.CacheDirs;
import com.x7890.textspeaker.utils.EditTexts;
import com.x7890.textspeaker.utils.FileUtil;
import com.x7890.textspeaker.utils.TextProcessor;
import com.x7890.textspeaker.speech.AsrClient;
import com.x7890.textspeaker.speech.BaiduAuth;
import com.x7890.textspeaker.speech.SpeechController;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    ClipboardManager clipboard;
    Vibrator vibrator;
    LinearLayout rootLayout;
    SharedPreferences preferences;
    ImageButton recordButton;
    EditText inputEditText;

    /**
     * Created in onCreate before the text watcher and the incoming-intent handling, because both
     * of them call it.
     */
    SpeechController player;


    /**
     * True while the button is held; the touch handler writes it on the UI thread and the
     * recording thread polls it, hence volatile.
     */
    volatile boolean isRecording = false;

    /**
     * Shows the up arrow and runs the text through TextProcessor. Unless processing turned
     * non-empty input into an empty string, it replaces the field and speaks the result; empty
     * input still clears the field, and readText then only shows the empty-text toast.
     */
    void handleText(String str){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String t = TextProcessor.process(this,str);
        if ("".equals(str) || !"".equals(t)) {
            // Setting the text fires the watcher's stop before readText starts, so the new speech
            // is not cut off by its own edit.
            inputEditText.setText(t);
            readText();
        }
    }

    /**
     * Cancel reports "已取消" through onFailure, and OK passes the edited text, possibly empty, to
     * onSuccess; this method returns as soon as the dialog is shown.
     */
    void showInputDialog(String title,String message,final StringCallback callback){
        final EditText input = new EditText(this);
        input.setText(message);
        new AlertDialog.Builder(this)
            .setTitle(title).setView(input)
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onFailure("已取消");
                }
            })
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onSuccess(input.getText().toString());
                }
            })
            .show();
    }


    /**
     * Posts to the UI thread, so the recording thread and synthesis callbacks can call it too.
     */
    void showToast(final String message){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    void setupRecordButton(){
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Recording starts only from this callback's onSuccess, so when no token
                        // is cached it waits for fetchToken; a failed fetch lands in the empty
                        // onFailure and records nothing.
                        StringCallback callback = new StringCallback() {
                            @Override
                            public void onSuccess(String value) {
                                // Without the permission the request dialog appears and this press
                                // records nothing; the user must press again once it is granted.
                                if (!checkRecordPermission()) return;
                                isRecording = true;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaRecorder mediaRecorder = null;
                                        try {
                                            // Named by the current milliseconds inside the temp
                                            // directory, which onDestroy deletes as a whole.
                                            String tmpFileName = CacheDirs.tmpDir + "/" + currentTimeString();
                                            mediaRecorder = new MediaRecorder();
                                            mediaRecorder.setAudioChannels(1);
                                            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                                            // AMR-WB at 16 kHz mono matches the "amr" format and
                                            // "16000" rate passed to AsrClient below.
                                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                                            mediaRecorder.setAudioEncodingBitRate(16000);
                                            mediaRecorder.setOutputFile(tmpFileName);
                                            mediaRecorder.setAudioSamplingRate(16000);
                                            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                                            mediaRecorder.prepare();
                                            // The deadline is taken before start, so at most about
                                            // 58 seconds plus one 50 ms poll are captured.
                                            long stopAtTime = System.currentTimeMillis() + 58000;
                                            mediaRecorder.start();
                                            // A short buzz marks the start of recording; the
                                            // second one, after recognition, marks the end.
                                            vibrator.vibrate(30);
                                            // record until the button is released or the time limit is reached
                                            while (isRecording && System.currentTimeMillis() <= stopAtTime) {
                                                Thread.sleep(50);
                                            }
                                            mediaRecorder.stop();
                                            mediaRecorder.release();
                                            // Called on this worker thread; its string result is
                                            // handled only on the UI thread below.
                                            final String ret = AsrClient.recognize(MainActivity.this, tmpFileName, "amr", "16000");
                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // a leading form feed marks an error message
                                                    if (ret.startsWith("\f错误：")) {
                                                        showToast(ret.substring(1));
                                                        return;
                                                    }
                                                    EditTexts.insertText(inputEditText, ret);
                                                }
                                            });

                                            // The posted runnable holds only the result string, so
                                            // the file can be deleted before it runs.
                                            new File(tmpFileName).delete();
                                            vibrator.vibrate(30);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Frees the recorder when a step before the normal
                                            // release threw; the toast shows the exception text.
                                            if (mediaRecorder != null) mediaRecorder.release();
                                            showToast("录音失败:"+e.toString());
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void onFailure(String message) {
                            }
                        };
                        // An empty cached token means none has been fetched yet.
                        if(BaiduAuth.accessToken.equals("")){
                            BaiduAuth.fetchToken(MainActivity.this,callback);
                        }else{
                            callback.onSuccess("");
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Ends the worker's poll loop within about 50 ms; stopping, recognition
                        // and cleanup then happen on that thread.
                        isRecording = false;
                        break;
                    // Other actions, such as moves, are left unconsumed.
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    void handleIncomingIntent(){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if(action == null) action = "";
        if(type == null) type = "";

        if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
            // EXTRA_PROCESS_TEXT exists only from API 23, so older devices ignore this action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                if(text != null) handleText(text.toString());
            }
        } else if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            //from share
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            // Each present part gets a trailing newline: title "A" and text "B" give "A\nB\n".
            // With both missing, handleText gets "" and clears the field.
            title = title == null ? "":title+"\n";
            String content = intent.getStringExtra(Intent.EXTRA_TEXT);
            content = content == null ? "":content+"\n";
            handleText(title+content);
        }
    }

    void pasteFromClipboard(){
        try{
            // No clip, no item or a non-text item throws here or on the next line; the catch then
            // clears the field and shows the exception.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            String content = item.getText().toString();
            inputEditText.setText(content);
        }catch (Exception e){
            inputEditText.setText("");
            showToast(e.toString());
        }
    }

    void readText(){
        // getInputText trims and warns on empty text, so whitespace-only text is never spoken.
        String content = getInputText();
        if("".equals(content)) return;
        player.speakText(content, true);
    }

    void stopReading(){
        player.stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        rootLayout = findViewById(R.id.rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        player = new SpeechController(this);

        inputEditText = findViewById(R.id.edtextContent);
        // Any change, whether typed, pasted or recognized, stops the current speech.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                player.stop();
            }
        });

        recordButton = findViewById(R.id.imageButton);
        setupRecordButton();
        // Runs last because handleText needs both player and the field to exist.
        handleIncomingIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id){
            // Unknown ids are also reported as handled.
            default: return true;
            case R.id.menu_paste:
                pasteFromClipboard();
                return true;
            case R.id.menu_read:
                readText();
                return true;
            case R.id.menu_save:
                saveAudio();
                return true;
            case R.id.menu_copy:
                copyToClipboard();
                return true;
            case R.id.menu_stop:
                stopReading();
                return true;
            case R.id.menu_settings:
                intent = new Intent(this,TTSPreference.class);
                startActivity(intent);
                return true;
            // The up arrow is enabled only by handleText, for text that came from another app.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_settings_accessibility:
                showToast("请勾选："+getString(R.string.auto_read_click_service_name));
                intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
                return true;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the recording temp files before the activity is torn down.
        FileUtil.deleteRecursively(new File(CacheDirs.tmpDir));
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent;
        intent = new Intent(this,ClipboardReaderService.class);
        // Keeps the services in step with the settings each time the screen returns, including
        // after TTSPreference closes.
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

    /**
     * Asks for a name, defaulting to the current milliseconds, and synthesizes to outDir/name.ext,
     * where ext is player.audioFormat(): name x with format fmt gives outDir + "/x.fmt".
     * Cancelling the dialog does nothing.
     */
    void saveAudio(){
        final String content = getInputText();
        if("".equals(content)) return;
        showInputDialog("请输入保存文件名", currentTimeString(), new StringCallback() {
            @Override
            public void onSuccess(String file) {
                final String out = CacheDirs.outDir + "/"+file+"."+player.audioFormat();
                StringCallback callback = new StringCallback() {
                    @Override
                    public void onSuccess(final String str) {
                        // Online synthesis calls back from its download thread, and a dialog needs the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("保存成功");
                                builder.setMessage("成功保存音频至：" + str+"\n是否立即分享?");
                                builder.setNegativeButton("暂不分享", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.setPositiveButton("立刻分享", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try{
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            // The path string from synthesis is parsed as the
                                            // shared stream URI.
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(str));
                                            intent.setType("audio/*");
                                            startActivity(intent);
                                        }catch (Exception e){
                                            Toast.makeText(MainActivity.this,"错误："+e.toString(),Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }
                    @Override
                    public void onFailure(final String err) {
                        // An empty error gives just "保存失败"; otherwise "：" and the error follow it.
                        showToast("保存失败"+("".equals(err)?"":"：" + err));
                    }
                };
                player.synthesizeToFile(content,out,callback);
            }
            @Override
            public void onFailure(String err) {
            }
        });
    }

    void copyToClipboard(){
        try{
            // Copies the untrimmed field text, unlike read and save, which use the trimmed text.
            ClipData clip = ClipData.newPlainText("text", inputEditText.getText());
            clipboard.setPrimaryClip(clip);
        }catch (Exception e){
            showToast(e.toString());
        }
    }

    boolean checkRecordPermission(){
        boolean result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if(!result){
            showToast("语音识别需要录音权限哦，请授权");
            // Uses request code 0 and returns false at once, so recording waits for a later press.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}
                    , 0);
        }
        return result;
    }

    /**
     * Serves as the empty-text guard for readText and saveAudio; the toast means callers need not
     * warn themselves.
     */
    String getInputText(){
        String str = inputEditText.getText().toString().trim();
        if("".equals(str)) showToast("文本为空");
        return str;
    }
    /**
     * Epoch milliseconds as decimal digits; used as the temp file name and as the default save
     * name.
     */
    String currentTimeString(){
        return String.valueOf(System.currentTimeMillis());
    }

}
