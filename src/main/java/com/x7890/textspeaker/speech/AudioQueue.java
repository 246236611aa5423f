/*
 * Plays audio files one after another on a single MediaPlayer and removes each file from disk once
 * playback has moved past it. Paths wait in pending and move to played when they start. They are
 * deleted on the next playNext call after the player has stopped.
 */
package com.x7890.textspeaker.speech;

import android.media.MediaPlayer;

import java.io.File;
import java.util.ArrayList;

public class AudioQueue {
    MediaPlayer player = new MediaPlayer();

    ArrayList<String> pending = new ArrayList<String>();
    ArrayList<String> played = new ArrayList<String>();

    /**
     * Completion chains playback, so each finished file starts the next one.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playNext();
        }
    };

    public AudioQueue() {
        player.setOnCompletionListener(completionListener);
    }

    public void release() {
        stopAndRequeue();
        player.reset();
        player.release();
    }

    public void enqueue(String path) {
        pending.add(path);
        playNext();
    }

    public void deletePlayed() {
        for (String filename : played)
            new File(filename).delete();
        played.clear();
    }

    /**
     * Pending paths are moved to played rather than kept in the queue. The next playNext therefore
     * deletes them without playing them.
     */
    public void stopAndRequeue() {
        player.reset();
        played.addAll(pending);
        pending.clear();
    }

    void playNext() {
        try {
            // Returning early while audio plays keeps enqueue from interrupting it. The completion
            // listener picks up the new path later.
            if (player.isPlaying()) return;
            player.reset();
            // Deletes the file that just finished, along with any paths discarded by
            // stopAndRequeue.
            deletePlayed();
            if (pending.size() >= 1) {
                String path = pending.get(0);
                pending.remove(0);
                played.add(path);
                player.setDataSource(path);
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
        }
    }
}
