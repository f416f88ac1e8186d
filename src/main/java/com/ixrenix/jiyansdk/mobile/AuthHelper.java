/*
 * Wraps the GenAuthnHelper quick-login library in static calls. Each call logs its input, runs one
 * library operation with a GenTokenListener, and passes the JSON reply to a matching parse method.
 * The parsers treat resultCode 103000 as success, update the shared GlobalAuthInfo fields, and
 * report every outcome through completionHandler. A single GenAuthnHelper is created lazily and
 * reused, and its timeout is read only when it is created. preLogin chains getPhoneInfo and, on
 * success, login.
 */
package com.ixrenix.jiyansdk.mobile;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;
import com.ixrenix.jiyansdk.utils.LogUtils;
import com.ixrenix.jiyansdk.utils.MainThread;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthHelper {
    private static final String TAG = "com.ixrenix.jiyansdk.mobile.AuthHelper";
    /**
     * Holds the lazily created shared instance and is only written inside the synchronized
     * getGenAuthnHelper.
     */
    private static volatile GenAuthnHelper genAuthnHelper;
    /**
     * Timeout in seconds, read only when the helper is first built, so later changes do not reach
     * an existing instance.
     */
    private static int timeout = 8;

    /**
     * Every result of this class, success or error, is delivered through MainThread.postIfNeed.
     * Success passes the data with a null error, and a failure passes null data with the error.
     */
    static <T> void completionHandler(final T data, final JiYanException error, final CompletionCallback completion) {
        MainThread.postIfNeed(new MainThread.MainThreadCallback() {
            @Override
            public void handler() {
                completion.handler(data, error);
            }
        });
    }

    /**
     * Uses the app ID and key stored in GlobalAuthInfo, and the token from a successful reply
     * becomes the callback data.
     */
    public static void getAccessCode(final CompletionCallback completion) {
        final String appID = GlobalAuthInfo.getAppID();
        final String appKey = GlobalAuthInfo.getAppKey();
        LogUtils.i(TAG, "移动GetAccessCode输入", appID);
        getGenAuthnHelper().mobileAuth(appID, appKey, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int requestCode, JSONObject response) {
                LogUtils.i(TAG, "移动GetAccessCode输出", response);
                parseGetAccessCodeResponse(response, completion);
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Once the field is set,
     * every later call returns that same instance.
     */
    private static synchronized GenAuthnHelper getGenAuthnHelper() {
        if (genAuthnHelper != null) {
            return genAuthnHelper;
        }
        genAuthnHelper = GenAuthnHelper.getInstance(ApplicationContext.context);
        // Non-positive timeouts fall back to 8 seconds
        int overTime = timeout > 0 ? timeout : 8;
        // Converts seconds to milliseconds: setTimeout(5) yields 5000, and the default of 8 yields
        // 8000.
        genAuthnHelper.setOverTime(overTime * 1000L);
        return genAuthnHelper;
    }

    /**
     * Only preLogin calls this. A successful reply yields null data and serves only as the gate
     * before login.
     */
    private static void getPhoneInfo(final String mobileAppID, final String mobileAppKey, final CompletionCallback completion) {
        LogUtils.i(TAG, "移动PreLogin输入", mobileAppID);
        getGenAuthnHelper().getPhoneInfo(mobileAppID, mobileAppKey, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int requestCode, JSONObject response) {
                LogUtils.i(TAG, "移动PreLogin输出", response);
                parseGetPhoneInfoResponse(response, completion);
            }
        });
    }

    public static String getSDKVersion() {
        return "quick_login_android_5.9.6";
    }

    /**
     * On success the parser stores securityphone and returns it. A reply without that field throws
     * JSONException inside the parser and is reported as 90011.
     */
    public static void login(final String mobileAppID, final String mobileAppKey, final CompletionCallback completion) {
        LogUtils.i(TAG, "移动Login输入", mobileAppID);
        getGenAuthnHelper().loginAuth(mobileAppID, mobileAppKey, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int requestCode, JSONObject response) {
                LogUtils.i(TAG, "移动Login输出", response);
                parseLoginResponse(response, completion);
            }
        }, -1);
    }

    /**
     * Sends the access code stored in GlobalAuthInfo, and the parser stores the returned token as
     * the access token.
     */
    public static void oneClickLogin(final CompletionCallback completion) {
        String accessCode = GlobalAuthInfo.getAccessCode();
        LogUtils.i(TAG, "移动OneClickLogin输入", accessCode);
        getGenAuthnHelper().oneClickLogin(accessCode, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int requestCode, JSONObject response) {
                LogUtils.i(TAG, "移动OneClickLogin输出", response);
                parseOneClickLoginResponse(response, completion);
            }
        });
    }

    /**
     * All four parsers share one shape. getInt("resultCode") throws JSONException when the field
     * is absent or not numeric, which gives code 90011, and any other exception gives 99999. A
     * code other than 103000 becomes an error whose code is the resultCode as a string and whose
     * message and detail are the full reply. The finally block logs only failures.
     */
    static void parseGetAccessCodeResponse(JSONObject response, CompletionCallback completion) {
        JiYanException error = null;
        try {
            int resultCode = response.getInt("resultCode");
            if (resultCode == 103000) {
                // optString returns "" when the token field is missing, so a success can deliver
                // an empty token.
                String token = response.optString("token");
                // Clears the stored expiry interval and access code; the token goes only to the
                // callback and is not stored.
                GlobalAuthInfo.setExpiresInterval("");
                GlobalAuthInfo.setAccessCode("");
                completionHandler(token, null, completion);
            } else {
                error = new JiYanException(resultCode + "", response.toString(), response.toString());
                completionHandler(null, error, completion);
            }
        } catch (Exception e) {
            if (e instanceof JSONException) {
                error = new JiYanException("90011", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            } else {
                error = new JiYanException("99999", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            }
        } finally {
            if (error != null) {
                LogUtils.e(TAG, "移动GetAccessCode结果解析异常", error);
            }
        }
    }

    private static void parseGetPhoneInfoResponse(JSONObject response, CompletionCallback completion) {
        JiYanException error = null;
        try {
            int resultCode = response.getInt("resultCode");
            if (resultCode == 103000) {
                completionHandler(null, null, completion);
            } else {
                error = new JiYanException(resultCode + "", response.toString(), response.toString());
                completionHandler(null, error, completion);
            }
        } catch (Exception e) {
            if (e instanceof JSONException) {
                error = new JiYanException("90011", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            } else {
                error = new JiYanException("99999", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            }
        } finally {
            if (error != null) {
                LogUtils.e(TAG, "移动PreLogin结果解析异常", error);
            }
        }
    }

    static void parseLoginResponse(JSONObject response, CompletionCallback completion) {
        JiYanException error = null;
        try {
            int resultCode = response.getInt("resultCode");
            if (resultCode == 103000) {
                // getString throws JSONException if securityphone is absent, which falls to the
                // 90011 branch even though resultCode already passed.
                GlobalAuthInfo.setSecurityPhone(response.getString("securityphone"));
                GlobalAuthInfo.setAccessCode("");
                GlobalAuthInfo.setExpiresInterval("600");
                // Reads the phone back from GlobalAuthInfo rather than from the reply, so the
                // callback receives whatever the setter stored.
                completionHandler(GlobalAuthInfo.getSecurityPhone(), null, completion);
            } else {
                error = new JiYanException(resultCode + "", response.toString(), response.toString());
                completionHandler(null, error, completion);
            }
        } catch (Exception e) {
            if (e instanceof JSONException) {
                error = new JiYanException("90011", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            } else {
                error = new JiYanException("99999", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            }
        } finally {
            if (error != null) {
                LogUtils.e(TAG, "移动Login结果解析异常", error);
            }
        }
    }

    static void parseOneClickLoginResponse(JSONObject response, CompletionCallback completion) {
        JiYanException error = null;
        try {
            int resultCode = response.getInt("resultCode");
            if (resultCode == 103000) {
                String token = response.optString("token");
                // Unlike parseGetAccessCodeResponse, this stores the token globally before
                // clearing the expiry interval and access code.
                GlobalAuthInfo.setAccessToken(token);
                GlobalAuthInfo.setExpiresInterval("");
                GlobalAuthInfo.setAccessCode("");
                completionHandler(token, null, completion);
            } else {
                error = new JiYanException(resultCode + "", response.toString(), response.toString());
                completionHandler(null, error, completion);
            }
        } catch (Exception e) {
            if (e instanceof JSONException) {
                error = new JiYanException("90011", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            } else {
                error = new JiYanException("99999", e.getMessage(), response.toString());
                completionHandler(null, error, completion);
            }
        } finally {
            if (error != null) {
                LogUtils.e(TAG, "移动OneClickLogin结果解析异常", error);
            }
        }
    }

    /**
     * Runs a two-step flow. A failed getPhoneInfo reply goes straight to completion. A success
     * starts login with the same ID and key, and the login parser then completes the caller's
     * callback, so completion receives either the phone-info error or the login result.
     */
    public static void preLogin(final CompletionCallback completion) {
        final String appID = GlobalAuthInfo.getAppID();
        final String appKey = GlobalAuthInfo.getAppKey();
        getPhoneInfo(appID, appKey, new CompletionCallback() {
            @Override
            public <T> void handler(T data, JiYanException exception) {
                if (exception != null) {
                    // data is null here, because the phone-info parser sends null data on every
                    // failure.
                    AuthHelper.completionHandler(data, exception, completion);
                } else {
                    AuthHelper.login(appID, appKey, completion);
                }
            }
        });
    }

    /**
     * Forwards to the library's static setting, so it works without creating the helper instance.
     */
    public static void setDebugMode(boolean debugMode) {
        GenAuthnHelper.setDebugMode(debugMode);
    }

    /**
     * Must be called before the first auth call to take effect, since a helper that is already
     * built keeps its timeout.
     */
    public static void setTimeout(int timeout) {
        AuthHelper.timeout = timeout;
    }
}
