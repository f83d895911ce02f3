/*
 * Chooses a test or production base address from a config row, posts a JSON body to a user-key
 * endpoint on that base, and builds a page address on the same base. getUserKey returns the key on
 * success. Otherwise it returns a string: the raw response plus "::conn::error" when errcode is
 * not 0000, or the exception message plus "::error" when any step throws. getViewUrl ends in
 * "userKey=" with no value.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 票账通  Impl
 */
public class PiaoZoneImpl {

    private static final Log log = LogFactory.getLog(PiaoZoneImpl.class);
    private static final String PREURL_TEST = "https://www.piaozone.com/test";
    private static final String PREURL = "https://www.piaozone.com";
    private static final String USERKEY_URL = "/m4/fpzs/getUserKey";
    private static final String VIEW_URL = "/m4-web/fpzs/expense/invoice/list?userKey=";

    /**
     * 校验 是否测试环境
     *
     * @return 是-true；否-false
     */
    private static boolean checkTest() {
        // Test mode holds only when an er_stdconfig row with key invoicecloud.not_prod exists and
        // its value is the string "true"; a missing row or any other value means production.
        final DynamicObject test = QueryServiceHelper.queryOne("er_stdconfig", "value",
                new QFilter("key", "=", "invoicecloud.not_prod").toArray());
        if (test != null && "true".equals(test.get("value"))) {
            return true;
        }
        return false;
    }

    /**
     * 请求地址
     * 1、生产环境：https：//www.piaozone.com
     * 2、测试环境：https://www.piaozone.com/test
     *
     * @param param 报文
     * @return 成功时返回userKey，失败时返回错误信息
     */
    public static String getUserKey(final Map<String, Object> param) {
        // userKey is assigned only on the success path.
        String userKey = null;
        HttpsURLConnection conn = null;

        try {
            //判断是否为测试环境
            final URL url;

            if (checkTest()) {
                url = new URL(PREURL_TEST + USERKEY_URL);
            } else {
                url = new URL(PREURL + USERKEY_URL);
            }
            // The cast to HttpsURLConnection holds because both base addresses use https.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // 设置该HttpURLConnection实例是否自动执行重定向
            conn.setInstanceFollowRedirects(false);
            // 设置消息头的Charset参数
            conn.setRequestProperty("Charset", "UTF-8");
            // 设置消息头的请求内容类型
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // 保持长连接
            conn.setRequestProperty("Connection", "Keep-Alive");
            // 体参数的json串
            final JSONObject object = new JSONObject();
            // Each param entry becomes a top-level field of the JSON body.
            object.putAll(param);
            log.info(object.toString() + "---参数对象");
            DataOutputStream out = null;
            try {
                // 连接
                conn.connect();
                //设置输出流
                out = new DataOutputStream(conn.getOutputStream());
                //写入参数
                final byte[] data = object.toString().getBytes("UTF-8");
                // The body is sent as UTF-8 bytes, and the finally block closes the stream even if
                // the write throws.
                out.write(data);
                //输出流刷新
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            BufferedReader in = null;
            String result = "";
            try {
                // 设置输入流
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                final StringBuilder resultSb = new StringBuilder();
                String line;
                // 循环从流中读取
                while ((line = in.readLine()) != null) {
                    // readLine strips line breaks, so a multi-line reply is joined with no
                    // separator.
                    resultSb.append(line);
                }
                // 最终读取到的结果
                result = resultSb.toString();
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            // 获取到字符串返回结果
            // 解析
            final JSONObject obj = (JSONObject) JSONObject.parse(result);
            // A reply that is not a JSON object throws here or just below. A missing data object
            // throws at data.keySet even when errcode reports an error. A missing errcode throws
            // at errcode.equals.
            log.info("result转化json--errcode:" + obj.getString("errcode"));

            final String errcode = obj.getString("errcode");
            final JSONObject data = obj.getJSONObject("data");
            log.info("data转化json--" + data.keySet());

            // Only "0000" counts as success; if data has no userKey, null is returned.
            if (errcode.equals("0000")) {
                userKey = data.getString("userKey");
                log.info("/1/" + errcode);
                return userKey;
            } else {
                log.info("/2/" + result + "//" + userKey);
                return result + "::conn::error";
            }
        } catch (final Exception e) {
            // Every failure on the way, including HTTP errors and parse errors, is logged and
            // turned into the message plus "::error" rather than thrown.
            log.error(GLUtil.printError(e));
            return e.getMessage() + "::error";
        }
    }

    /**
     * 访问票账通 小票页面
     *
     * @return 访问链接
     */
    public static String getViewUrl() {
        // Each call runs the config query again, so the base address follows the current config
        // row.
        if (checkTest()) {
            return PREURL_TEST + VIEW_URL;
        } else {
            return PREURL + VIEW_URL;
        }
    }
}
