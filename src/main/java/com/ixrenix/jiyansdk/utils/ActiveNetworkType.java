/*
 * What NetworkInfo reports as the active network; UNKNOW covers having none.
 */
package com.ixrenix.jiyansdk.utils;

public enum ActiveNetworkType {
    UNKNOW, WIFI, CELLULAR
}
