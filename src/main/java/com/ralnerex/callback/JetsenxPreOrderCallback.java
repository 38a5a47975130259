/*
 * Receives the answer of createPreOrder's post to /order/pre.
 */
package com.ralnerex.callback;

public interface JetsenxPreOrderCallback extends JetsenxGenericCallback {
}
