/*
 * Receives the answers of iaaAuth and iaaUpdate, both posts under /iaa.
 */
package com.ralnerex.callback;

public interface JetsenxIaaCallback extends JetsenxGenericCallback {
}
