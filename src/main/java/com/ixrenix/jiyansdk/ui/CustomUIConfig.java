/*
 * Holds one public mutable setting; PhoneTestCase puts it back to 5 before every test.
 */
package com.ixrenix.jiyansdk.ui;

public class CustomUIConfig {
    /**
     * One-click logins a day that the app allows on this phone.
     */
    public static int loginCountLimit = 5;
}
