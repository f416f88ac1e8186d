/*
 * Carries an SDK error code, a message and a detail string. When no message is given, the message
 * comes from a fixed table keyed by code.
 */
package com.ixrenix.jiyansdk.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class JiYanException extends Exception {
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("10001", "网络未连接");
        MESSAGES.put("10002", "网络请求失败");
        MESSAGES.put("10003", "请关闭WiFi，使用移动数据网络");
        MESSAGES.put("10004", "未检测到SIM卡或不支持该运营商");
        MESSAGES.put("30002", "SDK内部异常");
        MESSAGES.put("90002", "当前SIM卡运营商与初始化时不一致");
        MESSAGES.put("90003", "获取应用包名失败");
        MESSAGES.put("90006", "appKey和appSecret不能同时为空");
        MESSAGES.put("90007", "appId不能为空");
        MESSAGES.put("90008", "登录次数超过限制");
        MESSAGES.put("90011", "返回数据解析失败");
        MESSAGES.put("99999", "未知错误");
    }

    private final String code;
    private final String detail;

    /**
     * Message and detail are empty, so getMessage is the table text for the code; a code outside
     * the table gives null.
     */
    public JiYanException(String code) {
        this(code, "", "");
    }

    /**
     * An empty msg takes the message for its code.
     */
    public JiYanException(String code, String msg, String detail) {
        // TextUtils.isEmpty treats null as empty too, so an HttpRequest failure without a message
        // still gets the text for 10002.
        super(TextUtils.isEmpty(msg) ? MESSAGES.get(code) : msg);
        this.code = code;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
