/*
 * Checks init of jiyan.AuthHelper against an SdkService started afresh for each test and stopped
 * after it. The cases are credentials given directly, refused input, credentials fetched from the
 * service for this package, an unregistered package and a stopped service. assertStored reads
 * GlobalAuthInfo to show what init kept, including the operator of the SIM at init time.
 */
package com.ixrenix.jiyansdk.jiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrenix.jiyansdk.GlobalAuthInfo;
import com.ixrenix.jiyansdk.PhoneTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sdkservice.SdkService;

public class InitTest extends PhoneTestCase {
    private SdkService service;

    @Before
    public void startService() throws Exception {
        // Started per test so registrations from one test never reach another.
        service = SdkService.start(LINE_NUMBER);
    }

    @After
    public void stopService() throws Exception {
        service.stop();
    }

    private static Answer init(String appId, String appKey, String appSecret) throws InterruptedException {
        return call(c -> AuthHelper.initJiYanSDK(appId, appKey, appSecret, c));
    }

    private static void assertStored(String appId, String appKey, String appSecret, String operator) {
        assertEquals(appId, GlobalAuthInfo.getAppID());
        assertEquals(appKey, GlobalAuthInfo.getAppKey());
        assertEquals(appSecret, GlobalAuthInfo.getAppSecret());
        assertEquals(operator, GlobalAuthInfo.getInitOpType());
    }

    @Test
    public void initWithTheAppsOwnCredentialsStoresThem() throws InterruptedException {
        Answer answer = init("appId", "appKey", "appSecret");
        assertNull(answer.data);
        assertNull(answer.error);
        assertStored("appId", "appKey", "appSecret", "CMCC");
    }

    @Test
    public void initWithoutAppIdOrWithoutBothKeysIsRefused() throws InterruptedException {
        assertEquals("90007", init("", "appKey", "appSecret").code());
        assertEquals("90006", init("appId", "", "").code());
        // Neither refusal stores anything, so GlobalAuthInfo keeps the "" that setUp left.
        assertStored("", "", "", "");
        // either one of appKey and appSecret is enough
        assertNull(init("appId", "", "appSecret").error);
        assertStored("appId", "", "appSecret", "CMCC");
    }

    @Test
    public void initFromTheServiceStoresTheRegisteredCredentials() throws InterruptedException {
        service.register(context.getPackageName(), "registeredId", "registeredKey", "registeredSecret");
        sim("46001");
        // "DEFAULT_APP_INFO" makes init ask the service, which answers with what register stored
        // for this package. The SIM set just before gives CUCC as the init operator.
        Answer answer = init("DEFAULT_APP_INFO", "DEFAULT_APP_INFO", "DEFAULT_APP_INFO");
        assertNull(answer.error);
        assertStored("registeredId", "registeredKey", "registeredSecret", "CUCC");
        // China Unicom's gateway takes them
        assertNull(call(AuthHelper::getAccessToken).error);
    }

    @Test
    public void initFromTheServiceForAnUnregisteredAppGetsTheServicesAnswer() throws InterruptedException {
        service.register("another.app", "registeredId", "registeredKey", "registeredSecret");
        // Called with only the callback. The service has no entry for this package, and its own
        // code 40001 and message reach the caller unchanged.
        Answer answer = call(AuthHelper::initJiYanSDK);
        assertEquals("40001", answer.code());
        assertEquals("应用未注册: " + context.getPackageName(), answer.error.getMessage());
        assertStored("", "", "", "");
    }

    @Test
    public void initFromAStoppedServiceFails() throws Exception {
        service.register(context.getPackageName(), "registeredId", "registeredKey", "registeredSecret");
        // Stopping before the call leaves nothing listening, so the HTTP failure surfaces as
        // 10002.
        service.stop();
        assertEquals("10002", call(AuthHelper::initJiYanSDK).code());
    }
}
