/*
 * Drives every public entry point of jiyan.AuthHelper on a phone that breaks one precondition and
 * expects the refusal code for it. It also tests the operator mapping and the daily login counter
 * directly. expectEverywhere runs the four entry points through PhoneTestCase.call and also
 * requires a non-empty message. The first five logins only need to answer with a code other than
 * 90008.
 */
package com.ixrenix.jiyansdk.jiyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.ixrenix.jiyansdk.PhoneTestCase;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.NetworkInfo;
import com.ixrenix.jiyansdk.utils.OperatorType;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The checks that jiyan.AuthHelper runs before it hands a call to the SIM's operator.
 */
public class ChecksTest extends PhoneTestCase {
    /**
     * Each takes only the callback, so initJiYanSDK here is its one-argument form.
     */
    private static final List<Consumer<CompletionCallback>> ENTRY_POINTS = Arrays.asList(
            AuthHelper::initJiYanSDK, AuthHelper::preLogin, AuthHelper::getAccessToken, AuthHelper::oneClickLogin);

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void expectEverywhere(String code) throws InterruptedException {
        for (Consumer<CompletionCallback> entryPoint : ENTRY_POINTS) {
            Answer answer = call(entryPoint);
            assertEquals(code, answer.code());
            // JiYanException fills an empty message from its code table, so this holds for 10001,
            // 10003 and 10004.
            assertFalse(answer.error.getMessage().isEmpty());
        }
    }

    @Test
    public void noNetworkWifiAndNoSimOrOtherOperatorAreRefused() throws InterruptedException {
        assertEquals("CMCC", OperatorType.getString(NetworkInfo.getOperatorType()));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi transport on the active network makes NetworkInfo answer WIFI, which every entry
        // point refuses with 10003.
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), wifi);
        expectEverywhere("10003");
        // With the active network info cleared, every entry point is expected to answer 10001
        // instead.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        expectEverywhere("10001");
    }

    @Test
    public void simOfNoneOfTheThreeOperatorsIsRefused() throws InterruptedException {
        // An operator code outside the three lists is UNKNOW and refused with 10004, the same code
        // as no SIM at all.
        sim("31026");
        expectEverywhere("10004");
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(OperatorType.NOSIM, NetworkInfo.getOperatorType());
        assertEquals("", OperatorType.getString(NetworkInfo.getOperatorType()));
        expectEverywhere("10004");
    }

    @Test
    public void operatorsAreTakenFromTheSimOperatorCode() {
        String[][] codes = {{"46000", "46002", "46004", "46007", "46008"}, {"46001", "46006", "46009"}, {"46003", "46005", "46011"}};
        OperatorType[] operators = {OperatorType.CMCC, OperatorType.CUCC, OperatorType.CTCC};
        for (int i = 0; i < operators.length; i++) {
            for (String code : codes[i]) {
                sim(code);
                assertEquals(code, operators[i], NetworkInfo.getOperatorType());
            }
        }
        // Not in any list, so it maps to UNKNOW, which getString turns into "".
        sim("46010");
        assertEquals(OperatorType.UNKNOW, NetworkInfo.getOperatorType());
        assertEquals("", OperatorType.getString(OperatorType.UNKNOW));
    }

    @Test
    public void simOfAnotherOperatorThanAtInitIsRefused() throws InterruptedException {
        assertNull(call(c -> AuthHelper.initJiYanSDK("appId", "appKey", "appSecret", c)).error);
        // After init stored CMCC, this code maps to CTCC and disagrees with the init operator,
        // which is answered with 90002.
        sim("46011");
        assertEquals("90002", call(AuthHelper::getAccessToken).code());
        assertEquals("90002", call(AuthHelper::oneClickLogin).code());
    }

    @Test
    public void sixthOneClickLoginOfTheDayIsRefused() throws InterruptedException {
        assertNull(call(c -> AuthHelper.initJiYanSDK("appId", "appKey", "appSecret", c)).error);
        for (int i = 0; i < 5; i++) {
            assertNotEquals("90008", call(AuthHelper::oneClickLogin).code());
        }
        Answer sixth = call(AuthHelper::oneClickLogin);
        assertEquals("90008", sixth.code());
        assertTrue(sixth.error.getMessage().contains("5次"));
    }

    @Test
    public void loginCountStartsAgainOnANewDay() {
        // With limit 2, counts 0 and 1 pass and write 1 and 2; the third call sees 2 and fails.
        assertTrue(com.ixrenix.jiyansdk.AuthHelper.loginCountCheck(context, 2));
        assertTrue(com.ixrenix.jiyansdk.AuthHelper.loginCountCheck(context, 2));
        assertFalse(com.ixrenix.jiyansdk.AuthHelper.loginCountCheck(context, 2));
        // Rewriting the stored day to a past day makes the next check treat the count as zero.
        context.getSharedPreferences("com.ixrenix.jiyansdk.login_count", Context.MODE_PRIVATE).edit().putString("day", "20261214").commit();
        assertTrue(com.ixrenix.jiyansdk.AuthHelper.loginCountCheck(context, 2));
        // The count is now 1 after the new day's first pass, so a limit of 1 refuses.
        assertFalse(com.ixrenix.jiyansdk.AuthHelper.loginCountCheck(context, 1));
    }
}
