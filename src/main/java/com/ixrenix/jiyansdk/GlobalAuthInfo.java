/*
 * Holds the SDK's credentials and login progress in static fields that every helper in the process
 * shares. Each field starts as "" and clean() returns all of them to "". Init fills appID, appKey,
 * appSecret and initOpType, as InitTest checks. GatewayAuthHelper's parsers write accessCode,
 * securityPhone, expiresInterval and accessToken from the request thread.
 */
package com.ixrenix.jiyansdk;

/**
 * The SDK's state in this process.
 */
public class GlobalAuthInfo {
    private static String appID = "";
    private static String appKey = "";
    private static String appSecret = "";
    /**
     * The operator text from OperatorType.getString at init, such as "CMCC". InitTest expects ""
     * after a refused init.
     */
    private static String initOpType = "";
    /**
     * Set by preLogin and sent by oneClickLogin, which clears it after a successful login, so a
     * second login without a new preLogin sends "".
     */
    private static String accessCode = "";
    private static String accessToken = "";
    private static String expiresInterval = "";
    private static String securityPhone = "";

    /**
     * Setters take whatever is passed, null included, but this always restores "". PhoneTestCase
     * calls it before every test.
     */
    public static void clean() {
        appID = "";
        appKey = "";
        appSecret = "";
        initOpType = "";
        accessCode = "";
        accessToken = "";
        expiresInterval = "";
        securityPhone = "";
    }

    public static String getAppID() {
        return appID;
    }

    public static void setAppID(String appID) {
        GlobalAuthInfo.appID = appID;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        GlobalAuthInfo.appKey = appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static void setAppSecret(String appSecret) {
        GlobalAuthInfo.appSecret = appSecret;
    }

    public static String getInitOpType() {
        return initOpType;
    }

    public static void setInitOpType(String initOpType) {
        GlobalAuthInfo.initOpType = initOpType;
    }

    public static String getAccessCode() {
        return accessCode;
    }

    public static void setAccessCode(String accessCode) {
        GlobalAuthInfo.accessCode = accessCode;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        GlobalAuthInfo.accessToken = accessToken;
    }

    public static String getExpiresInterval() {
        return expiresInterval;
    }

    public static void setExpiresInterval(String expiresInterval) {
        GlobalAuthInfo.expiresInterval = expiresInterval;
    }

    public static String getSecurityPhone() {
        return securityPhone;
    }

    public static void setSecurityPhone(String securityPhone) {
        GlobalAuthInfo.securityPhone = securityPhone;
    }
}
