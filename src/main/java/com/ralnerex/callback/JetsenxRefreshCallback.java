/*
 * Receives refreshToken's answer, after the new token has been stored.
 */
package com.ralnerex.callback;

public interface JetsenxRefreshCallback extends JetsenxGenericCallback {
}
