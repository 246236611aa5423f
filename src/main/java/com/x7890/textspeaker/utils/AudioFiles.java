/*
 * Joins MP3 files into one by removing the ID3 tags from each piece and appending what remains.
 * stripTags copies a file without its leading ID3v2 tag into a temporary file, then copies that
 * file without a trailing 128-byte ID3v1 tag into the target. concatFiles runs stripTags on every
 * input and appends the stripped copies in list order. The inputs are left in place, and only the
 * intermediate copies are deleted.
 */
package com.x7890.textspeaker.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AudioFiles {
    public static File stripTags(String filename, String target) throws IOException {
        File f_in = new File(filename);
        File ftmp = new File(filename + ".splitfunc.tmp");
        RandomAccessFile fin = new RandomAccessFile(f_in, "rw");
        FileOutputStream fout_tmp = new FileOutputStream(ftmp);

        byte[] frontTag = new byte[3];
        fin.read(frontTag);

        // Leading ID3v2 tag: its size is a 28-bit synchsafe integer at offset 6, not counting the 10-byte header
        if (new String(frontTag).equals("ID3")) {
            fin.seek(6);

            byte[] tagSize = new byte[4];
            fin.read(tagSize);

            // Only the low seven bits of each byte count. For example, size bytes 00 00 02 01 give
            // (2 << 7) + 1 = 257, so the audio starts at offset 257 + 10 = 267.
            int bodyLen = (tagSize[0] & 0x7f) << 21;
            bodyLen += (tagSize[1] & 0x7f) << 14;
            bodyLen += (tagSize[2] & 0x7f) << 7;
            bodyLen += (tagSize[3] & 0x7f);

            fin.seek(bodyLen + 10);
            byte[] buf = new byte[4096];
            for (int count; (count = fin.read(buf)) != -1; )
                fout_tmp.write(buf, 0, count);
        } else {
            fin.seek(0);
            byte[] buf = new byte[4096];
            for (int count; (count = fin.read(buf)) != -1; )
                fout_tmp.write(buf, 0, count);
        }

        fout_tmp.close();
        fin.close();

        fin = new RandomAccessFile(ftmp, "rw");

        // Trailing ID3v1 tag: the last 128 bytes, starting with "TAG"
        byte[] backTag = new byte[3];
        // Precondition: the stripped data must be at least 128 bytes, because seek rejects a
        // negative offset with an IOException.
        fin.seek(ftmp.length() - 128);
        fin.read(backTag);

        FileOutputStream fout;

        if (new String(backTag).equals("TAG")) {
            fout = new FileOutputStream(target);
            fin.seek(0);
            // Everything except the tag is read into a single array sized to the file.
            byte[] noTagData = new byte[(int) (ftmp.length() - 128)];
            fin.read(noTagData);
            fout.write(noTagData);
        } else {
            fout = new FileOutputStream(target);
            fin.seek(0);
            byte[] buf = new byte[4096];
            for (int count; (count = fin.read(buf)) != -1; )
                fout.write(buf, 0, count);
        }

        fin.close();
        fout.close();

        // Removes the intermediate copy that holds the data with only the front tag stripped.
        if (ftmp.exists())
            ftmp.delete();

        return new File(target);
    }

    static public String concatFiles(ArrayList<String> filenames, String target) throws IOException {
        File[] files = new File[filenames.size()];
        for (int i = 0; i < files.length; i++)
            files[i] = stripTags(filenames.get(i), filenames.get(i) + ".splitdata.tmp");

        File f_out = new File(target);
        FileOutputStream fout = new FileOutputStream(f_out);
        byte[] buf = new byte[1024 * 4];

        for (int i = 0; i < files.length; i++) {
            FileInputStream fin = new FileInputStream(files[i]);
            for (int count; (count = fin.read(buf)) != -1; )
                fout.write(buf, 0, count);
            fin.close();
            // Each stripped copy is deleted as soon as it has been appended.
            FileUtil.deleteFile(files[i]);
        }

        fout.close();

        return f_out.getAbsolutePath();
    }
}
