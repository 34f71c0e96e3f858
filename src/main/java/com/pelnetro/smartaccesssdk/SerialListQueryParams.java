/*
 * Builds a one-entry parameter map where "deviceSerialNumber" holds the quoted list string, for
 * example "[A, B]", or an empty string when omitList is true.
 */
package com.pelnetro.smartaccesssdk;

import java.util.ArrayList;
import java.util.HashMap;

class SerialListQueryParams extends HashMap<String, String> {
    final AccessLogicMachine outer;
    final boolean omitList;
    final ArrayList list;

    SerialListQueryParams(AccessLogicMachine outer, boolean omitList, ArrayList list) {
        super();
        this.outer = outer;
        this.omitList = omitList;
        this.list = list;

        put("deviceSerialNumber", omitList ? "" : "\"" + list.toString() + "\"");
    }
}
