/*
 * Robolectric tests run RalneRex against a MockWebServer whose dispatcher answers by path, with a
 * success carrying token T1 by default. Each setUp points baseUrl at the server and awaits init,
 * so later requests must carry header token T1. Calls can also fire report posts in any order, so
 * request() sorts the recorded requests by path. The helpers then check method, query or body,
 * headers, and the callback's answer.
 */
package com.ralnerex.api;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.ralnerex.bean.JetsenxEvent;

import net.HttpClient;
import net.JetsenxApi;
import net.MLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class RalneRexTest {
    /**
     * The data of the default answer: after init, keepToken stores T1 from it, so init itself
     * sends T0 and every later request sends T1.
     */
    private static final String DATA = "{\"token\":\"T1\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * This is a concurrent map because the dispatcher reads it on the server's threads while tests
     * write it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Requests taken from the server but not yet asked for, keyed by path; a second request to the
     * same path replaces an unclaimed first.
     */
    private final Map<String, RecordedRequest> taken = new HashMap<>();
    private final Answer answer = new Answer();
    /**
     * Init gets its own Answer because each Answer latches only once.
     */
    private final Answer initAnswer = new Answer();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The encoded path has no query, so /video/urls with any query string gets the
                // same answer.
                MockResponse response = answers.get(request.getRequestUrl().encodedPath());
                return response != null ? response : ok(DATA);
            }
        });
        server.start();
        // url() reads baseUrl on each request, so it must point at the server before init sends
        // /sdk/init.
        JetsenxApi.baseUrl = "http://127.0.0.1:" + server.getPort();
        RalneRex.init(context, "app1", "secret1", "ch1", "T0", "1.0", "zh", "e1", "e2", "e3", initAnswer);
        // keepToken stores T1 before it answers, so once this returns, tests start with token T1.
        initAnswer.await();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void initSendsItsArgumentsAndKeepsTheToken() throws Exception {
        RecordedRequest request = request("/sdk/init");
        // The body keeps the argument order from params, and packageName comes from Robolectric's
        // default application.
        assertEquals("token=T0&language=zh&sdkVersion=1.0&appId=app1&channelCode=ch1&packageName=org.robolectric.default"
                + "&extra1=e1&extra2=e2&extra3=e3", request.getBody().readUtf8());
        assertEquals("T0", request.getHeader("token"));
        assertEquals(DATA, initAnswer.result);
        assertEquals(6, JetsenxApi.sessionId.length());
        assertEquals("org.robolectric.default", JetsenxApi.appName);
    }

    @Test
    public void getVideoUrls() throws Exception {
        RalneRex.getVideoUrls("o1", "ot1", answer);
        assertGot("/video/urls", "orderId=o1&orderToken=ot1");
        // The test expects the event's own deviceId and appId to carry o1 and ot1, since a
        // same-named event field overrides the report field in postJson.
        assertEvent("orderAuth", "o1", "ot1");
    }

    @Test
    public void getVideoUrlsByExternalId() throws Exception {
        RalneRex.getVideoUrlsByExternalId("x1", "ot1", answer);
        assertGot("/video/urls", "externalId=x1&orderToken=ot1");
        assertEvent("orderAuthByExternalId", "x1", "ot1");
    }

    @Test
    public void getFreeVideoUrls() throws Exception {
        RalneRex.getFreeVideoUrls("ca1", answer);
        assertGot("/video/free", "channel_app_id=ca1");
        assertEvent("getFreeVideoUrls", "", "ca1");
    }

    @Test
    public void getMovieUrl() throws Exception {
        RalneRex.getMovieUrl("ca1", "m1", answer);
        assertGot("/movie/url", "channelAppId=ca1&movieCode=m1");
        assertEvent("getVideoUrls", "", "ca1");
    }

    @Test
    public void getFreeSeries() throws Exception {
        RalneRex.getFreeSeries(answer);
        // With no params, the test expects no query string at all, so null rather than "".
        assertGot("/series/free", null);
    }

    @Test
    public void getMovieSpecifications() throws Exception {
        RalneRex.getMovieSpecifications(answer);
        assertGot("/movie/specifications", null);
    }

    @Test
    public void getAllAssetPrices() throws Exception {
        RalneRex.getAllAssetPrices("ca1", "ch1", answer);
        assertGot("/asset/prices", "channelAppId=ca1&channelCode=ch1");
    }

    @Test
    public void createPreOrder() throws Exception {
        RalneRex.createPreOrder("op1", "ch1", "CNY", "oa1", "wx", "ca1", answer);
        assertPosted("/order/pre", "openId=op1&channelCode=ch1&curType=CNY&oaId=oa1&payType=wx&channelAppId=ca1");
    }

    @Test
    public void getPayQrcodeUrl() throws Exception {
        RalneRex.getPayQrcodeUrl("op1", "ch1", "p1", "CNY", 1, "ca1", answer);
        assertPosted("/order/qrcode", "openId=op1&channelCode=ch1&pmtCode=p1&curType=CNY&isAuto=1&channelAppId=ca1");
    }

    @Test
    public void changeOrderDetail() throws Exception {
        RalneRex.changeOrderDetail("s1", "paid", "o1", 7, "wx", "ca1", answer);
        assertPosted("/order/change", "serviceCode=s1&status=paid&orderID=o1&flashDays=7&pmtType=wx&channelAppId=ca1");
    }

    @Test
    public void iaaAuth() throws Exception {
        RalneRex.iaaAuth("op1", "a1", "at1", "u1", answer);
        assertPosted("/iaa/auth", "openId=op1&appid=a1&accessToken=at1&userCode=u1");
    }

    @Test
    public void iaaUpdate() throws Exception {
        RalneRex.iaaUpdate("o1", "k1", answer);
        assertPosted("/iaa/update", "orderId=o1&appKey=k1");
    }

    @Test
    public void refreshTokenReplacesTheToken() throws Exception {
        answers.put("/sdk/refreshToken", ok("{\"token\":\"T2\"}"));
        CountDownLatch idle = new CountDownLatch(1);
        // refreshToken takes no callback, so the dispatcher going idle, with the call and its
        // keepToken finished, is the signal that the new token is stored.
        HttpClient.client.dispatcher().setIdleCallback(idle::countDown);
        RalneRex.refreshToken();
        assertTrue(idle.await(10, SECONDS));
        // The client is static and shared across tests, so the idle hook is removed.
        HttpClient.client.dispatcher().setIdleCallback(null);
        // The refresh itself still carries the old T1; only the next call, getFreeSeries, carries
        // T2.
        assertEquals("T1", request("/sdk/refreshToken").getHeader("token"));
        RalneRex.getFreeSeries(answer);
        assertEquals("T2", request("/series/free").getHeader("token"));
    }

    @Test
    public void reportPostsTheMapWithTheReportFields() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", "v");
        map.put("appName", "mine");
        assertTrue(RalneRex.report(map));
        JSONObject body = json("/report");
        assertEquals("v", body.getString("k"));
        // The map's appName wins over the report field set from JetsenxApi.appName.
        assertEquals("mine", body.getString("appName"));
        assertEquals(JetsenxApi.sessionId, body.getString("sessionId"));
    }

    @Test
    public void reportInit() throws Exception {
        RalneRex.reportInit();
        JSONObject body = json("/report/ext");
        assertEquals("appInit", body.getString("eventId"));
        assertEquals(JetsenxApi.sessionId, body.getString("sessionId"));
    }

    @Test
    public void extReport() throws Exception {
        JetsenxEvent event = new JetsenxEvent();
        event.eventId = "custom";
        event.eventType = "click";
        assertTrue(RalneRex.extReport(event));
        JSONObject body = json("/report/ext");
        assertEquals("custom", body.getString("eventId"));
        assertEquals("click", body.getString("eventType"));
    }

    @Test
    public void playRecord() throws Exception {
        // The null errormsg is left out of the body, and the callback is awaited because
        // playRecord, unlike the other reports, answers one.
        RalneRex.playRecord("s1", "m1", "pause", 30L, 90L, null, answer);
        JSONObject body = json("/report/play");
        assertEquals("playRecord", body.getString("eventId"));
        assertEquals("m1", body.getString("movieCode"));
        assertEquals(30L, body.getLong("currentTime"));
        assertEquals(90L, body.getLong("duration"));
        assertEquals(DATA, answer.await().result);
    }

    @Test
    public void eachFailureGivesItsCode() throws Exception {
        RalneRex.iaaUpdate("", "k1", answer);
        // "600" comes from the missing-orderId guard; a request count of 1, setUp's /sdk/init,
        // shows nothing was sent.
        assertEquals("600", answer.await().code);
        assertEquals(1, server.getRequestCount());

        answers.put("/iaa/auth", new MockResponse().setBody("{\"code\":3,\"msg\":\"no user\"}"));
        // A backend code of 3 maps to "604" and keeps the backend's msg.
        assertFail(answerOf(a -> RalneRex.iaaAuth("op1", "a1", "at1", "u1", a)), "604", "no user");

        answers.put("/series/free", new MockResponse().setResponseCode(500).setBody("error"));
        assertEquals("603", answerOf(RalneRex::getFreeSeries).code);
        // After the 500, the pool should hold no connection in use, showing the failed response
        // was released.
        assertEquals(HttpClient.client.connectionPool().idleConnectionCount(), HttpClient.client.connectionPool().connectionCount());
        answers.put("/series/free", ok(DATA).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // A connection cut during the body also ends in "603", through the failure path.
        assertEquals("603", answerOf(RalneRex::getFreeSeries).code);
        answers.put("/series/free", new MockResponse().setBody("not json"));
        // A body that is not JSON ends in "603", through answer's parse failure.
        assertEquals("603", answerOf(RalneRex::getFreeSeries).code);

        answers.put("/sdk/init", new MockResponse().setBody("{\"code\":1,\"msg\":\"bad sign\"}"));
        // A refused init reports its own code, "605", rather than "604".
        assertFail(answerOf(a -> RalneRex.init(context, "app1", "wrong", "ch1", "", "1.0", "zh", "", "", "", a)),
                "605", "bad sign");
    }

    @Test
    public void signIsMd5OfAppIdTimestampAndSecret() throws Exception {
        RecordedRequest request = request("/sdk/init");
        String signed = "app1" + request.getHeader("timestamp") + "secret1";
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
        // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits, so a
        // digest that starts with a zero byte still matches.
        assertEquals(String.format("%032x", new BigInteger(1, digest)), request.getHeader("sign"));
        assertEquals("app1", request.getHeader("appId"));
    }

    @Test
    public void failedRequestIsLoggedAndReachesTheCallback() throws Exception {
        // With the server down, the connection is refused and the call takes the failure path;
        // clearing the log drops setUp's entries.
        server.shutdown();
        ShadowLog.clear();
        Answer failed = answerOf(RalneRex::getFreeSeries);
        assertEquals("603", failed.code);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLog")) {
            // Using |= keeps the result true once any log item matches.
            logged |= item.type == Log.ERROR && item.msg.startsWith("[API_Failure_Log]") && item.msg.contains("/series/free");
        }
        assertTrue(logged);
    }

    @Test
    public void mlogFiltersByLevelUnlessTheSettingIsOn() {
        // At WARN, debug lines are dropped; the settings flag mlog_print=1 then enables debug, and
        // initFromSettings logs the two MLog lines, where 5 is Log.WARN.
        MLog.logLevel = Log.WARN;
        try {
            ShadowLog.clear();
            MLog.debug("t", "dropped");
            MLog.warn("t", "kept");
            Settings.System.putInt(context.getContentResolver(), "mlog_print", 1);
            MLog.initFromSettings(context);
            MLog.debug("t", "shown");
            List<String> messages = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLog")) messages.add(item.msg);
            assertEquals(List.of("[t]: kept", "[MLog]: MLog.isLoggable: true", "[MLog]: MLog.logLevel: 5", "[t]: shown"),
                    messages);
        } finally {
            // MLog's fields are static, so they are restored for the other tests whether the test
            // passes or not.
            MLog.logLevel = Log.DEBUG;
            MLog.debugEnabled = false;
        }
    }

    private static MockResponse ok(String data) {
        // This wraps the given data in a code-0 envelope, the shape answer() reads as success.
        return new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}");
    }

    private static Answer answerOf(Consumer<Answer> call) throws InterruptedException {
        // A fresh Answer is made for each call, because an Answer latches only once.
        Answer answer = new Answer();
        call.accept(answer);
        return answer.await();
    }

    private static void assertFail(Answer answer, String code, String msg) {
        assertEquals(code, answer.code);
        assertEquals(msg, answer.msg);
    }

    private RecordedRequest request(String path) throws InterruptedException {
        // Requests to other paths are stored for later asks; each take waits up to 10 seconds, and
        // a timeout fails on assertNotNull.
        while (!taken.containsKey(path)) {
            RecordedRequest request = server.takeRequest(10, SECONDS);
            assertNotNull("no request to " + path, request);
            taken.put(request.getRequestUrl().encodedPath(), request);
        }
        // Removing the entry lets a later request to the same path be awaited again.
        return taken.remove(path);
    }

    private JSONObject json(String path) throws Exception {
        RecordedRequest request = request(path);
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        // Report posts must carry T1, proving they use the token that init stored.
        assertEquals("T1", request.getHeader("token"));
        return new JSONObject(request.getBody().readUtf8());
    }

    private void assertGot(String path, String query) throws Exception {
        RecordedRequest request = request(path);
        assertEquals("GET", request.getMethod());
        assertEquals(query, request.getRequestUrl().encodedQuery());
        assertEquals("T1", request.getHeader("token"));
        // The answer is awaited only after the request has been checked, and the test expects the
        // data text, DATA.
        assertEquals(DATA, answer.await().result);
    }

    private void assertPosted(String path, String form) throws Exception {
        RecordedRequest request = request(path);
        assertEquals(form, request.getBody().readUtf8());
        assertEquals("T1", request.getHeader("token"));
        assertEquals(DATA, answer.await().result);
    }

    private void assertEvent(String eventType, String deviceId, String appId) throws Exception {
        JSONObject event = json("/report/event");
        assertEquals("getPlayUrl", event.getString("eventId"));
        assertEquals(eventType, event.getString("eventType"));
        assertEquals(deviceId, event.getString("deviceId"));
        assertEquals(appId, event.getString("appId"));
        assertEquals(JetsenxApi.sessionId, event.getString("sessionId"));
    }
}
