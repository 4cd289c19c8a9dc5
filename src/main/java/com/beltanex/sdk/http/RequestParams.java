/*
 * Holds one HTTP request's method, URL, timeout, text parameters and file parameters. Both
 * parameter maps are TreeMaps, so iteration, toEncodedString and toString list keys in ascending
 * order. Callers fill an instance through the put methods and then read it back through the
 * getters or serialize the text parameters with toEncodedString.
 */
package com.beltanex.sdk.http;

import com.beltanex.sdk.Logger;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * http请求的参数
 *
 */
public final class RequestParams {

    /**
     * Only these two methods are modelled, and getMethod returns the value given to the
     * constructor unchanged.
     */
    public static enum Method {
        GET,
        POST
    }

    /**
     * 请求的链接
     */
    private final String url;

    /**
     * 请求的方式，如GET和POST
     */
    private final Method method;

    /**
     * 超时时间，以毫秒为单位<br>
     * 若超时时间小于等于0，则超时时间默认为10秒
     */
    private int timeout = 10000;

    /**
     * 请求参数,TreeMap里的参数按key的ascii码从小到大排列（字典序）
     */
    private TreeMap<String, String> params;

    /**
     * 上传文件
     */
    private TreeMap<String, File> files;

    /**
     * 初始化请求参数集合
     *
     * @param method 请求方法，如GET和POST
     * @param url    请求地址
     */
    public RequestParams(Method method, String url) {
        this.method = method;
        this.url = url;
        // Both maps are created here, so the putters and getters never meet a null map. Putting a
        // key that already exists replaces its earlier value.
        this.params = new TreeMap<>();
        this.files = new TreeMap<>();
    }

    /**
     * 设置短超时（1秒）
     */
    public final void setShortTimeout() {
        // Replaces the 10000 ms default. No method in this class restores it.
        this.timeout = 1000;
    }

    /**
     * 获取超时时间，以毫秒为单位
     */
    public final int getTimeout() {
        // A non-positive timeout is corrected when it is read and written back to the field, so
        // every later call also returns 10000.
        if (timeout <= 0) {
            timeout = 10000;
        }
        return timeout;
    }

    /**
     * 加入一个请求参数
     */
    public final void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * 加入一个请求参数
     */
    public final void putIntParam(String key, int value) {
        // Stored as decimal text, for example 42 becomes "42", so it is encoded like any other
        // string parameter.
        params.put(key, Integer.toString(value));
    }

    /**
     * Files live in a separate map, so toEncodedString and toString never include them. hasFiles
     * lets the sender check whether any file entries exist.
     */
    public final void putFile(String key, File value) {
        files.put(key, value);
    }

    /**
     * 获取key指定的请求参数
     */
    public final String getParam(String key) {
        return params.get(key);
    }

    public final boolean hasFiles() {
        return files.size() > 0;
    }

    /**
     * 获取请求方式，如“GET”和“POST”
     */
    public final Method getMethod() {
        return method;
    }

    /**
     * 获取请求的地址
     */
    public final String getUrl() {
        return url;
    }

    /**
     * 获取请求参数
     */
    public final Set<Map.Entry<String, String>> getParamEntries() {
        // Returns the TreeMap's entry view in ascending key order rather than a copy.
        return params.entrySet();
    }

    public final Set<String> getParamKeys() {
        return params.keySet();
    }

    public final Set<Map.Entry<String, File>> getFileEntries() {
        return files.entrySet();
    }

    /**
     * 转换成按UTF-8编码的url请求字符串，多个参数以&和=区分
     *
     * @return url请求的参数拼装字符串
     */
    public final String toEncodedString() {
        // The empty string is what comes back both when there are no params and when encoding
        // throws.
        String str = "";
        try {
            StringBuilder buffer = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes before every pair except the first, so the result has no
                // leading or trailing '&'.
                if (buffer.length() > 0) {
                    buffer.append("&");
                }
                // Example: params {b=" x", a=null} produce "a=&b=+x". Key a sorts first, the null
                // value becomes empty, and URLEncoder turns the space into '+'.
                buffer.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                buffer.append("=");
                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                buffer.append(URLEncoder.encode(value, "UTF-8"));
            }
            // str is assigned only after the whole loop, so a failure partway through still
            // returns "" and never a partly built string.
            str = buffer.toString();
        } catch (Exception e) {
            // 转换异常时，返回空字符串
            Logger.error("Request toEncodedString error", e);
        }
        return str;
    }

    /**
     * 将请求参数转换成字符串
     *
     * @return 参数列表
     */
    @Override
    public final String toString() {
        // Unlike toEncodedString, nothing is URL-encoded, null values print as "null", and every
        // pair, including the last, ends with a comma. For example, {a=1} gives "a=1,".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue()).append(",");
        }
        return sb.toString();
    }
}
