/*
 * Takes a server address, makes it end in "/", and probes it in the background through
 * AndroidDeferredManager while a waiting dialog shows. Only an answer with ErrorCode 0 stores the
 * address, turns diy mode on, resets the stored H5 version and closes the screen. Any other
 * outcome leaves the stored settings as they were and only shows a toast.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.rest.RestResponse;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;

import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * The user's own server: the typed address is checked on the server (api/app/connect) and then
 * stored as the server URL in diy mode, so the login no longer asks for a rent code.
 */
public class ChangeServerUrlActivity extends BaseActivity {

    private EditText edtServerUrl;
    private WaitingDialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_server_url;
    }

    @Override
    protected void initViews() {
        edtServerUrl = findViewById(R.id.edt_server_url);
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.btn_save_server_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveServerUrl();
            }
        });
    }

    private void saveServerUrl() {
        String url = edtServerUrl.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(url)) {
            ToastUtils.shortToast(this, getString(R.string.server_url_hint));
            return;
        }
        final String serverUrl = url.endsWith("/") ? url : url + "/";
        mWaitingDialog.setMessage(getString(R.string.server_url_checking));
        mWaitingDialog.show();
        new AndroidDeferredManager().when(new Callable<RestResponse>() {
            @Override
            public RestResponse call() throws Exception {
                // A blocking GET, run off the main thread by the deferred manager; it uses the
                // final serverUrl captured from the enclosing method.
                return getRestClient().getObjectSync(serverUrl + "api/app/connect", RestResponse.class);
            }
        }).done(new DoneCallback<RestResponse>() {
            @Override
            public void onDone(RestResponse response) {
                mWaitingDialog.dismiss();
                if (response == null || response.getErrorCode() != 0) {
                    // A null response or an empty server Message falls back to the unreachable
                    // text, so the toast still has something to say.
                    ToastUtils.shortToast(ChangeServerUrlActivity.this, response == null || StringUtils.isNullOrEmpty(response.getMessage())
                            ? getString(R.string.server_url_unreachable) : response.getMessage());
                    return;
                }
                // The URL, the diy state and the version reset are written only after a successful
                // probe, so a failed check keeps the old server.
                AppUtils.setServerUrl(ChangeServerUrlActivity.this, serverUrl);
                AppUtils.setDiyServerState(ChangeServerUrlActivity.this, true);
                // Another server has its own H5 package.
                AppUtils.setHtmlVersionCode(ChangeServerUrlActivity.this, "0.0.0.0");
                ToastUtils.shortToast(ChangeServerUrlActivity.this, getString(R.string.server_url_saved));
                finish();
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                mWaitingDialog.dismiss();
                // Unlike the password screen, a thrown error only shows the unreachable toast and
                // does not go to processException.
                ToastUtils.shortToast(ChangeServerUrlActivity.this, getString(R.string.server_url_unreachable));
            }
        });
    }
}
