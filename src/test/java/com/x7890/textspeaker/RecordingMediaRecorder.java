package com.x7890.textspeaker;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** Robolectric's MediaRecorder writes no file; this one writes the bytes a test gives it. */
@Implements(MediaRecorder.class)
public class RecordingMediaRecorder extends ShadowMediaRecorder {
    static volatile byte[] recording = new byte[0];
    static volatile boolean started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = true;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(recording);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
