/*
 * Answers one call: onSuccess gets the data of the backend's answer as JSON text, onFail a
 * CloudConfig error code and a message.
 */
package com.ralnerex.callback;

public interface JetsenxGenericCallback {
    void onSuccess(String result);
    void onFail(String code, String msg);
}
