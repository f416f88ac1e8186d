/*
 * Each test drives jiyan.AuthHelper through call from PhoneTestCase and checks the Answer's error,
 * data and code(), with the GenAuthnHelper stub answering as the operator. Where AuthHelper
 * appears unqualified, it is the same-package mobile.AuthHelper, whose parsers and settings are
 * tested directly. The @Before init makes every test start from a successful init with non-empty
 * appId and appKey.
 */
package com.ixrenix.jiyansdk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.PhoneTestCase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * China Mobile's SIM, through jiyan.AuthHelper as the app calls it.
 */
public class MobileTest extends PhoneTestCase {

    @Before
    public void init() throws InterruptedException {
        // The empty third argument still gives no error at init, since the stub's check only looks
        // at appId and appKey.
        assertNull(call(c -> com.ixrenix.jiyansdk.jiyan.AuthHelper.initJiYanSDK("appId", "appKey", "", c)).error);
    }

    @Test
    public void preLoginAnswersWithTheMaskedNumber() throws InterruptedException {
        // The stub's loginAuth keeps the first 3 and last 4 digits of the line number, so
        // 13812345678 becomes 138****5678.
        assertEquals(MASKED_NUMBER, call(com.ixrenix.jiyansdk.jiyan.AuthHelper::preLogin).data);
    }

    @Test
    public void getAccessTokenAnswersWithAToken() throws InterruptedException {
        Answer answer = call(com.ixrenix.jiyansdk.jiyan.AuthHelper::getAccessToken);
        assertNull(answer.error);
        // The stub's mobileAuth answers with a fresh random UUID, so a successful call never gives
        // an empty token.
        assertFalse(((String) answer.data).isEmpty());
    }

    @Test
    public void oneClickLoginAfterPreLoginStoresItsToken() throws InterruptedException {
        call(com.ixrenix.jiyansdk.jiyan.AuthHelper::preLogin);
        // The stub allows one oneClickLogin per successful loginAuth, so this call spends the
        // pending login and the repeat below finds none and answers 103103.
        Answer answer = call(com.ixrenix.jiyansdk.jiyan.AuthHelper::oneClickLogin);
        assertNull(answer.error);
        assertEquals(GlobalAuthInfo.getAccessToken(), answer.data);
        assertEquals("103103", call(com.ixrenix.jiyansdk.jiyan.AuthHelper::oneClickLogin).code());
    }

    @Test
    public void callsFailWithTheSdksCode() throws InterruptedException {
        // An empty appKey is accepted here too; the failure only shows on later calls.
        assertNull(call(c -> com.ixrenix.jiyansdk.jiyan.AuthHelper.initJiYanSDK("appId", "", "appSecret", c)).error);
        assertEquals("103101", call(com.ixrenix.jiyansdk.jiyan.AuthHelper::preLogin).code());
        assertEquals("103101", call(com.ixrenix.jiyansdk.jiyan.AuthHelper::getAccessToken).code());
        // The stub's oneClickLogin never checks credentials, only whether a loginAuth is pending,
        // so it gives 103103 rather than 103101.
        assertEquals("103103", call(com.ixrenix.jiyansdk.jiyan.AuthHelper::oneClickLogin).code());
    }

    @Test
    public void answersAreReadByTheirResultCode() throws Exception {
        JSONObject otherCode = new JSONObject("{\"resultCode\":103101}");
        Answer other = call(c -> AuthHelper.parseGetAccessCodeResponse(otherCode, c));
        assertEquals("103101", other.code());
        assertEquals("{\"resultCode\":103101}", other.error.getDetail());
        JSONObject noResultCode = new JSONObject("{\"token\":\"t\"}");
        // No resultCode at all and, below, a success code without a masked number both count as
        // unreadable and give 90011.
        assertEquals("90011", call(c -> AuthHelper.parseOneClickLoginResponse(noResultCode, c)).code());
        JSONObject noSecurityPhone = new JSONObject("{\"resultCode\":103000}");
        assertEquals("90011", call(c -> AuthHelper.parseLoginResponse(noSecurityPhone, c)).code());
    }

    @Test
    public void timeoutAndDebugModeGoToTheSdk() throws InterruptedException {
        AuthHelper.setDebugMode(true);
        // Three seconds must reach the stub as overTime=3000, so the timeout is passed on in
        // milliseconds.
        AuthHelper.setTimeout(3);
        call(com.ixrenix.jiyansdk.jiyan.AuthHelper::getAccessToken);
        // debugMode is static in the stub and outlives this test, so it is switched off before the
        // assertion can fail.
        AuthHelper.setDebugMode(false);
        // The first log line names mobileAuth, which shows that getAccessToken goes through that
        // stub call.
        assertTrue(ShadowLog.getLogsForTag("GenAuthnHelper").get(0).msg.startsWith("mobileAuth overTime=3000 "));
    }

    @Test
    public void versions() {
        assertEquals("4.1.1", com.ixrenix.jiyansdk.jiyan.AuthHelper.getSDKVersion());
        assertEquals("quick_login_android_5.9.6", AuthHelper.getSDKVersion());
    }
}
