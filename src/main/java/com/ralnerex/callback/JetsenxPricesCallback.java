/*
 * Receives the answer of getAllAssetPrices, a GET of /asset/prices.
 */
package com.ralnerex.callback;

public interface JetsenxPricesCallback extends JetsenxGenericCallback {
}
