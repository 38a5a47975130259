/*
 * Holds string error codes and public, non-final static settings for a log service: endpoint,
 * region, credentials, token and topic id, which any code can overwrite at runtime.
 */
package net;

public abstract class CloudConfig {

    /**
     * These codes are strings, unlike the int code that HttpClient.ResponseCallback.onError
     * receives.
     */
    public static final String ERROR_PARAMS = "600";//入参错误
    public static final String ERROR_EXP = "603";// 上报异常
    public static final String ERROR_RETURN = "604";// 服务端逻辑错误
    public static final String ERROR_INIT = "605";

    //火山引擎 服务节点
    public static String endPoint = "https://tls-cn-beijing.volces.com";
    //火山引擎 区域
    public static String region   = "cn-beijing";
    //账户ID
    public static String accessKey = "YOUR_ACCESS_KEY";
    public static String secretKey = "YOUR_SECRET_KEY";
    //token
    public static String token = "";
    //JetsenX Log TopicID
    public static String topicId = "YOUR_TOPIC_ID";

}
