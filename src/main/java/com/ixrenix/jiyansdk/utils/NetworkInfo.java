/*
 * Reads the active network type and the SIM's operator through system services of
 * ApplicationContext.context, which must be set before either call.
 */
package com.ixrenix.jiyansdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

public class NetworkInfo {

    public static ActiveNetworkType getActiveNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
        if (capabilities == null) {
            return ActiveNetworkType.UNKNOW;
        }
        // Any network with capabilities but no Wi-Fi transport, Ethernet included, counts as
        // CELLULAR. One that also has Wi-Fi counts as WIFI.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? ActiveNetworkType.WIFI : ActiveNetworkType.CELLULAR;
    }

    /**
     * Maps the SIM operator (MCC+MNC) to one of the three Chinese operators.
     */
    public static OperatorType getOperatorType() {
        TelephonyManager tm = (TelephonyManager) ApplicationContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM that is absent, locked or not yet ready gives NOSIM before its operator is read.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return OperatorType.NOSIM;
        }
        // String.valueOf turns a null operator into "null", which falls to UNKNOW instead of
        // failing the switch.
        switch (String.valueOf(tm.getSimOperator())) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return OperatorType.CMCC;
            case "46001":
            case "46006":
            case "46009":
                return OperatorType.CUCC;
            case "46003":
            case "46005":
            case "46011":
                return OperatorType.CTCC;
            default:
                return OperatorType.UNKNOW;
        }
    }
}
