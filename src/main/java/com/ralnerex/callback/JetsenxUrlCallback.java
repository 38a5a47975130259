/*
 * Receives the answers of the four video and movie URL lookups.
 */
package com.ralnerex.callback;

public interface JetsenxUrlCallback extends JetsenxGenericCallback {
}
