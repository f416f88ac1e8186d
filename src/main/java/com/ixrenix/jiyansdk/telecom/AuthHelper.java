/*
 * Routes China Telecom's three gateway calls through one shared GatewayAuthHelper. It reads
 * appSecret from GlobalAuthInfo at each call rather than once, so a later init takes effect.
 */
package com.ixrenix.jiyansdk.telecom;

import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.GatewayAuthHelper;

/**
 * China Telecom's gateway on the SDK's service; its calls send appId and appSecret.
 */
public class AuthHelper {
    private static final String TAG = "com.ixrenix.jiyansdk.telecom.AuthHelper";
    private static final String TELECOM_ADDRESS = "https://www.sdk-service.example/ytx-api/v1.0.0/telecom/";
    /**
     * The last argument is the JSON key for the credential, so requests carry "appId", "appSecret"
     * and "accessCode". The name argument only prefixes log lines.
     */
    private static final GatewayAuthHelper gateway = new GatewayAuthHelper(TAG, "电信", TELECOM_ADDRESS, "appSecret");

    public static void getAccessCode(CompletionCallback completion) {
        gateway.getAccessCode(GlobalAuthInfo.getAppSecret(), completion);
    }

    public static void preLogin(CompletionCallback completion) {
        gateway.preLogin(GlobalAuthInfo.getAppSecret(), completion);
    }

    public static void oneClickLogin(CompletionCallback completion) {
        gateway.oneClickLogin(GlobalAuthInfo.getAppSecret(), completion);
    }
}
