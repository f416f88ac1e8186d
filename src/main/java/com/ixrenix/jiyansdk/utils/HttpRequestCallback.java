/*
 * Gets either onFailure or onResponse, once per request, on HttpRequest's thread.
 */
package com.ixrenix.jiyansdk.utils;

public interface HttpRequestCallback {
    void onFailure(Exception e);

    void onResponse(String response);
}
