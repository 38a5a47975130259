/*
 * Receives the answer of getMovieSpecifications, a GET of /movie/specifications.
 */
package com.ralnerex.callback;

public interface JetsenxSpecificationsCallback extends JetsenxGenericCallback {
}
