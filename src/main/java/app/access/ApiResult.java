/*
 * Mutable result holder passed to ResultCallback: a success flag, a count (0 by default) and an
 * optional JSON body (null by default).
 */
package app.access;

import org.json.JSONObject;

public class ApiResult {
    private int count = 0;
    private boolean success;
    private JSONObject json = null;

    /**
     * Package-private, so only classes in app.access create results.
     */
    ApiResult() {
    }

    public JSONObject getJson() {
        return this.json;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
