/*
 * Each step starts from the previous step's callback, which runs when the test thread idles the
 * main Looper. The loop ends once a callback sets finished, after an error or after the last step,
 * and only then is the service stopped.
 */
package com.ixrenix.jiyansdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixrenix.jiyansdk.jiyan.AuthHelper;
import com.ixrenix.jiyansdk.utils.ApplicationContext;
import com.ixrenix.jiyansdk.utils.CompletionCallback;
import com.ixrenix.jiyansdk.utils.JiYanException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkservice.SdkService;

/**
 * Plays the app and the phone: a SIM of -Doperator (46000 China Mobile by default, 46001 China
 * Unicom, 46011 China Telecom) with the line number -DlineNumber, on cellular data, as Robolectric's
 * phone is unless told otherwise. It inits the SDK from the service, then asks for an access token,
 * pre-logs in and logs in, each after the one before has answered, and prints what each callback
 * got.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set inside callbacks that run while the test thread idles the main Looper, then read by the
     * wait loop.
     */
    private boolean finished;

    @Test
    public void run() throws Exception {
        String lineNumber = System.getProperty("lineNumber", "13912345678");
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // NetworkInfo reads the SIM operator set here, so -Doperator chooses which operator the
        // calls go to.
        shadowOf(telephony).setSimOperator(System.getProperty("operator", "46000"));
        shadowOf(telephony).setLine1Number(lineNumber);
        ApplicationContext.context = app;

        // register ties this package name to the credentials that init with "DEFAULT_APP_INFO"
        // loads, as InitTest checks.
        SdkService service = SdkService.start(lineNumber);
        service.register(app.getPackageName(), "exampleAppId", "exampleAppKey", "exampleAppSecret");

        // Passing "DEFAULT_APP_INFO" for all three makes init fetch the registered credentials for
        // this package instead of using the values as given.
        AuthHelper.initJiYanSDK("DEFAULT_APP_INFO", "DEFAULT_APP_INFO", "DEFAULT_APP_INFO", then("initJiYanSDK", new Runnable() {
            @Override
            public void run() {
                AuthHelper.getAccessToken(then("getAccessToken", new Runnable() {
                    @Override
                    public void run() {
                        AuthHelper.preLogin(then("preLogin", new Runnable() {
                            @Override
                            public void run() {
                                AuthHelper.oneClickLogin(then("oneClickLogin", null));
                            }
                        }));
                    }
                }));
            }
        }));
        // There is no deadline here, so a call that never answers keeps the test running.
        while (!finished) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        service.stop();
    }

    /**
     * A callback that prints the answer, then makes the next call, or finishes after an error.
     */
    private CompletionCallback then(final String call, final Runnable next) {
        return new CompletionCallback() {
            @Override
            public <T> void handler(T data, JiYanException exception) {
                if (exception != null) {
                    System.out.println(call + ": error " + exception.getCode() + " " + exception.getMessage());
                } else {
                    System.out.println(call + ": " + data);
                }
                // An error stops the chain even when a next step exists, and a null next marks the
                // last step.
                if (exception == null && next != null) {
                    next.run();
                } else {
                    finished = true;
                }
            }
        };
    }
}
