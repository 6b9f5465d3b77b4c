/*
 * Retrofit callback that turns a transport success into an app-level one. A 2xx body is serialized
 * back to JSON with Gson and read as a Bean_Response envelope. It is passed on to onSuccess only
 * if the envelope exists, its error code is 0 and its data is non-null. Every other outcome,
 * including network failure, goes to onFail, which logs and shows a centred toast.
 */
package cn.com.garrolix.corelib.webservice;

import android.util.Log;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            // Re-serializing the already converted body lets the envelope fields be read whatever
            // type T is; onSuccess still receives the original response, not the parsed envelope.
            String responseJson = new Gson().toJson(response.body());
            Bean_Response<T> data = JsonUtils.parseObject(responseJson, Bean_Response.class);
            if (data == null) {
                onFail(call, null, response, "Bean_Response<T> Object is NULL");
                return;
            }
            if (data.getErrorCode() != 0) {
                onFail(call, null, response, data.getMessage());
                return;
            }
            if (data.getData() == null) {
                onFail(call, null, response, "Bean_Response<T> Data is NULL");
                return;
            }
            onSuccess(call, response);
        } else {
            onFail(call, null, response, response.message());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFail(call, t, null, null);
    }

    public abstract void onSuccess(Call<T> call, Response<T> response);

    /**
     * Called either with a Throwable and no response (from onFailure) or with a response and no
     * Throwable (from onResponse); the null check on response picks the branch, so overrides
     * should keep that pairing.
     */
    protected void onFail(Call<T> call, Throwable t, Response<T> response, String message) {
        if (response == null) {
            Log.e(TAG, "onFail: " + t.getMessage());
            ToastUtils.shortToastCenter(CorelibApplication.getContext(), t.getMessage());
        } else {
            String responseJsonError = "onFail: Code:" + response.code() + "\n Message:" + message;
            Log.e(TAG, responseJsonError);
            ToastUtils.shortToastCenter(CorelibApplication.getContext(), responseJsonError);
        }
    }
}
