/*
 * Turns each gateway call into a JSON POST on a background thread and brings the outcome back to
 * the caller's callback on the main thread. post builds the body and hands the HTTP answer to a
 * Parser. data unwraps the envelope, each parse method reads its fields and may update
 * GlobalAuthInfo, and parseFailed maps any error to a JiYanException. Every path ends in one
 * completionHandler call. preLogin must answer before oneClickLogin, which sends the stored access
 * code and clears it.
 */
package com.ixrenix.jiyansdk.utils;

import com.ixrenix.jiyansdk.GlobalAuthInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls to an operator's gateway on the SDK's service, in the service's form {"code","msg","data"}.
 * unicom.AuthHelper and telecom.AuthHelper each hold one; they differ in the address and in the
 * credential that goes with appId.
 */
public class GatewayAuthHelper {
    private final String tag;
    private final String name;
    private final String address;
    /**
     * JSON key under which the credential goes, "appKey" or "appSecret" for the two operator
     * helpers. name and tag only feed the log.
     */
    private final String secretName;

    public GatewayAuthHelper(String tag, String name, String address, String secretName) {
        this.tag = tag;
        this.name = name;
        this.address = address;
        this.secretName = secretName;
    }

    /**
     * Results are produced on HttpRequest's thread, so this hops to the main thread. When already
     * on the main thread, the callback runs before this returns.
     */
    static <T> void completionHandler(final T data, final JiYanException error, final CompletionCallback completion) {
        MainThread.postIfNeed(new MainThread.MainThreadCallback() {
            @Override
            public void handler() {
                completion.handler(data, error);
            }
        });
    }

    private interface Parser {
        void parse(String response, CompletionCallback completion);
    }

    /**
     * Answers with a token for the app's server; needs no pre-login.
     */
    public void getAccessCode(String secret, CompletionCallback completion) {
        post("getAccessCode", secret, "", completion, this::parseGetAccessCodeResponse);
    }

    public void preLogin(String secret, CompletionCallback completion) {
        post("preLogin", secret, "", completion, this::parsePreLoginResponse);
    }

    /**
     * Spends the access code that preLogin stored.
     */
    public void oneClickLogin(String secret, CompletionCallback completion) {
        // With no preLogin since the last successful login, the stored access code is "" and that
        // is what is sent.
        post("oneClickLogin", secret, GlobalAuthInfo.getAccessCode(), completion, this::parseOneClickLoginResponse);
    }

    /**
     * Posts to the gateway's path of the call; a failed request answers 10002.
     */
    private void post(final String call, String secret, String accessCode, final CompletionCallback completion, final Parser parser) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", GlobalAuthInfo.getAppID());
        params.put(secretName, secret);
        params.put("accessCode", accessCode);
        // Logs appId only; the secret is not part of the log line.
        LogUtils.i(tag, name + call + "输入", GlobalAuthInfo.getAppID());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        HttpRequest.postRequest(headers, address + call, new JSONObject(params).toString(), new HttpRequestCallback() {
            @Override
            public void onFailure(Exception e) {
                // Message and detail are both the exception's message, e.g. "HTTP 404 " plus the
                // URL from HttpRequest. A null message falls back to the table text for 10002.
                JiYanException error = new JiYanException("10002", e.getMessage(), e.getMessage());
                LogUtils.e(tag, name + call + "请求异常", error);
                completionHandler(null, error, completion);
            }

            @Override
            public void onResponse(String response) {
                parser.parse(response, completion);
            }
        });
    }

    /**
     * The answer's data. A code other than "0" is passed on with the gateway's msg, and the raw
     * answer as the detail.
     */
    private JSONObject data(String call, String response) throws JSONException, JiYanException {
        LogUtils.i(tag, name + call + "输出", response);
        JSONObject jsonObject = new JSONObject(response);
        // A missing code or data object, or an answer that is not JSON, throws JSONException and
        // ends as 90011 in parseFailed.
        String code = jsonObject.getString("code");
        if (!"0".equals(code)) {
            throw new JiYanException(code, jsonObject.optString("msg"), response);
        }
        return jsonObject.getJSONObject("data");
    }

    /**
     * An unreadable answer is reported as "90011", any other failure while reading it as "99999".
     */
    private void parseFailed(String call, Exception e, String response, CompletionCallback completion) {
        JiYanException error;
        // A gateway error from data() passes through unchanged, keeping the gateway's own code and
        // msg.
        if (e instanceof JiYanException) {
            error = (JiYanException) e;
        } else {
            // Other exceptions, e.g. a NullPointerException, become 99999 with the raw answer as
            // detail.
            error = new JiYanException(e instanceof JSONException ? "90011" : "99999", e.getMessage(), response);
        }
        LogUtils.e(tag, name + call + "结果解析异常", error);
        completionHandler(null, error, completion);
    }

    void parseGetAccessCodeResponse(String response, CompletionCallback completion) {
        try {
            completionHandler(data("getAccessCode", response).getString("token"), null, completion);
        } catch (Exception e) {
            parseFailed("getAccessCode", e, response, completion);
        }
    }

    void parsePreLoginResponse(String response, CompletionCallback completion) {
        try {
            JSONObject data = data("preLogin", response);
            // Fields are stored one by one, so if securityPhone or expiresIn is missing, the new
            // access code is already kept when the call reports 90011.
            GlobalAuthInfo.setAccessCode(data.getString("accessCode"));
            GlobalAuthInfo.setSecurityPhone(data.getString("securityPhone"));
            GlobalAuthInfo.setExpiresInterval(data.getString("expiresIn"));
            completionHandler(GlobalAuthInfo.getSecurityPhone(), null, completion);
        } catch (Exception e) {
            parseFailed("preLogin", e, response, completion);
        }
    }

    void parseOneClickLoginResponse(String response, CompletionCallback completion) {
        try {
            String token = data("oneClickLogin", response).getString("token");
            GlobalAuthInfo.setAccessToken(token);
            // Cleared after one successful login, so the next oneClickLogin needs a fresh
            // preLogin.
            GlobalAuthInfo.setAccessCode("");
            GlobalAuthInfo.setExpiresInterval("");
            completionHandler(token, null, completion);
        } catch (Exception e) {
            parseFailed("oneClickLogin", e, response, completion);
        }
    }
}
