/*
 * Carries each RalneRex call to the backend through HttpClient. init keeps the app's id and secret
 * and the token that the backend hands out; every request then carries appId, a timestamp, the
 * token and a sign, md5(appId + timestamp + appSecret), in its headers. The backend answers
 * {"code":0,"msg":…,"data":…}: code 0 gives the callback's onSuccess with data as JSON text, another
 * code onFail with a CloudConfig code and msg. Callbacks run on OkHttp's threads.
 */
package net;

import com.ralnerex.bean.JetsenxEvent;
import com.ralnerex.bean.JetsenxPlayEvent;
import com.ralnerex.callback.JetsenxChangeOrderCallback;
import com.ralnerex.callback.JetsenxFreeSeriesCallback;
import com.ralnerex.callback.JetsenxGenericCallback;
import com.ralnerex.callback.JetsenxIaaCallback;
import com.ralnerex.callback.JetsenxInitCallback;
import com.ralnerex.callback.JetsenxPayQrcodeCallback;
import com.ralnerex.callback.JetsenxPreOrderCallback;
import com.ralnerex.callback.JetsenxPricesCallback;
import com.ralnerex.callback.JetsenxRefreshCallback;
import com.ralnerex.callback.JetsenxSpecificationsCallback;
import com.ralnerex.callback.JetsenxUrlCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All members are static, so the appId, appSecret, token and testEnv that init sets are shared by
 * every call in the process, and a second init replaces them all.
 */
public abstract class JetsenxApi {

    // 服务端地址，接入方在 init 前设置；testEnv 为 true 时用 testBaseUrl
    public static String baseUrl = "YOUR_BASE_URL";
    public static String testBaseUrl = "YOUR_TEST_BASE_URL";

    // 埋点公共参数，RalneRex.init 填写，随每次上报发送
    public static String sessionId;
    public static String deviceId;
    public static String appName;
    public static String appVersion;

    /**
     * url() reads this on each request, so it stays false until init sets it and requests go to
     * baseUrl.
     */
    private static boolean testEnv;
    /**
     * Starts as "" rather than null, so headers() and the sign input never hold null before init
     * runs.
     */
    private static String appId = "";
    private static String appSecret = "";
    /**
     * keepToken writes this on OkHttp's callback threads while headers() reads it on caller
     * threads; volatile makes a refreshed token visible to the next request.
     */
    private static volatile String token = "";

    public static void init(String token, String language, String sdkVersion, String appId, String appSecret,
                            String channelCode, boolean testEnv, String packageName, String extra1, String extra2,
                            String extra3, JetsenxInitCallback callback) {
        // The state is set before the post because headers() reads it, so the init request itself
        // carries the given token, appId and a sign made with the new secret.
        JetsenxApi.token = token;
        JetsenxApi.appId = appId;
        JetsenxApi.appSecret = appSecret;
        JetsenxApi.testEnv = testEnv;
        // Init uses ERROR_INIT rather than ERROR_RETURN for a non-zero backend code, and keepToken
        // swaps in the token from data before the caller's callback runs.
        HttpClient.doHttpPost(url("/sdk/init"), params("token", token, "language", language, "sdkVersion", sdkVersion,
                "appId", appId, "channelCode", channelCode, "packageName", packageName, "extra1", extra1,
                "extra2", extra2, "extra3", extra3), headers(), answer(keepToken(callback), CloudConfig.ERROR_INIT));
    }

    /**
     * The post carries the current token in its headers, and on success keepToken replaces it; the
     * callback may be null.
     */
    public static void refreshToken(JetsenxRefreshCallback callback) {
        post("/sdk/refreshToken", params(), keepToken(callback));
    }

    public static void getVideoUrls(String orderId, String orderToken, JetsenxUrlCallback callback) {
        // An empty orderId fails at once on the caller's thread with ERROR_PARAMS, and nothing is
        // sent; orderToken is not checked, and a null becomes "".
        if (missing(orderId, "orderId", callback)) return;
        get("/video/urls", params("orderId", orderId, "orderToken", orderToken), callback);
    }

    /**
     * The same guard as getVideoUrls, applied to externalId.
     */
    public static void getVideoUrlsByExternalId(String externalId, String orderToken, JetsenxUrlCallback callback) {
        if (missing(externalId, "externalId", callback)) return;
        get("/video/urls", params("externalId", externalId, "orderToken", orderToken), callback);
    }

    /**
     * There is no guard here: a null channel_app_id is sent as an empty value, "channel_app_id=".
     */
    public static void getFreeVideoUrls(String channel_app_id, JetsenxUrlCallback callback) {
        get("/video/free", params("channel_app_id", channel_app_id), callback);
    }

    public static void getMovieUrl(String channelAppId, String movieCode, JetsenxUrlCallback callback) {
        if (missing(movieCode, "movieCode", callback)) return;
        get("/movie/url", params("channelAppId", channelAppId, "movieCode", movieCode), callback);
    }

    /**
     * The params map is empty, so the request carries only the headers.
     */
    public static void getFreeSeries(JetsenxFreeSeriesCallback callback) {
        get("/series/free", params(), callback);
    }

    public static void getMovieSpecifications(JetsenxSpecificationsCallback callback) {
        get("/movie/specifications", params(), callback);
    }

    public static void getAllAssetPrices(String channelAppId, String channelCode, JetsenxPricesCallback callback) {
        get("/asset/prices", params("channelAppId", channelAppId, "channelCode", channelCode), callback);
    }

    public static void createPreOrder(String openId, String channelCode, String curType, String oaId, String payType,
                                      String channelAppId, JetsenxPreOrderCallback callback) {
        post("/order/pre", params("openId", openId, "channelCode", channelCode, "curType", curType, "oaId", oaId,
                "payType", payType, "channelAppId", channelAppId), callback);
    }

    /**
     * isAuto is turned into text because params takes strings, so 1 becomes "isAuto=1".
     */
    public static void getPayQrcodeUrl(String openId, String channelCode, String pmtCode, String curType, int isAuto,
                                       String channelAppId, JetsenxPayQrcodeCallback callback) {
        // Only pmtCode is guarded; the other arguments may be null and are sent as "".
        if (missing(pmtCode, "pmtCode", callback)) return;
        post("/order/qrcode", params("openId", openId, "channelCode", channelCode, "pmtCode", pmtCode, "curType", curType,
                "isAuto", String.valueOf(isAuto), "channelAppId", channelAppId), callback);
    }

    /**
     * flashDays is sent as text, so 7 becomes "flashDays=7".
     */
    public static void changeOrderDetail(String serviceCode, String status, String orderID, int flashDays, String pmtType,
                                         String channelAppId, JetsenxChangeOrderCallback callback) {
        post("/order/change", params("serviceCode", serviceCode, "status", status, "orderID", orderID,
                "flashDays", String.valueOf(flashDays), "pmtType", pmtType, "channelAppId", channelAppId), callback);
    }

    public static void iaaAuth(String openId, String appid, String accessToken, String userCode, JetsenxIaaCallback callback) {
        post("/iaa/auth", params("openId", openId, "appid", appid, "accessToken", accessToken, "userCode", userCode), callback);
    }

    public static void iaaUpdate(String orderId, String appKey, JetsenxIaaCallback callback) {
        // An empty orderId fails with ERROR_PARAMS before any request; appKey is not checked.
        if (missing(orderId, "orderId", callback)) return;
        post("/iaa/update", params("orderId", orderId, "appKey", appKey), callback);
    }

    /**
     * Passing a null callback means the answer is received and then dropped; a JSONException can
     * come from JSONObject.put, for example on a NaN or infinite number.
     */
    public static void report(HashMap<?, ?> reportParamsMap) throws JSONException {
        postJson("/report", reportParamsMap, null);
    }

    /**
     * This declares Exception because fields() can throw IllegalAccessException and postJson can
     * throw JSONException.
     */
    public static void reportEvent(JetsenxEvent event) throws Exception {
        postJson("/report/event", fields(event), null);
    }

    public static void extReport(JetsenxEvent event) throws Exception {
        postJson("/report/ext", fields(event), null);
    }

    /**
     * Among the report calls here, only this one passes a callback through to answer().
     */
    public static void playRecord(JetsenxPlayEvent event, JetsenxGenericCallback callback) throws Exception {
        postJson("/report/play", fields(event), callback);
    }

    /**
     * Both fields are read on each call, so changing baseUrl takes effect from the next request;
     * it must be set before init for init's own request to reach it.
     */
    private static String url(String path) {
        return (testEnv ? testBaseUrl : baseUrl) + path;
    }

    private static Map<String, String> headers() {
        // One timestamp in milliseconds goes both into the header and into the sign, so the
        // backend can recompute the sign; it is built fresh for each request.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // For example, appId "app1", timestamp t and secret "secret1" give the sign md5("app1" + t
        // + "secret1"); params turns a null value into "".
        return params("appId", appId, "timestamp", timestamp, "token", token,
                "sign", Md5Utils.md5(appId + timestamp + appSecret));
    }

    /**
     * Pairs names and values in order; a null value is sent as "".
     */
    private static Map<String, String> params(String... namesAndValues) {
        // LinkedHashMap keeps the argument order, so the form reads token=…&language=…&… as given;
        // a repeated name keeps its first position but takes the later value.
        Map<String, String> params = new LinkedHashMap<>();
        // This expects an even count of strings; with an odd count, the last name's value lookup
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
        }
        return params;
    }

    private static boolean missing(String id, String name, JetsenxGenericCallback callback) {
        // Both null and "" count as missing, but a blank such as " " passes.
        if (id != null && !id.isEmpty()) return false;
        callback.onFail(CloudConfig.ERROR_PARAMS, name + " is empty");
        return true;
    }

    private static void get(String path, Map<String, String> params, JetsenxGenericCallback callback) {
        HttpClient.doHttpGet(url(path), params, headers(), answer(callback, CloudConfig.ERROR_RETURN));
    }

    private static void post(String path, Map<String, String> params, JetsenxGenericCallback callback) {
        HttpClient.doHttpPost(url(path), params, headers(), answer(callback, CloudConfig.ERROR_RETURN));
    }

    /**
     * Posts the values as one JSON object with the report fields added; a value of the same name
     * wins over a report field, and null values are left out.
     */
    private static void postJson(String path, Map<?, ?> values, JetsenxGenericCallback callback) throws JSONException {
        // The report fields go in first so that map entries of the same name overwrite them;
        // org.json's put with a null value stores nothing, so a null sessionId leaves no key.
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        json.put("deviceId", deviceId);
        json.put("appName", appName);
        json.put("appVersion", appVersion);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            // Null values are skipped, so a null event field cannot remove a report field of the
            // same name; keys pass through String.valueOf, so a null key becomes "null".
            if (entry.getValue() != null) json.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        HttpClient.doHttpPostJson(url(path), json.toString(), headers(), answer(callback, CloudConfig.ERROR_RETURN));
    }

    private static Map<String, Object> fields(JetsenxEvent event) throws IllegalAccessException {
        Map<String, Object> values = new HashMap<>();
        // getFields returns public fields including inherited ones, so a JetsenxPlayEvent gives
        // its own and JetsenxEvent's; long values are boxed and reach the JSON as numbers, such as
        // currentTime 30.
        for (Field field : event.getClass().getFields()) {
            values.put(field.getName(), field.get(event));
        }
        return values;
    }

    /**
     * Keeps the token of a successful answer's data, then answers the callback, which may be null.
     */
    private static JetsenxGenericCallback keepToken(final JetsenxGenericCallback callback) {
        return new JetsenxGenericCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The data must be a JSON object with a string token; otherwise, or when data
                    // was absent and arrived as "null", the getString or parse fails and the old
                    // token stays.
                    token = new JSONObject(result).getString("token");
                } catch (JSONException e) {
                    // This goes through this wrapper's own onFail, so the caller gets ERROR_EXP
                    // and its null check still applies.
                    onFail(CloudConfig.ERROR_EXP, e.getMessage());
                    return;
                }
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onFail(String code, String msg) {
                if (callback != null) callback.onFail(code, msg);
            }
        };
    }

    /**
     * Reads the backend's answer for a callback, which may be null; failCode is the code for an
     * answer whose code is not 0.
     */
    private static HttpClient.ResponseCallback answer(final JetsenxGenericCallback callback, final String failCode) {
        return new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // With no callback, the body is not parsed at all, which is how the
                // fire-and-forget report calls end.
                if (callback == null) return;
                JSONObject json;
                try {
                    // A body that is not JSON, such as "not json", gives ERROR_EXP with the
                    // parser's message.
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    callback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
                    return;
                }
                // A missing or non-numeric code falls back to -1 and counts as failure; for
                // example {"code":3,"msg":"no user"} gives onFail(failCode, "no user").
                if (json.optInt("code", -1) != 0) {
                    callback.onFail(failCode, json.optString("msg"));
                    return;
                }
                // An object in data arrives as compact JSON text, for example {"token":"T1"}; a
                // string in data arrives without quotes, and a missing data arrives as "null".
                callback.onSuccess(String.valueOf(json.opt("data")));
            }

            @Override
            public void onError(int code, Exception e) {
                // HttpClient's int code is not passed on, so every transport failure reports
                // ERROR_EXP, and the message may be null.
                if (callback != null) callback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            }
        };
    }
}
