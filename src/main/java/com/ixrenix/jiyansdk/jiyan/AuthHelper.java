/*
 * Front door for the SDK's carrier-based authentication. Each public entry point checks the
 * device's network and SIM state, then either sends an init request or hands the callback to the
 * CMCC, CUCC or CTCC helper that matches the detected operator. Init stores appID, appKey,
 * appSecret and the operator string in GlobalAuthInfo, taken either from the caller or from the
 * server's JSON reply. getAccessToken and oneClickLogin later compare the current operator with
 * that stored string, so that check only takes effect once init has stored a type. Failures found
 * here become a JiYanException that is logged and sent through completionHandler with null data;
 * after delegation, the carrier helper answers the callback itself.
 */
package com.ixrenix.jiyansdk.jiyan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.utils.ActiveNetworkType;
import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.HttpRequest;
import com.ixrenix.jiyansdk.utils.HttpRequestCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;
import com.ixrenix.jiyansdk.utils.LogUtils;
import com.ixrenix.jiyansdk.utils.MainThread;
import com.ixrenix.jiyansdk.utils.NetworkInfo;
import com.ixrenix.jiyansdk.utils.OperatorType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthHelper {

    //初始化接口
    private static final String PHONE_GET_APP_ADDRESS = "https://www.sdk-service.example/ytx-api/v1.0.0/loginToken/getApp";
    private static final String TAG = AuthHelper.class.getName();

    /**
     * Delivers results through MainThread.postIfNeed, so results from the synchronous checks and
     * from the HTTP callbacks reach the caller by the same route. Every call in this class passes
     * null data; the generic type only lets the signature accept any payload.
     */
    static <T> void completionHandler(final T data, final JiYanException e, final CompletionCallback completionCallback) {
        MainThread.postIfNeed(new MainThread.MainThreadCallback() {
            @Override public void handler() {
                completionCallback.handler(data, e);
            }
        });
    }

    /**
     * Checks run in a fixed order: active network, then operator, then a match against the
     * operator stored at init. The first check that fails ends the call with its code. Only when
     * all checks pass is the callback handed to the matching carrier's getAccessCode, which
     * answers it.
     */
    public static void getAccessToken(CompletionCallback completionCallback) {
        try {
            //网络检测
            ActiveNetworkType activeNetworkType = NetworkInfo.getActiveNetworkType();
            // UNKNOW and WIFI are rejected with separate codes, so only other ActiveNetworkType
            // values get past these two checks.
            if (activeNetworkType == ActiveNetworkType.UNKNOW) {
                JiYanException e = new JiYanException("10001");
                LogUtils.e(TAG, "即验GetAccessToken检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            if (activeNetworkType == ActiveNetworkType.WIFI) {
                JiYanException e = new JiYanException("10003");
                LogUtils.e(TAG, "即验GetAccessToken检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            //运营商检测
            OperatorType operatorType = NetworkInfo.getOperatorType();
            // A missing SIM and an unrecognised operator share code 10004.
            if (operatorType == OperatorType.UNKNOW || operatorType == OperatorType.NOSIM) {
                JiYanException e = new JiYanException("10004");
                LogUtils.e(TAG, "即验GetAccessToken检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            String opType = OperatorType.getString(operatorType);
            // An empty stored type skips this comparison, so it only applies after a successful
            // init. If init ran under one operator and the SIM now reports another, the call fails
            // with 90002.
            if (!TextUtils.isEmpty(GlobalAuthInfo.getInitOpType()) && !GlobalAuthInfo.getInitOpType().equals(opType)) {
                JiYanException e = new JiYanException("90002");
                LogUtils.e(TAG, "即验GetAccessToken检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            switch (operatorType) {
                case CMCC:
                    com.ixrenix.jiyansdk.mobile.AuthHelper.getAccessCode(completionCallback);
                    break;
                case CUCC:
                    com.ixrenix.jiyansdk.unicom.AuthHelper.getAccessCode(completionCallback);
                    break;
                case CTCC:
                    com.ixrenix.jiyansdk.telecom.AuthHelper.getAccessCode(completionCallback);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown by the checks or by the delegated call becomes code 30002 with
            // its message, so the caller still gets a callback.
            JiYanException jiYanException = new JiYanException("30002", e.getMessage(), "");
            LogUtils.e(TAG, "即验GetAccessToken检查", jiYanException);
            completionHandler(null, jiYanException, completionCallback);
        }
    }

    /**
     * Runs the same checks as getAccessToken, plus a daily login-count gate placed last, so the
     * count is only consulted once the network and operator are usable.
     */
    public static void oneClickLogin(CompletionCallback completionCallback) {
        try {
            //网络检测
            ActiveNetworkType activeNetworkType = NetworkInfo.getActiveNetworkType();
            if (activeNetworkType == ActiveNetworkType.UNKNOW) {
                JiYanException e = new JiYanException("10001");
                LogUtils.e(TAG, "即验OneClickLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            if (activeNetworkType == ActiveNetworkType.WIFI) {
                JiYanException e = new JiYanException("10003");
                LogUtils.e(TAG, "即验OneClickLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            //运营商检测
            OperatorType operatorType = NetworkInfo.getOperatorType();
            if (operatorType == OperatorType.UNKNOW || operatorType == OperatorType.NOSIM) {
                JiYanException e = new JiYanException("10004");
                LogUtils.e(TAG, "即验OneClickLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            String opType = OperatorType.getString(operatorType);
            if (!TextUtils.isEmpty(GlobalAuthInfo.getInitOpType()) && !GlobalAuthInfo.getInitOpType().equals(opType)) {
                JiYanException e = new JiYanException("90002");
                LogUtils.e(TAG, "即验OneClickLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            // loginCountCheck receives the application context and CustomUIConfig.loginCountLimit.
            // A false result gives 90008 with a message that embeds the limit; for example, a
            // limit of 5 yields a text ending in 5次.
            if (!com.ixrenix.jiyansdk.AuthHelper.loginCountCheck(ApplicationContext.context, CustomUIConfig.loginCountLimit)) {
                JiYanException e = new JiYanException("90008", "该手机每天登录次数不能超过" + CustomUIConfig.loginCountLimit + "次", "");
                LogUtils.e(TAG, "即验OneClickLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            switch (operatorType) {
                case CMCC:
                    com.ixrenix.jiyansdk.mobile.AuthHelper.oneClickLogin(completionCallback);
                    break;
                case CUCC:
                    com.ixrenix.jiyansdk.unicom.AuthHelper.oneClickLogin(completionCallback);
                    break;
                case CTCC:
                    com.ixrenix.jiyansdk.telecom.AuthHelper.oneClickLogin(completionCallback);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            JiYanException jiYanException = new JiYanException("30002", e.getMessage(), "");
            LogUtils.e(TAG, "即验OneClickLogin检查", jiYanException);
            completionHandler(null, jiYanException, completionCallback);
        }
    }

    /**
     * Reads this app's own PackageInfo from PackageManager. Any exception, including a null
     * context, is swallowed and leaves the empty string, which initJiYanSDK rejects with 90003.
     */
    private static String getPackageName(Context c) {
        String packageName = "";
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
            packageName = pi.packageName;
        } catch (Exception ignored) {
        }
        return packageName;
    }

    /**
     * Server-backed init. Unlike the other entry points, it checks the package name and then the
     * operator before the network. It then posts packageName, type 0, carrier and sdkVersion as
     * JSON and finishes in parseInitJiYanSDKResponse.
     */
    public static void initJiYanSDK(CompletionCallback completionCallback) {
        try {
            String packageName = getPackageName(ApplicationContext.context);
            if (TextUtils.isEmpty(packageName)) {
                JiYanException e = new JiYanException("90003");
                LogUtils.e(TAG, "即验Init检查", e);

                completionHandler(null, e, completionCallback);
                return;
            }
            //运营商检测
            OperatorType operatorType = NetworkInfo.getOperatorType();
            if (operatorType == OperatorType.UNKNOW || operatorType == OperatorType.NOSIM) {
                JiYanException e = new JiYanException("10004");
                LogUtils.e(TAG, "即验Init检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            //网络检测
            ActiveNetworkType activeNetworkType = NetworkInfo.getActiveNetworkType();
            if (activeNetworkType == ActiveNetworkType.UNKNOW) {
                JiYanException e = new JiYanException("10001");
                LogUtils.e(TAG, "即验Init检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            if (activeNetworkType == ActiveNetworkType.WIFI) {
                JiYanException e = new JiYanException("10003");
                LogUtils.e(TAG, "即验Init检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            // Reached only after every check has passed, so a rejected init never clears
            // GlobalAuthInfo left by an earlier run.
            GlobalAuthInfo.clean();
            String opType = OperatorType.getString(operatorType);
            Map<String, String> params = new HashMap<>();
            params.put("packageName", packageName);
            params.put("type", "0");
            params.put("carrier", opType);
            params.put("sdkVersion", getSDKVersion());
            JSONObject jsonObject = new JSONObject(params);
            LogUtils.i(TAG, "即验Init输入", jsonObject);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            // Both HTTP outcomes go to one parser. A failure passes an empty response with the
            // exception, while a success passes the body with null, and that null is what selects
            // the parsing branch.
            HttpRequest.postRequest(headers, PHONE_GET_APP_ADDRESS, jsonObject.toString(), new HttpRequestCallback() {
                @Override public void onFailure(Exception e) {
                    parseInitJiYanSDKResponse("", e, completionCallback);
                }

                @Override public void onResponse(String response) {
                    parseInitJiYanSDKResponse(response, null, completionCallback);
                }
            });
        } catch (Exception e) {
            // Unlike the other entry points, an exception thrown while building or sending the
            // request is reported with an empty code.
            JiYanException jiYanException = new JiYanException("", e.getMessage(), "");
            LogUtils.e(TAG, "即验Init检查异常", jiYanException);
            completionHandler(null, jiYanException, completionCallback);
        }
    }

    /**
     * Lets the caller supply credentials directly. Only when all three arguments equal the
     * DEFAULT_APP_INFO marker does it fall back to the server init above.
     */
    public static void initJiYanSDK(String appID, String appKey, String appSecret, CompletionCallback completionCallback) {
        if ("DEFAULT_APP_INFO".equals(appID) && "DEFAULT_APP_INFO".equals(appKey) && "DEFAULT_APP_INFO".equals(appSecret)) {
            initJiYanSDK(completionCallback);
        } else {
            if (TextUtils.isEmpty(appID)) {
                JiYanException e = new JiYanException("90007", "", "appId不能为空");
                LogUtils.e(TAG, "即验Init检查", e);
                completionHandler(null, e, completionCallback);
            } else if (TextUtils.isEmpty(appKey) && TextUtils.isEmpty(appSecret)) {
                JiYanException e = new JiYanException("90006", "", "appKey和appSecret不能同时为空");
                LogUtils.e(TAG, "即验Init检查", e);
                completionHandler(null, e, completionCallback);
            } else {
                // No network or operator check runs on this path, so the stored init type is
                // whatever getOperatorType reports now, even when that is UNKNOW or NOSIM.
                GlobalAuthInfo.setAppID(appID);
                GlobalAuthInfo.setAppKey(appKey);
                GlobalAuthInfo.setAppSecret(appSecret);
                GlobalAuthInfo.setInitOpType(OperatorType.getString(NetworkInfo.getOperatorType()));
                completionHandler(null, null, completionCallback);
            }
        }
    }

    /**
     * The same fixed string is sent as sdkVersion in the init request body.
     */
    public static String getSDKVersion() {
        return "4.1.1";
    }

    /**
     * A null e means a body arrived and is parsed. Otherwise the transport failure is reported as
     * 10002, with its message used for both text fields.
     */
    private static void parseInitJiYanSDKResponse(String response, Exception e, CompletionCallback completionCallback) {
        // The response carries appKey/appSecret, so it is not written to the log
        LogUtils.i(TAG, "即验Init输出", "", e);
        if (e == null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String code = jsonObject.optString("code");
                String msg = jsonObject.optString("msg");
                JSONObject data = jsonObject.optJSONObject("data");

                // Any code other than "0" is passed to the caller with the server msg and the raw
                // body. This includes a missing code, because optString then returns "".
                if (!"0".equals(code)) {
                    completionHandler(null, new JiYanException(code, msg, response), completionCallback);
                    return;
                }
                // If data is absent, optJSONObject returns null and this line throws
                // NullPointerException, which the catch below reports as 99999.
                String appID = data.optString("appId");
                String appKey = data.optString("appKey");
                String appSecret = data.optString("appSecret");

                // Applies the same rules as the credential overload (90007, then 90006), but the
                // detail field carries the raw response instead of a fixed text.
                if (TextUtils.isEmpty(appID)) {
                    completionHandler(null, new JiYanException("90007", "", response), completionCallback);
                    return;
                }
                if (TextUtils.isEmpty(appKey) && TextUtils.isEmpty(appSecret)) {
                    completionHandler(null, new JiYanException("90006", "", response), completionCallback);
                    return;
                }
                GlobalAuthInfo.setAppID(appID);
                GlobalAuthInfo.setAppKey(appKey);
                GlobalAuthInfo.setAppSecret(appSecret);
                // Stores the operator seen when the reply is handled; getAccessToken and
                // oneClickLogin compare against this value.
                GlobalAuthInfo.setInitOpType(OperatorType.getString(NetworkInfo.getOperatorType()));
                completionHandler(null, null, completionCallback);
            } catch (Exception e1) {
                JiYanException jiYanException;
                // A body that is not valid JSON, for example an empty string, throws JSONException
                // and maps to 90011; anything else maps to 99999. The error is logged after the
                // callback has been queued.
                if (e1 instanceof JSONException) {
                    jiYanException = new JiYanException("90011", e1.getMessage(), response);
                    completionHandler(null, jiYanException, completionCallback);
                } else {
                    jiYanException = new JiYanException("99999", e1.getMessage(), response);
                    completionHandler(null, jiYanException, completionCallback);
                }
                LogUtils.e(TAG, "initJiYanSDK", jiYanException);

            }
        } else {
            JiYanException jiYanException = new JiYanException("10002", e.getMessage(), e.getMessage());
            LogUtils.e(TAG, "即验Init检查结果解析异常", jiYanException);
            completionHandler(null, jiYanException, completionCallback);
        }
    }

    /**
     * Runs only the network and operator checks. It skips the init-time operator match and the
     * login-count gate, then delegates to the carrier's preLogin.
     */
    public static void preLogin(CompletionCallback completionCallback) {
        try {
            //网络检测
            ActiveNetworkType activeNetworkType = NetworkInfo.getActiveNetworkType();
            if (activeNetworkType == ActiveNetworkType.UNKNOW) {
                JiYanException e = new JiYanException("10001");
                LogUtils.e(TAG, "即验PreLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            if (activeNetworkType == ActiveNetworkType.WIFI) {
                JiYanException e = new JiYanException("10003");
                LogUtils.e(TAG, "即验PreLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            //运营商检测
            OperatorType operatorType = NetworkInfo.getOperatorType();
            if (operatorType == OperatorType.UNKNOW || operatorType == OperatorType.NOSIM) {
                JiYanException e = new JiYanException("10004");
                LogUtils.e(TAG, "即验PreLogin检查", e);
                completionHandler(null, e, completionCallback);
                return;
            }
            switch (operatorType) {
                case CMCC:
                    com.ixrenix.jiyansdk.mobile.AuthHelper.preLogin(completionCallback);
                    break;
                case CUCC:
                    com.ixrenix.jiyansdk.unicom.AuthHelper.preLogin(completionCallback);
                    break;
                case CTCC:
                    com.ixrenix.jiyansdk.telecom.AuthHelper.preLogin(completionCallback);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            JiYanException jiYanException = new JiYanException("30002", e.getMessage(), "");
            LogUtils.e(TAG, "即验PreLogin检查", jiYanException);
            completionHandler(null, jiYanException, completionCallback);
        }
    }
}
