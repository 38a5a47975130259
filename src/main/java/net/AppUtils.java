/*
 * Static helpers that turn a JSONArray of objects into a list of maps, make a short random token,
 * and read the Android ID, the local IPv4 address and the app version name. The device lookups
 * catch their own exceptions and return a fallback instead of throwing, while jsonArrayToList lets
 * JSON errors propagate.
 */
package net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppUtils {

    public static String TAG = "Utils";

    /**
     * 将JSONArray转为List<Map>
     */
    public static List<Map<String, Object>> jsonArrayToList(JSONArray jsonArray) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Throws JSONException if an element is not an object, which aborts the whole
            // conversion.
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their org.json types: nested objects and arrays stay JSONObject and
                // JSONArray, and JSON null stays JSONObject.NULL.
                Object value = jsonObject.get(key);
                map.put(key, value);
            }
            list.add(map);
        }
        return list;
    }

    public static String randomString() {
        SecureRandom random = new SecureRandom();

        byte[] bytes = new byte[5]; // 5字节 = 40位熵
        random.nextBytes(bytes);

        // Five bytes encode to seven Base64 characters without padding, and substring keeps six of
        // them, i.e. 36 random bits. These may include '+' or '/' because the default alphabet is
        // used.
        String base64 = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);

        return base64.substring(0, 6);
    }


    /**
     * 获取 Android ID
     * @param context 上下文
     * @return Android ID
     */
    public static String getAndroidId(Context context) {
        // Stays empty only if the lookup throws; getString itself may return null.
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            MLog.debug(TAG, "getAndroidId Exception : " + e.getMessage());
        }
        return androidId;
    }

    /**
     * 获取本机局域网 IP 地址
     */
    public static String getLocalIp() {
        // Unlike FailureLogInterceptor.getLocalIp, returns null instead of a fallback string when
        // no address is found or enumeration fails.
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress(); // 例如 192.168.x.x
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取应用版本名
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null; "Unknown" is returned only when the package lookup fails.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Unknown";
    }



}
