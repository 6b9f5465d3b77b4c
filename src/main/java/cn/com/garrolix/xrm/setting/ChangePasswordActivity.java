/*
 * Reads four fields, checks them locally, then posts user code, old and new password to
 * api/portaluser/changepassword under the stored server URL. AndroidDeferredManager runs the
 * blocking request off the main thread and delivers the done or fail callback back on it, while a
 * waiting dialog covers the screen. Both callbacks dismiss that dialog before they report
 * anything. changePassword uses the EditText fields that initViews looks up, so it depends on
 * initViews having run.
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * Changes a user's password on the server: user code, old password and the new one twice. The
 * server checks the old password.
 */
public class ChangePasswordActivity extends BaseActivity {

    private EditText edtUserCode;
    private EditText edtOldPassword;
    private EditText edtNewPassword;
    private EditText edtConfirmPassword;
    private WaitingDialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the layout goes to processException instead of crashing
        // onCreate.
        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void initViews() {
        edtUserCode = findViewById(R.id.edt_user_code);
        edtOldPassword = findViewById(R.id.edt_old_password);
        edtNewPassword = findViewById(R.id.edt_new_password);
        edtConfirmPassword = findViewById(R.id.edt_confirm_password);
        // Touching outside doesn't close the dialog while the request is pending.
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        // All four values are trimmed, so spaces around a password are not sent, and a field of
        // only spaces counts as empty.
        String userCode = edtUserCode.getText().toString().trim();
        String oldPassword = edtOldPassword.getText().toString().trim();
        String newPassword = edtNewPassword.getText().toString().trim();
        String confirmPassword = edtConfirmPassword.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(userCode) || StringUtils.isNullOrEmpty(oldPassword)
                || StringUtils.isNullOrEmpty(newPassword) || StringUtils.isNullOrEmpty(confirmPassword)) {
            ToastUtils.shortToast(this, getString(R.string.change_password_empty));
            return;
        }
        // The confirmation only guards against a typo and is never sent; the body holds just three
        // keys.
        if (!newPassword.equals(confirmPassword)) {
            ToastUtils.shortToast(this, getString(R.string.change_password_mismatch));
            return;
        }
        // The map and URL are final because the Callable below, which runs on another thread,
        // reads them.
        final Map<String, String> body = new HashMap<>();
        body.put("UserCode", userCode);
        body.put("OldPassword", oldPassword);
        body.put("NewPassword", newPassword);
        // The path is appended directly, which relies on the stored server URL ending in "/", as
        // ChangeServerUrlActivity stores it.
        final String url = AppUtils.getServerUrl(this) + "api/portaluser/changepassword";
        mWaitingDialog.setMessage(getString(R.string.change_password_sending));
        mWaitingDialog.show();
        new AndroidDeferredManager().when(new Callable<RestResponse>() {
            @Override
            public RestResponse call() throws Exception {
                // A blocking post is allowed here because this Callable runs off the main thread;
                // a thrown exception ends in the fail callback.
                return getRestClient().postSync(url, body, RestResponse.class);
            }
        }).done(new DoneCallback<RestResponse>() {
            @Override
            public void onDone(RestResponse response) {
                mWaitingDialog.dismiss();
                // ErrorCode 0 is the only success; a null response shows the generic failure text,
                // and any other code shows the server's Message.
                if (response == null || response.getErrorCode() != 0) {
                    ToastUtils.shortToast(ChangePasswordActivity.this, response == null
                            ? getString(R.string.change_password_failed) : response.getMessage());
                    return;
                }
                ToastUtils.shortToast(ChangePasswordActivity.this, getString(R.string.change_password_done));
                // Closing the screen on success returns the user to the page that opened it.
                finish();
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                mWaitingDialog.dismiss();
                // Network and parse errors go to BaseActivity's shared processException handler.
                processException(throwable);
            }
        });
    }
}
