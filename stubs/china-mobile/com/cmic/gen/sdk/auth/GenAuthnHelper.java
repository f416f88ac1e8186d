/*
 * Stand-in for China Mobile's quick-login SDK (quick_login_android_5.9.6), which no registry serves.
 * It plays the operator's side for the phone that it runs on: the number is the phone's line number
 * (TelephonyManager), tokens are new on every call, and each loginAuth allows one oneClickLogin.
 * resultCode 103000 is success; the other codes are this stand-in's own. See the README.
 */
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class GenAuthnHelper {
    private static final String TAG = "GenAuthnHelper";
    private static GenAuthnHelper instance;
    private static boolean debugMode;

    private final Context context;
    /**
     * overTime is only logged in this stub, and no call here ever times out, unlike the SDK, which
     * ends an authentication that runs past it.
     */
    private long overTime;
    private int pendingLogins;

    private GenAuthnHelper(Context context) {
        this.context = context;
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static void setDebugMode(boolean debugMode) {
        GenAuthnHelper.debugMode = debugMode;
    }

    public void setOverTime(long overTime) {
        this.overTime = overTime;
    }

    /**
     * Checks that the credentials are given and that the phone's number can be had.
     */
    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener) {
        JSONObject error = check(appId, appKey);
        answer("getPhoneInfo", listener, error != null ? error : result(103000, "成功"));
    }

    /**
     * Answers with the number masked to its first 3 and last 4 digits, and allows one oneClickLogin.
     */
    public synchronized void loginAuth(String appId, String appKey, GenTokenListener listener, int requestCode) {
        JSONObject error = check(appId, appKey);
        if (error == null) {
            pendingLogins++;
            String number = number();
            error = result(103000, "成功", "securityphone", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
        }
        answer("loginAuth", listener, error);
    }

    public void mobileAuth(String appId, String appKey, GenTokenListener listener) {
        JSONObject error = check(appId, appKey);
        answer("mobileAuth", listener, error != null ? error : result(103000, "成功", "token", UUID.randomUUID().toString()));
    }

    /**
     * Spends one earlier loginAuth, whose credentials and number were checked, for a token.
     */
    public synchronized void oneClickLogin(String accessCode, GenTokenListener listener) {
        if (pendingLogins == 0) {
            answer("oneClickLogin", listener, result(103103, "请先调用loginAuth"));
        } else {
            pendingLogins--;
            answer("oneClickLogin", listener, result(103000, "成功", "token", UUID.randomUUID().toString()));
        }
    }

    private String number() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    private JSONObject check(String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return result(103101, "appId或appKey为空");
        }
        if (TextUtils.isEmpty(number())) {
            return result(103102, "未获取到本机号码");
        }
        return null;
    }

    /**
     * Hands the answer to the listener on a thread of its own, as the SDK does.
     */
    private void answer(String call, final GenTokenListener listener, final JSONObject result) {
        if (debugMode) {
            Log.d(TAG, call + " overTime=" + overTime + " " + result);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every answer carries -1 as its requestCode in this stub, so the requestCode
                // given to loginAuth is ignored, unlike the SDK, which hands it back to the
                // listener.
                listener.onGetTokenComplete(-1, result);
            }
        }).start();
    }

    private static JSONObject result(int resultCode, String desc, String... fields) {
        Map<String, Object> result = new HashMap<>();
        result.put("resultCode", resultCode);
        result.put("desc", desc);
        for (int i = 0; i < fields.length; i += 2) {
            result.put(fields[i], fields[i + 1]);
        }
        return new JSONObject(result);
    }
}
