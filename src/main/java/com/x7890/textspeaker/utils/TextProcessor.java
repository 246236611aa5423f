/*
 * Prepares text for speaking with a single trim; a null text throws NullPointerException before
 * anything is returned.
 */
package com.x7890.textspeaker.utils;

import android.content.Context;

public class TextProcessor {
    /**
     * Returns the text to speak: the text without surrounding whitespace, so blank text gives "".
     */
    public static String process(Context context, String text) {
        return text.trim();
    }
}
