/*
 * Base for Robolectric tests that points the SDK at the test application before each test. It
 * wipes GlobalAuthInfo, restores the login limit, drops mobile.AuthHelper's cached helper, and
 * gives the phone a line number and a SIM. Subclasses change the SIM with sim() and run
 * asynchronous SDK calls with call(), which pumps the main Looper until the answer arrives.
 */
package com.ixrenix.jiyansdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixrenix.jiyansdk.ui.CustomUIConfig;
import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

/**
 * Robolectric plays a phone on cellular data with a China Mobile SIM and a line number; the app
 * has handed in its Context and starts with no SDK state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestCase {
    protected static final String LINE_NUMBER = "13812345678";
    protected static final String MASKED_NUMBER = "138****5678";

    protected Context context;

    @Before
    public void setUpPhone() {
        context = RuntimeEnvironment.getApplication();
        ApplicationContext.context = context;
        // Static SDK state would otherwise carry from one test to the next, e.g. an initOpType
        // from an earlier init.
        GlobalAuthInfo.clean();
        CustomUIConfig.loginCountLimit = 5;
        // mobile.AuthHelper keeps China Mobile's helper, made with the Context of its first use
        ReflectionHelpers.setStaticField(com.ixrenix.jiyansdk.mobile.AuthHelper.class, "genAuthnHelper", null);
        com.ixrenix.jiyansdk.mobile.AuthHelper.setTimeout(8);
        shadowOf(telephony()).setLine1Number(LINE_NUMBER);
        // Maps to CMCC in NetworkInfo, the operator ChecksTest confirms first.
        sim("46000");
    }

    protected TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    protected void sim(String operator) {
        shadowOf(telephony()).setSimOperator(operator);
    }

    protected static class Answer {
        public Object data;
        public JiYanException error;
        boolean done;

        public String code() {
            return error == null ? null : error.getCode();
        }
    }

    /**
     * Calls the SDK and waits for its answer, which must reach the callback on the main thread.
     */
    protected static Answer call(Consumer<CompletionCallback> sdkCall) throws InterruptedException {
        final Answer answer = new Answer();
        sdkCall.accept(new CompletionCallback() {
            @Override
            public <T> void handler(T data, JiYanException exception) {
                // If a callback arrives on another thread, this assertion fails there and done
                // stays false, so the test fails on "answered" after the deadline.
                assertTrue("answered on the main thread", Looper.myLooper() == Looper.getMainLooper());
                answer.data = data;
                answer.error = exception;
                answer.done = true;
            }
        });
        // Idling the main Looper runs callbacks posted from request threads; the 10-second cap
        // keeps a silent SDK from hanging the test.
        for (long deadline = System.currentTimeMillis() + 10000; !answer.done && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("answered", answer.done);
        return answer;
    }
}
