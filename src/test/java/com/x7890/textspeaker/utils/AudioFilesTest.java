/*
 * Checks that AudioFiles.stripTags drops a leading ID3v2 tag and a trailing ID3v1 tag wherever
 * each is present, leaving the audio bytes between them unchanged.
 */
package com.x7890.textspeaker.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class AudioFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a file of the optional ID3v2 tag, the audio and the optional ID3v1 tag, runs
     * stripTags into a sibling .out file, and returns that file's bytes.
     */
    byte[] strip(boolean id3v2, byte[] audio, boolean id3v1) throws Exception {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        if (id3v2) {
            // A 200-byte tag body: 200 = 1 * 128 + 72 as a synchsafe integer.
            mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 1, 72});
            mp3.write(new byte[200]);
        }
        mp3.write(audio);
        if (id3v1) {
            // An ID3v1 tag is a fixed 128 bytes starting with TAG; the rest stays zero here.
            mp3.write(Arrays.copyOf(new byte[] {'T', 'A', 'G'}, 128));
        }
        File in = folder.newFile();
        Files.write(in.toPath(), mp3.toByteArray());
        return Files.readAllBytes(AudioFiles.stripTags(in.getPath(), in.getPath() + ".out").toPath());
    }

    @Test
    public void stripTagsRemovesEachTagThatIsThere() throws Exception {
        byte[] audio = new byte[300];
        Arrays.fill(audio, (byte) 0x55);
        assertArrayEquals(audio, strip(true, audio, true));
        assertArrayEquals(audio, strip(true, audio, false));
        assertArrayEquals(audio, strip(false, audio, true));
        assertArrayEquals(audio, strip(false, audio, false));
    }
}
