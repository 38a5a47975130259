/*
 * Sends asynchronous GET, form POST and JSON POST requests through one shared OkHttp client and
 * reports each outcome to a ResponseCallback. Each request method builds a Request from the URL,
 * the query or body, and the headers, logs it at warn level, then passes it to enqueue. enqueue
 * sends transport failures, non-2xx statuses and successful bodies to the callback through the
 * notify helpers. Callbacks run directly on OkHttp's background threads and are not posted to
 * mainHandler.
 */
package net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

public abstract class HttpClient {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Built once when the class loads; if createClient throws, class initialization fails with
     * ExceptionInInitializerError and every later use of HttpClient fails too.
     */
    public static final OkHttpClient client = createClient();

    public static OkHttpClient createClient() {
        try {
            // Built but not applied to the client
            final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();

            // Platform default trust store
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load its default trusted certificates; the first
            // manager is cast to X509TrustManager, and a ClassCastException there is wrapped in
            // the RuntimeException below.
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            // The same trust manager goes to both the socket factory and OkHttp; each phase may
            // take 30 s, but callTimeout stops the whole call, retries and redirects included, at
            // 60 s.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(new TlsSocketFactory(trustManager), trustManager)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .callTimeout(60, TimeUnit.SECONDS) // 整个请求超时
                    .addInterceptor(new FailureLogInterceptor())
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * onError receives code 0 when no HTTP response arrived (connection, timeout or enqueue
     * failure) or its body could not be read, and the HTTP status otherwise.
     */
    public interface ResponseCallback {
        void onSuccess(String result);
        void onError(int code, Exception e);
    }

    // GET
    public static void doHttpGet(String url, Map<String, String> params, Map<String, String> headers, ResponseCallback callback) {
        // An unparseable url makes HttpUrl.parse return null, so buildUrl throws
        // NullPointerException on the caller's thread and the callback is never invoked.
        HttpUrl httpUrl = buildUrl(url, params);
        Request request = addHeaders(new Request.Builder().url(httpUrl), headers).build();

        MLog.warn("doHttpGet", "doHttpGet:" + request.url());
        MLog.warn("doHttpGet", "params:" + params);
        MLog.warn("doHttpGet", "headers:" + headers);

        enqueue(request, callback);
    }

    // POST (form)
    public static void doHttpPost(String url, Map<String, String> params, Map<String, String> headers, ResponseCallback callback) {
        // With null or empty params the request is still a POST, with an empty form body.
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        FormBody formBody = builder.build();
        Request request = addHeaders(new Request.Builder().url(url), headers).post(formBody).build();

        MLog.warn("doHttpPost", "doHttpPostJson:" + request.url());
        MLog.warn("doHttpPost", "json:" + params);
        MLog.warn("doHttpPost", "headers:" + headers);

        enqueue(request, callback);
    }

    // POST (json)
    public static void doHttpPostJson(String url, String json, Map<String, String> headers, ResponseCallback callback) {
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json);
        Request request = addHeaders(new Request.Builder().url(url), headers).post(body).build();

        MLog.warn("doHttpPostJson", "doHttpPostJson:" + request.url());
        MLog.warn("doHttpPostJson", "json:" + json);
        MLog.warn("doHttpPostJson", "headers:" + headers);

        enqueue(request, callback);
    }

    public static HttpUrl buildUrl(String url, Map<String, String> params) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return urlBuilder.build();
    }

    /**
     * Uses addHeader, so a name already on the builder gets a second value instead of being
     * replaced; returns the same builder for chaining.
     */
    public static Request.Builder addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }

    public static void enqueue(Request request, ResponseCallback callback) {
        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Covers connection errors and timeouts, which FailureLogInterceptor has
                    // already logged before rethrowing.
                    if (callback != null) notifyFailure(callback, 0, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status outside 200–299 is reported as an error with that status, and the
                    // response is closed without reading the body.
                    if (!response.isSuccessful()) {
                        response.close();
                        if (callback != null)
                            notifyFailure(callback, response.code(), new IOException("Unexpected code " + response));
                        return;
                    }
                    // string() reads the whole body into memory; an IOException while reading it
                    // is reported like a failed connection, with code 0.
                    try {
                        String resp = response.body().string();
                        if (callback != null && resp != null)
                            notifySuccess(callback, resp);
                    } catch (IOException e) {
                        if (callback != null) notifyFailure(callback, 0, e);
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while creating or enqueuing the call, and
            // reports them with code 0 on the calling thread.
            if (callback != null)
                notifyFailureOnCurrentThread(callback, 0 , e);
        }
    }

    /**
     * Runs the callback on the current thread, which is the OkHttp worker when called from
     * enqueue.
     */
    public static void notifySuccess(final ResponseCallback cb, final String response) {
        notifySuccessOnCurrentThread(cb, response);
    }

    public static void notifySuccessOnCurrentThread(final ResponseCallback cb, final String response) {
        cb.onSuccess(response);
    }

    /**
     * Passes straight to notifyFailureOnCurrentThread, which calls onError on the current thread.
     */
    public static void notifyFailure(final ResponseCallback cb, final int code ,final Exception e) {
        notifyFailureOnCurrentThread(cb, code,e);
    }

    public static void notifyFailureOnCurrentThread(final ResponseCallback cb, final int code ,final Exception e) {
        cb.onError(code,e);
    }
}
