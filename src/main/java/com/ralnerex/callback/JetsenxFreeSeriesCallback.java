/*
 * Receives the answer of getFreeSeries, a GET of /series/free.
 */
package com.ralnerex.callback;

public interface JetsenxFreeSeriesCallback extends JetsenxGenericCallback {
}
