/*
 * Collects one RalneRex callback answer for tests: either onSuccess or onFail stores its values
 * and releases a one-shot latch, and await blocks until then or fails the test.
 */
package com.ralnerex.api;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import com.ralnerex.callback.JetsenxChangeOrderCallback;
import com.ralnerex.callback.JetsenxFreeSeriesCallback;
import com.ralnerex.callback.JetsenxIaaCallback;
import com.ralnerex.callback.JetsenxInitCallback;
import com.ralnerex.callback.JetsenxPayQrcodeCallback;
import com.ralnerex.callback.JetsenxPreOrderCallback;
import com.ralnerex.callback.JetsenxPricesCallback;
import com.ralnerex.callback.JetsenxSpecificationsCallback;
import com.ralnerex.callback.JetsenxUrlCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Records what one RalneRex call answered; await waits for it.
 */
public class Answer implements JetsenxInitCallback, JetsenxUrlCallback, JetsenxFreeSeriesCallback,
        JetsenxSpecificationsCallback, JetsenxPricesCallback, JetsenxPreOrderCallback, JetsenxPayQrcodeCallback,
        JetsenxChangeOrderCallback, JetsenxIaaCallback {
    /**
     * The count of 1 means the first answer releases the latch, and a later answer only overwrites
     * fields; countDown before await's return makes the fields written earlier visible to the
     * waiting thread.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    public String result;
    public String code;
    public String msg;

    @Override
    public void onSuccess(String result) {
        this.result = result;
        done.countDown();
    }

    @Override
    public void onFail(String code, String msg) {
        this.code = code;
        this.msg = msg;
        done.countDown();
    }

    public Answer await() throws InterruptedException {
        // If no answer arrives within 30 seconds, await returns false and the assertion fails with
        // "no answer".
        assertTrue("no answer", done.await(30, SECONDS));
        return this;
    }
}
