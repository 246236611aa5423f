/*
 * Test double for the device recorder: a test puts bytes in the shared recording field before the
 * app stops a recording, start keeps the recorder in last so the test can reach it, and stop
 * copies those bytes into the output path the app set.
 */
package com.x7890.textspeaker;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Robolectric's MediaRecorder writes no file; this one writes the bytes a test gives it. Given none,
 * stop throws, as a device's does when a press is too short to record anything.
 */
@Implements(MediaRecorder.class)
public class RecordingMediaRecorder extends ShadowMediaRecorder {
    static volatile byte[] recording = new byte[0];
    static volatile RecordingMediaRecorder last;

    @Implementation
    @Override
    protected void start() {
        super.start();
        last = this;
    }

    @Implementation
    @Override
    protected void stop() {
        if (recording.length == 0) throw new RuntimeException("stop failed.");
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(recording);
        } catch (IOException e) {
            // Wrapped because stop declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
