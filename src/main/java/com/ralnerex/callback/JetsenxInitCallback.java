/*
 * Receives init's answer, after the backend's token has been stored.
 */
package com.ralnerex.callback;

public interface JetsenxInitCallback extends JetsenxGenericCallback {
}
