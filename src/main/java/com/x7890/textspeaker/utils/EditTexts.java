/*
 * Puts text into an EditText at the cursor, replacing the selected range if there is one. With no
 * selection, start equals end and the text is simply inserted.
 */
package com.x7890.textspeaker.utils;

import android.text.Editable;
import android.widget.EditText;

public class EditTexts {
    public static void insertText(EditText editText, String text) {
        Editable editable = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editable.replace(start, end, text);
    }
}
