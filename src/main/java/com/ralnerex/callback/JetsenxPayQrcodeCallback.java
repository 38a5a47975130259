/*
 * Receives the answer of getPayQrcodeUrl's post to /order/qrcode.
 */
package com.ralnerex.callback;

public interface JetsenxPayQrcodeCallback extends JetsenxGenericCallback {
}
