/*
 * Each test starts a fresh SdkService on the test's line number, with the app's package and
 * credentials registered, so it begins with no access codes. Every test then loops over both SIMs
 * in the same process, calling init again for each one. Because GlobalAuthInfo is not reset
 * between iterations, each assertion must hold for whatever the previous SIM left behind.
 */
package com.ixrenix.jiyansdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.PhoneTestCase;
import com.ixrenix.jiyansdk.jiyan.AuthHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sdkservice.SdkService;

/**
 * China Unicom's and China Telecom's SIMs, through jiyan.AuthHelper as the app calls it, after an
 * init from the service.
 */
public class GatewayAuthHelperTest extends PhoneTestCase {
    /**
     * There is one SIM per gateway, and the order matters. wrongCredentialsGetTheGatewaysCode
     * pairs index 0 with a wrong appKey and index 1 with a wrong appSecret.
     */
    private static final String[] SIMS = {"46001", "46011"};
    private SdkService service;

    @Before
    public void startService() throws Exception {
        // Starting the service points the JVM's https proxy properties at it, so the helper's
        // requests reach it instead of the network.
        service = SdkService.start(LINE_NUMBER);
        service.register(context.getPackageName(), "appId", "appKey", "appSecret");
    }

    @After
    public void stopService() throws Exception {
        service.stop();
    }

    private void init(String sim) throws InterruptedException {
        sim(sim);
        // The no-argument init gives the helper no credentials of its own. It relies on the
        // package registered in startService.
        assertNull(call(AuthHelper::initJiYanSDK).error);
    }

    @Test
    public void preLoginAnswersWithTheMaskedNumber() throws InterruptedException {
        for (String sim : SIMS) {
            init(sim);
            assertEquals(MASKED_NUMBER, call(AuthHelper::preLogin).data);
            assertFalse(GlobalAuthInfo.getAccessCode().isEmpty());
            // The service's expiresIn of 600 seconds is expected to be kept as the string "600".
            assertEquals("600", GlobalAuthInfo.getExpiresInterval());
        }
    }

    @Test
    public void getAccessTokenAnswersWithAToken() throws InterruptedException {
        for (String sim : SIMS) {
            init(sim);
            Answer answer = call(AuthHelper::getAccessToken);
            assertNull(answer.error);
            assertFalse(((String) answer.data).isEmpty());
        }
    }

    @Test
    public void oneClickLoginSpendsThePreLoginsAccessCode() throws InterruptedException {
        for (String sim : SIMS) {
            init(sim);
            call(AuthHelper::preLogin);
            Answer answer = call(AuthHelper::oneClickLogin);
            assertNull(answer.error);
            assertEquals(GlobalAuthInfo.getAccessToken(), answer.data);
            assertEquals("", GlobalAuthInfo.getAccessCode());
            assertEquals("", GlobalAuthInfo.getExpiresInterval());
            // The service removes an access code on first use, and the cleared value above is
            // empty. So the repeat finds no live code either way and gets 40003.
            assertEquals("40003", call(AuthHelper::oneClickLogin).code());
        }
    }

    @Test
    public void wrongCredentialsGetTheGatewaysCode() throws InterruptedException {
        // The service checks appKey on the first gateway and appSecret on the second. Each pair is
        // therefore wrong in exactly the field its SIM's gateway checks.
        String[][] credentials = {{"wrongKey", "appSecret"}, {"appKey", "wrongSecret"}};
        for (int i = 0; i < SIMS.length; i++) {
            sim(SIMS[i]);
            String[] wrong = credentials[i];
            // Init passes its credentials directly, without the service's register, and reports no
            // error. The wrong value only surfaces when a gateway checks it.
            assertNull(call(c -> AuthHelper.initJiYanSDK("appId", wrong[0], wrong[1], c)).error);
            assertEquals("40002", call(AuthHelper::preLogin).code());
            assertEquals("40002", call(AuthHelper::getAccessToken).code());
            Answer answer = call(AuthHelper::oneClickLogin);
            assertEquals("40002", answer.code());
            // The gateway's msg is expected to pass through unchanged as the error message.
            assertEquals("appId或密钥错误", answer.error.getMessage());
        }
    }

    @Test
    public void unreadableAnswersGive90011() throws InterruptedException {
        GatewayAuthHelper gateway = new GatewayAuthHelper("test", "测试", "", "appKey");
        // The answer is not JSON at all here. In the next line, a code of "0" comes with no data,
        // and both cases are expected to give 90011.
        assertEquals("90011", call(c -> gateway.parsePreLoginResponse("<html>", c)).code());
        assertEquals("90011", call(c -> gateway.parseOneClickLoginResponse("{\"code\":\"0\"}", c)).code());
    }
}
