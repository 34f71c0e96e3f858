/*
 * One-entry map, method set to relogin, that becomes the relogin log record's JSON.
 */
package com.pelnetro.smartaccesssdk;

import java.util.HashMap;

class ReloginRequest extends HashMap<String,String> {

    final AuthManager authManager;

    ReloginRequest(AuthManager authManager) {

        this.authManager = authManager;

        put("method", "relogin");
    }
}
