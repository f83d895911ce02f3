// Stand-in for the host platform: HttpUtils, written from its callers.
package kd.bos.util;

import java.util.Map;

import kd.bos.standin.CallLog;

/** Outgoing HTTP: not rebuilt; the call is recorded and answers an empty body. */
public class HttpUtils {
    public static String post(String url, Map<String, String> headers, String body, boolean flag) {
        CallLog.record("HttpUtils.post", url, headers, body, flag);
        return "";
    }
}
