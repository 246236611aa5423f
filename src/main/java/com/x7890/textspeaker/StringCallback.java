/*
 * Callback with two outcomes for string results; EMPTY is a shared instance that ignores both.
 */
package com.x7890.textspeaker;

public interface StringCallback{
    StringCallback EMPTY = new StringCallback() {
        @Override
        public void onSuccess(String value) {
        }
        @Override
        public void onFailure(String message) {
        }
    };

    void onSuccess(String value);
    void onFailure(String message);
}
