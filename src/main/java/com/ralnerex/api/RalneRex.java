/*
 * Static entry point that forwards each app request to JetsenxApi and wraps it in one shared
 * pattern: return early when the result callback is null, make the JetsenxApi call inside a try
 * block, and turn any thrown exception into the callback's onFail with code 603 and the exception
 * message. init should run first, because it loads logging settings from the Context and, through
 * initReportParam, fills static session, device and app fields on JetsenxApi. The playback URL
 * methods then build an EventPayload and pass it to reportData, in a second try block whose
 * failures are only logged. The report methods return true exactly when their JetsenxApi call did
 * not throw.
 */
package com.ralnerex.api;

import event.EventPayload;

import net.CloudConfig;
import net.JetsenxApi;
import net.AppUtils;
import net.MLog;

import android.content.Context;
import android.util.Log;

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
import com.ralnerex.callback.JetsenxSpecificationsCallback;
import com.ralnerex.callback.JetsenxUrlCallback;

import java.util.HashMap;

public class RalneRex {

    /**
     * Public and non-final, so any caller can replace the tag used by every log line in this
     * class.
     */
    public static String logTag = "RalneRex";

    /**
     * 初始化
     */
    public static void init(Context context, String appId, String appSecret, String channelCode, String token, String sdkVersion,
                            String language, String extra1, String extra2, String extra3, JetsenxInitCallback jetsenxInitCallback) {
        MLog.debug(logTag, "init start!");
        MLog.initFromSettings(context);
        // Runs before the null-callback check, so the static report fields on JetsenxApi are
        // filled even when init returns early without contacting JetsenxApi.
        initReportParam(context);//调用report上报接口参数
        if (jetsenxInitCallback == null) {
            MLog.debug(logTag, "JetsenxInitCallback is null!");
            return;
        }
        try {
            // Hard-coded false, so no caller of this method can pass a different testEnv value to
            // JetsenxApi.init.
            boolean testEnv = false;
            String packageName = context.getPackageName();
            JetsenxApi.init(token, language, sdkVersion, appId, appSecret, channelCode, testEnv, packageName, extra1, extra2,
                    extra3, jetsenxInitCallback);
        } catch (Exception e) {
            // Only exceptions thrown synchronously by JetsenxApi.init reach this catch; they
            // become onFail with code 603 and are then logged.
            jetsenxInitCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "init error : " + e.toString());
        }
    }

    /**
     * 获取所有url
     */
    public static void getVideoUrls(String orderId, String orderToken, JetsenxUrlCallback jetsenxUrlCallback) {
        MLog.debug(logTag, "getVideoUrls start!");

        if (jetsenxUrlCallback == null) {
            MLog.debug(logTag, "JetsenxAuthCallback is null!");
            return;
        }
        try {
            JetsenxApi.getVideoUrls(orderId, orderToken, jetsenxUrlCallback);
        } catch (Exception e) {
            jetsenxUrlCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "getVideoUrls error : " + e.toString());
        }
        // The request and the event report sit in separate try blocks, so the event is still
        // reported after a request failure, and a report failure never reaches the callback.
        try {
            EventPayload eventPayload = new EventPayload();
            eventPayload.eventId = "getPlayUrl";
            eventPayload.eventTime = System.currentTimeMillis() + "";
            // The order id goes into the deviceId field and the order token into appId, with
            // eventType orderAuth and empty name and value.
            eventPayload.deviceId = orderId;
            eventPayload.eventType = "orderAuth";
            eventPayload.appId = orderToken;
            eventPayload.eventName = "";
            eventPayload.eventValue = "";
            // EventPayload is passed where reportData expects a JetsenxEvent, so it is a
            // JetsenxEvent subtype; reportData catches its own exceptions, leaving this catch for
            // failures while the payload is being filled.
            reportData(eventPayload);
        } catch (Exception e) {
            MLog.debug(logTag, "getVideoUrls reportData error: " + e.toString());
        }
    }

    /**
     * Same flow as getVideoUrls but keyed by an external id, and a missing callback is logged at
     * warn level; the report uses eventType orderAuthByExternalId with the external id in
     * deviceId.
     */
    public static void getVideoUrlsByExternalId(String externalId, String orderToken, JetsenxUrlCallback jetsenxUrlCallback) {
        MLog.debug(logTag, "getVideoUrlsByExternalId start!");
        if (jetsenxUrlCallback == null) {
            MLog.warn(logTag, "JetsenxAuthCallback is null!");
            return;
        }
        try {
            JetsenxApi.getVideoUrlsByExternalId(externalId, orderToken, jetsenxUrlCallback);
        } catch (Exception e) {
            jetsenxUrlCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "getVideoUrlsByExternalId error : " + e.toString());
        }

        try {
            EventPayload eventPayload = new EventPayload();
            eventPayload.eventId = "getPlayUrl";
            eventPayload.eventTime = System.currentTimeMillis() + "";
            eventPayload.deviceId = externalId;
            eventPayload.appId = orderToken;
            eventPayload.eventType = "orderAuthByExternalId";
            eventPayload.eventName = "";
            eventPayload.eventValue = "";
            reportData(eventPayload);
        } catch (Exception e) {
            MLog.warn(logTag, "getVideoUrlsByExternalId reportData error : " + e.toString());
        }
    }

    /**
     * 获取免费视频列表
     */
    public static void getFreeVideoUrls(String channel_app_id, JetsenxUrlCallback jetsenxFreeVideoUrlCallback) {
        MLog.debug(logTag, "getFreeVideoUrls start!");
        if (jetsenxFreeVideoUrlCallback == null) {
            MLog.warn(logTag, "JetsenxFreeVideoUrlCallback is null!");
            return;
        }
        try {
            JetsenxApi.getFreeVideoUrls(channel_app_id, jetsenxFreeVideoUrlCallback);
        } catch (Exception e) {
            jetsenxFreeVideoUrlCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "getFreeVideoUrls error : " + e.toString());
        }
        try {
            EventPayload eventPayload = new EventPayload();
            eventPayload.eventId = "getPlayUrl";
            eventPayload.eventTime = System.currentTimeMillis() + "";
            // No device or order is involved here, so deviceId is left empty and the channel app
            // id goes into appId.
            eventPayload.deviceId = "";
            eventPayload.appId = channel_app_id;
            eventPayload.eventType = "getFreeVideoUrls";
            eventPayload.eventName = "";
            eventPayload.eventValue = "";
            reportData(eventPayload);
        } catch (Exception e) {
            MLog.warn(logTag, "getFreeVideoUrls reportData error : " + e.toString());
        }
    }

    /**
     * 单个电影播放
     */
    public static void getMovieUrl(String channelAppId, String movieCode, JetsenxUrlCallback jetsenxUrlCallback) {
        // There is no start log in this method; the null check still comes first, so the onFail
        // call in the catch always has a target.
        if (jetsenxUrlCallback == null) {
            MLog.warn(logTag, "JetsenxUrlCallback is null!");
            return;
        }
        try {
            // result unused; a null id fails here and is reported through onFail
            channelAppId.contains(",");
            JetsenxApi.getMovieUrl(channelAppId, movieCode, jetsenxUrlCallback);
        } catch (Exception e) {
            jetsenxUrlCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
        }

        try {
            EventPayload eventPayload = new EventPayload();
            eventPayload.eventId = "getPlayUrl";
            eventPayload.eventTime = System.currentTimeMillis() + "";
            eventPayload.deviceId = "";
            eventPayload.appId = channelAppId;
            // Reported with eventId getPlayUrl like the other URL methods, under eventType
            // getVideoUrls.
            eventPayload.eventType = "getVideoUrls";
            eventPayload.eventName = "";
            eventPayload.eventValue = "";
            reportData(eventPayload);
        } catch (Exception e) {
            MLog.warn(logTag, "reportData getMovieUrl : " + e.getMessage());
        }
    }

    /**
     * 获取免费短剧列表
     */
    public static void getFreeSeries(JetsenxFreeSeriesCallback jetsenxFreeSeriesCallback) {
        // There is no null check up front: a null callback still sends the request, and the catch
        // then only skips onFail.
        try {
            JetsenxApi.getFreeSeries(jetsenxFreeSeriesCallback);
        } catch (Exception e) {
            if (jetsenxFreeSeriesCallback != null) jetsenxFreeSeriesCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
        }
    }

    public static void refreshToken() {
        try {
            // A null callback is passed, so the refresh result reaches no caller, and any
            // exception is dropped without logging.
            JetsenxApi.refreshToken(null);
        } catch (Exception e) {
        }
    }

    /**
     * 获取 appid 下专辑的所有价格
     */
    public static void getAllAssetPrices(String channelAppId, String channelCode, JetsenxPricesCallback jetsenxPriceCallback) {
        MLog.debug(logTag, "getAllAssetPrices start!");
        if (jetsenxPriceCallback == null) {
            // From here on, a missing callback is logged with android.util.Log.e directly instead
            // of through MLog.
            Log.e(logTag, "JetsenxPricesCallback is null!");
            return;
        }
        try {
            JetsenxApi.getAllAssetPrices(channelAppId, channelCode, jetsenxPriceCallback);
        } catch (Exception e) {
            jetsenxPriceCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "getAllAssetPrices error : " + e.toString());
        }
    }


    /**
     * 预支付
     */
    public static void createPreOrder(String openId, String channelCode, String curType, String oaId, String payType, String channelAppId,
                                      JetsenxPreOrderCallback jetsenxPreOrderCallback) {
        MLog.debug(logTag, "createPreOrder start!");
        if (jetsenxPreOrderCallback == null) {
            Log.e(logTag, "JetsenxPreOrderCallback is null!");
            return;
        }
        try {
            JetsenxApi.createPreOrder(openId, channelCode, curType, oaId, payType, channelAppId, jetsenxPreOrderCallback);
        } catch (Exception e) {
            jetsenxPreOrderCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "createPreOrder error : " + e.toString());
        }
    }

    /**
     * 获取支付二维码地址
     */
    public static void getPayQrcodeUrl(String openId, String channelCode, String pmtCode, String curType, int isAuto, String channelAppId,
                                       JetsenxPayQrcodeCallback jetsenxPayQrcodeCallback) {
        MLog.debug(logTag, "getPayQrcodeUrl start!");

        if (jetsenxPayQrcodeCallback == null) {
            Log.e(logTag, "JetsenxPayQrcodeCallback is null!");
            return;
        }
        try {
            // isAuto and the string arguments are passed through unchanged; this wrapper checks no
            // ranges or formats.
            JetsenxApi.getPayQrcodeUrl(openId, channelCode, pmtCode, curType, isAuto, channelAppId, jetsenxPayQrcodeCallback);
        } catch (Exception e) {
            jetsenxPayQrcodeCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "getPayQrcodeUrl error : " + e.toString());
        }
    }

    /**
     * 修改或查询用户所有订单详情
     */
    public static void changeOrderDetail(String serviceCode, String status, String orderID, int flashDays, String pmtType, String
            channelAppId, JetsenxChangeOrderCallback jetsenxChangeOrderCallback) {
        MLog.debug(logTag, "changeOrderDetail start!");
        if (jetsenxChangeOrderCallback == null) {
            Log.e(logTag, "JetsenxChangeOrderCallback is null!");
            return;
        }
        try {
            // All arguments, including status and flashDays, go to JetsenxApi exactly as given,
            // with no validation in this class.
            JetsenxApi.changeOrderDetail(serviceCode, status, orderID, flashDays, pmtType, channelAppId, jetsenxChangeOrderCallback);
        } catch (Exception e) {
            jetsenxChangeOrderCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "changeOrderDetail error : " + e.toString());
        }
    }

    /**
     * 获取电影接口规范
     */
    public static void getMovieSpecifications(JetsenxSpecificationsCallback jetsenxSpecificationsCallback) {
        MLog.debug(logTag, "getMovieSpecifications start!");
        try {
            // The null check sits inside the try, but the return leaves before any call is made,
            // so the catch only ever runs with a non-null callback.
            if (jetsenxSpecificationsCallback == null) {
                Log.e(logTag, "JetsenxSpecificationsCallback is null!");
                return;
            }
            JetsenxApi.getMovieSpecifications(jetsenxSpecificationsCallback);

        } catch (Exception e) {
            jetsenxSpecificationsCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
            MLog.debug(logTag, "getMovieSpecifications error : " + e.toString());
        }
    }

    /**
     * 用户鉴权/查询订单信息
     */
    public static void iaaAuth(String openId, String appid, String accessToken, String userCode, JetsenxIaaCallback jetsenxIaaAuthCallback) {
        MLog.debug(logTag, "iaaAuth start!");
        if (jetsenxIaaAuthCallback == null) {
            Log.e(logTag, "JetsenxIaaAuthCallback is null!");
            return;
        }
        try {
            JetsenxApi.iaaAuth(openId, appid, accessToken, userCode, jetsenxIaaAuthCallback);
        } catch (Exception e) {
            // Failures here go to onFail without the debug log that most other methods write.
            jetsenxIaaAuthCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
        }
    }


    /**
     * 更新订单，异步回调
     */
    public static void iaaUpdate(String orderId, String appKey, JetsenxIaaCallback jetsenxIaaUpdateCallback) {
        MLog.debug(logTag, "iaaUpdate start!");
        if (jetsenxIaaUpdateCallback == null) {
            Log.e(logTag, "JetsenxIaaUpdateCallback is null!");
            return;
        }
        try {
            JetsenxApi.iaaUpdate(orderId, appKey, jetsenxIaaUpdateCallback);
        } catch (Exception e) {
            // Same handling as iaaAuth: code 603 plus the exception message, and nothing is
            // logged.
            jetsenxIaaUpdateCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
        }
    }


    /**
     * 埋点上报接口
     */
    @Deprecated
    public static boolean report(HashMap reportParamsMap) {
        try {
            // The raw HashMap is forwarded unchanged; true means only that this call returned
            // without throwing, and a failure is logged at error level with its stack trace.
            JetsenxApi.report(reportParamsMap);
            return true;
        } catch (Exception e) {
            MLog.error(logTag, "report --   message : " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * 事件上报
     */
    private static boolean reportData(JetsenxEvent eventPayload) {
        try {
            // Shared by the playback URL methods; false means the reportEvent call threw, and the
            // exception is logged at debug level only.
            JetsenxApi.reportEvent(eventPayload);
            return true;
        } catch (Exception e) {
            MLog.debug(logTag, "report error : " + e.toString());
        }
        return false;
    }

    /**
     * sdk 初始化埋点
     */
    public static void reportInit() {
        try {
            // getEvent fills only eventId and eventTime; this catch covers building the event,
            // because extReport catches its own failures.
            JetsenxEvent jetsenxEvent = getEvent("appInit");
            extReport(jetsenxEvent);
        } catch (Exception e) {
            MLog.debug(logTag, "reportInit reportData error: " + e.toString());
        }
    }

    /**
     * 播放记录上报
     */
    @Deprecated
    public static void playRecord(String seriesCode, String movieCode, String type, long currentTime, long duration,
                                  String errormsg, JetsenxGenericCallback jetsenxGenericCallback) {
        // A null callback is only logged here, and execution continues, so the event is still
        // built and sent.
        if (jetsenxGenericCallback == null) {
            Log.e(logTag, "JetsenxGenericCallback is null!");
        }
        try {
            JetsenxPlayEvent jetsenxPlayEvent = new JetsenxPlayEvent();
            jetsenxPlayEvent.eventId = "playRecord";
            jetsenxPlayEvent.eventTime = System.currentTimeMillis() + "";
            jetsenxPlayEvent.seriesCode = seriesCode;
            jetsenxPlayEvent.movieCode = movieCode;
            jetsenxPlayEvent.type = type;
            // currentTime and duration are longs copied as given, with no unit conversion or range
            // check in this method.
            jetsenxPlayEvent.currentTime = currentTime;
            jetsenxPlayEvent.duration = duration;
            jetsenxPlayEvent.errormsg = errormsg;
            JetsenxApi.playRecord(jetsenxPlayEvent, jetsenxGenericCallback);

        } catch (Exception e) {
            if (jetsenxGenericCallback != null) jetsenxGenericCallback.onFail(CloudConfig.ERROR_EXP, e.getMessage());
        }
    }

    /**
     * 扩展埋点上报
     */
    public static boolean extReport(JetsenxEvent jetsenxEvent) {
        // Public so callers can send their own JetsenxEvent; it returns false, logging only the
        // exception message, when JetsenxApi.extReport throws.
        MLog.debug(logTag, "extReport start!");
        try {
            JetsenxApi.extReport(jetsenxEvent);
            return true;
        } catch (Exception e) {
            MLog.debug(logTag, "extReport error: " + e.getMessage());
        }
        return false;
    }

    private static void initReportParam(Context context) {
        // These are static fields on JetsenxApi, overwritten on every init call; a second init
        // replaces the session id with a new random string.
        JetsenxApi.sessionId = AppUtils.randomString();
        JetsenxApi.deviceId = AppUtils.getAndroidId(context);
        // The package name serves as appName, the same value init passes to JetsenxApi.init as
        // packageName.
        JetsenxApi.appName = context.getPackageName();
        JetsenxApi.appVersion = AppUtils.getVersionName(context);
    }

    /**
     * Builds a bare event with only eventId and eventTime set; the caller fills in anything else
     * before sending it.
     */
    private static JetsenxEvent getEvent(String eventId) {
        JetsenxEvent jetsenxEvent = new JetsenxEvent();
        jetsenxEvent.eventId = eventId;
        // Epoch milliseconds turned into a decimal string, so a clock value of 1700000000000
        // becomes "1700000000000".
        jetsenxEvent.eventTime = System.currentTimeMillis() + "";
        return jetsenxEvent;
    }
}
