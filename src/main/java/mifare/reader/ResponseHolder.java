/*
 * Mutable result of one HTTP request: success flag, HTTP status code (0 until one is known) and
 * the JSON body. The package-private constructor means only this package creates instances.
 */
package mifare.reader;

import org.json.JSONObject;

public class ResponseHolder {

    private boolean success;

    private int errorCode = 0;

    private JSONObject data = null;

    ResponseHolder() {}

    public JSONObject getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }


}
