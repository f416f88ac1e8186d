/*
 * Stand-in for China Mobile's quick-login SDK (quick_login_android_5.9.6), which no registry serves:
 * the listener through which GenAuthnHelper answers. See the README.
 */
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject response);
}
