/*
 * Map of the failed request's url with the backend's startTime and endTime in seconds and their
 * difference, e.g. 100 and 103 give 3.
 */
package com.pelnetro.smartaccesssdk;

import java.util.HashMap;

class TimingInfo extends HashMap<String,Object> {

    final ResponseHandlerTask task;

    TimingInfo(ResponseHandlerTask task) {

        this.task = task;

        put("url", task.url);
        put("startTime", task.backend.startTime);
        put("endTime", task.backend.endTime);
        put("difference", task.backend.endTime -task.backend.startTime);

    }

}
