/*
 * Routes China Unicom's three gateway calls through one shared GatewayAuthHelper. It reads appKey
 * from GlobalAuthInfo at each call rather than once, so a later init takes effect.
 */
package com.ixrenix.jiyansdk.unicom;

import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.GatewayAuthHelper;

/**
 * China Unicom's gateway on the SDK's service; its calls send appId and appKey.
 */
public class AuthHelper {
    private static final String TAG = "com.ixrenix.jiyansdk.unicom.AuthHelper";
    private static final String UNICOM_ADDRESS = "https://www.sdk-service.example/ytx-api/v1.0.0/unicom/";
    /**
     * Requests carry the key "appKey" beside "appId" and "accessCode". The name argument is used
     * only in log lines.
     */
    private static final GatewayAuthHelper gateway = new GatewayAuthHelper(TAG, "联通", UNICOM_ADDRESS, "appKey");

    public static void getAccessCode(CompletionCallback completion) {
        gateway.getAccessCode(GlobalAuthInfo.getAppKey(), completion);
    }

    public static void preLogin(CompletionCallback completion) {
        gateway.preLogin(GlobalAuthInfo.getAppKey(), completion);
    }

    public static void oneClickLogin(CompletionCallback completion) {
        gateway.oneClickLogin(GlobalAuthInfo.getAppKey(), completion);
    }
}
