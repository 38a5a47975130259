/*
 * Receives the answer of changeOrderDetail's post to /order/change.
 */
package com.ralnerex.callback;

public interface JetsenxChangeOrderCallback extends JetsenxGenericCallback {
}
