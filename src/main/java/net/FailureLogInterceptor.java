/*
 * Writes one multi-line error log entry whenever a request fails with an IOException, then
 * rethrows so the caller still sees the failure. intercept times the call. logFailure gathers the
 * method, URL, host, port, a freshly resolved server IPv4, the local IPv4 and the elapsed time.
 * Responses with error status codes are not exceptions, so they pass through without a log entry.
 */
package net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class FailureLogInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        // Timed from before proceed, so costMs covers DNS, connect, TLS and waiting for the
        // server.
        final long startTimeMs = System.currentTimeMillis();
        final String threadName = Thread.currentThread().getName();

        try {
            // Only IOException is caught; runtime exceptions pass through without a log entry.
            return chain.proceed(request); // 正常流程
        } catch (IOException e) {
            long costMs = System.currentTimeMillis() - startTimeMs;
            // 异常（网络/超时/拒绝连接/TLS/IO 等）
            logFailure(request, e, costMs, threadName);
            throw e; // 抛回上游处理
        }
    }

    public final void logFailure(Request request, IOException e, long costMs, String threadName) {
        HttpUrl url = request.url();
        String host = url.host();
        // A new blocking DNS lookup on the failing thread; it adds delay and may return a
        // different address from the one the connection used.
        String serverIp = resolveIpv4(host);
        String localIp = getLocalIp();

        StringBuilder sb = new StringBuilder();
        sb.append("\n=== API 请求异常 ===")
                .append("\nisDebug: false")
                .append("\n时间: ").append(new Date())
                .append("\n方法: ").append(request.method())
                .append("\nURL: ").append(url.toString())
                .append("\n域名: ").append(host)
                .append("\n端口: ").append(url.port())
                .append("\n服务器IP: ").append(serverIp != null ? serverIp : "未知")
                .append("\n本机IP: ").append(localIp)
                .append("\n耗时: ").append(costMs).append("ms");


        sb.append("\n异常类型: ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());

        sb.append("\n----------------------");
        MLog.error("API_Failure_Log", sb.toString());
    }

    public final String resolveIpv4(String host) {
        try {
            List<InetAddress> all = Dns.SYSTEM.lookup(host);
            for (InetAddress addr : all) {
                if (addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
            return all.isEmpty() ? null : all.get(0).getHostAddress();
        } catch (Exception e) {
            MLog.error("API_Failure_Log", "DNS 解析失败 for host: " + host, e);
            return null;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order; if there is
     * none, or enumeration throws, it returns the fixed fallback string.
     */
    public final String getLocalIp() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            MLog.error("API_Failure_Log", "获取本地IP地址失败", e);
        }
        return "未知";
    }


}
