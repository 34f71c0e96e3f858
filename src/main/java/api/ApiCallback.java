package api;

import com.pelnetro.smartaccesssdk.ApiResult;

public interface ApiCallback {
    void onResult(ApiResult result);
}
