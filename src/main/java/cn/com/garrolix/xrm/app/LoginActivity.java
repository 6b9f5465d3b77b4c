/*
 * Drives the login screen: it checks a tenant code, a user name and a password, then runs a chain
 * of background steps on AndroidDeferredManager before it opens the main web view. With the
 * custom-server setting off, onClick first looks up a server URL for the tenant code in
 * getServerUrl, which then calls updateAPP. With it on, onClick goes straight to updateAPP.
 * updateAPP checks for an app update and hands on to login, which authenticates, fills CurrentUser
 * and GlobalKeeper and saves a SystemUserModel record. The text watchers and focus listeners share
 * two content flags, the clear icons and the login button background, and the order in which
 * initViews fills fields and attaches watchers decides which prefills clear or restore the
 * password.
 */
package cn.com.garrolix.xrm.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.corelib.ocr.VCard;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;
import cn.com.garrolix.xrm.keeper.GlobalKeeper;
import cn.com.garrolix.xrm.setting.ChangePasswordActivity;
import cn.com.garrolix.xrm.setting.ChangeServerUrlActivity;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.RentUserInfo;
import cn.com.garrolix.xrm.user.ServerUrlContainer;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.SoftKeyBoardListener;
import cn.com.garrolix.xrm.util.StatusBarUtils;
import cn.com.garrolix.xrm.version.VersionDialog;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.version.VersionModel;

import java.util.Date;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;
import org.json.JSONException;

/**
 * Implements View.OnClickListener only for the login button; every other view gets an anonymous
 * listener in initViews.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtUserName;
    private EditText edtPassword;
    private EditText edtRentCode;
    private RelativeLayout mRootLayout;
    private CheckBox chkRememberPassword;
    private ImageView imgSystemSetting;
    private WaitingDialog mWaitingDialog;
    private Button btnLogin;
    private ImageView imgAvatar;

    private ImageView showOrNotPassword;
    private View rentCodeView;
    private View userNameView;
    private View passwordView;
    private RelativeLayout rentCodeRelativeLayout;
    private RelativeLayout userNameRelativeLayout;
    private RelativeLayout passwordRelativeLayout;
    private RelativeLayout showOrNotPasswordRelativeLayout;
    /**
     * Counts timeout retries in login's fail callback. This class only ever increments it, so
     * every login attempt made while this activity lives draws on the same retry budget.
     */
    private int mLogincount = 0;
    /**
     * True while the password is shown as plain text; the eye icon's listener flips it.
     */
    private boolean isOpenEye = false;
    /**
     * The user name and password watchers set these from whether each field is non-empty, and
     * loginButtonChangeBackground reads both.
     */
    private Boolean isUserNameContent = false;
    private Boolean isPasswordContent = false;

    private LinearLayout edtLinearLayout;
    private RelativeLayout mTopLayout;


    private SoftKeyBoardListener mSoftKeyBoardListener; //监听键盘弹回或者弹出

    /**
     * Status bar styling is applied before super.onCreate. Any exception thrown while the content
     * view is set up is passed to processException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        //透明状态栏
        StatusBarUtils.transparencyBar(this);
        //状态栏颜色
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true);
        //状态栏文字颜色（true亮色）
        StatusBarUtils.setStatusBarTextColor(this, true);

        super.onCreate(savedInstanceState);
        try {

            setContentView();

        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    /**
     * Looks up the views, wires the listeners, prefills the tenant code and the last user name,
     * and builds the waiting dialog. The place of each prefill relative to the watchers matters,
     * as noted below.
     */
    @Override
    protected void initViews() {


        edtUserName = findViewById(R.id.edt_username);
        edtPassword = findViewById(R.id.edt_password);
        edtRentCode = findViewById(R.id.edt_rentcode);
        mRootLayout = findViewById(R.id.relative_login_activity);
        mSoftKeyBoardListener = new SoftKeyBoardListener(this);
        // A tap on empty space in the root layout hides the soft keyboard.
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView()
                            .getWindowToken(), 0);
                }
            }
        });
        chkRememberPassword = findViewById(R.id.chk_remember_password);
        btnLogin = findViewById(R.id.btn_login);
        // The button starts on login_button_focused. loginButtonChangeBackground switches it to
        // login_button_normal only once both the user name and the password have text.
        btnLogin.setBackgroundResource(R.drawable.login_button_focused);
        showOrNotPassword = findViewById(R.id.showOrNotPassword);
        imgSystemSetting = findViewById(R.id.txt_system_setting);
        rentCodeView = findViewById(R.id.view_rentcode);
        userNameView = findViewById(R.id.view_username);
        passwordView = findViewById(R.id.view_password);
        rentCodeRelativeLayout = findViewById(R.id.relative_rentcode_delete);
        userNameRelativeLayout = findViewById(R.id.relative_username_delete);
        passwordRelativeLayout = findViewById(R.id.relative_password_delete);
        showOrNotPasswordRelativeLayout = findViewById(R.id.relative_show_or_not_password);
        edtLinearLayout = findViewById(R.id.layout_username_pwd);
        mTopLayout = findViewById(R.id.top);

        TextView txtChangePassword = findViewById(R.id.txt_change_password);

        showOrNotPasswordRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps between masked and plain-text display. The cursor is moved back to the end
                // after each swap so typing continues after the last character.
                if (isOpenEye) {
                    showOrNotPassword.setImageResource(R.mipmap.close_eyes);
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    edtPassword.setSelection(edtPassword.getText().length());
                    isOpenEye = false;
                } else {
                    showOrNotPassword.setImageResource(R.mipmap.open_eyes);
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    edtPassword.setSelection(edtPassword.getText().length());
                    isOpenEye = true;
                }
            }
        });

        imgSystemSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangeServerUrlActivity();
            }
        });

        txtChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangePasswordActivity();
            }
        });

        btnLogin.setOnClickListener(this);

        // The tenant code is prefilled from the stored mapping for the current server URL, but
        // only when the custom-server setting is off. This runs before the tenant watcher below is
        // attached, so the prefill does not wipe the user name and password.
        if (AppUtils.getConfigDiyserverState(LoginActivity.this) == false) {
            String code = RentUserInfo.getRentCode(AppUtils.getServerUrl(this));
            edtRentCode.setText(code);
        }
        // The watcher is attached before the last user name is filled in further down. That
        // prefill therefore runs UserNameTextWatcher and can restore a remembered password.
        edtUserName.addTextChangedListener(new UserNameTextWatcher());
        edtRentCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any tenant change clears both credentials. Clearing the user name fires
                // UserNameTextWatcher, which clears the password again and unchecks
                // remember-password.
                edtPassword.setText("");
                edtUserName.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The clear icon shows only while the field has both text and focus.
                if(edtRentCode.getText().toString().length()>0 && edtRentCode.isFocused()){
                    rentCodeRelativeLayout.setVisibility(View.VISIBLE);
                }else{
                    rentCodeRelativeLayout.setVisibility(View.GONE);
                }

            }
        });
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if(edtPassword.getText().toString().length()>0 && edtPassword.isFocused()){
                    passwordRelativeLayout.setVisibility(View.VISIBLE);
                }else{
                    // The password clear icon uses INVISIBLE rather than GONE, so it keeps its
                    // space in the layout.
                    passwordRelativeLayout.setVisibility(View.INVISIBLE);
                }

                if(edtPassword.getText().toString().length()>0){
                    isPasswordContent=true;
                }else{
                    isPasswordContent=false;
                }

                // The button background is recomputed after every password edit, including the
                // clears and refills made by the other watchers.
                loginButtonChangeBackground();

            }
        });

        // 读取上次登陆过的用户
        SystemUserModel lastLoginUser = SystemUserModel.getLastLoginSystemUser();

        // Filling in the last user's code fires UserNameTextWatcher, which reloads the password if
        // that user chose to remember it.
        if (lastLoginUser != null) {

            edtUserName.setText(lastLoginUser.getSystemUserCode());
            if (!StringUtils.isNullOrEmpty(lastLoginUser.getAvatar())) {
                String imgUrl = AppUtils.getServerUrl(LoginActivity.this) + lastLoginUser.getAvatar();
            }
        }

        mWaitingDialog = new WaitingDialog(this);
        // An outside tap can't dismiss the waiting dialog, so it stays up through the whole chain
        // until a callback dismisses it.
        mWaitingDialog.setCanceledOnTouchOutside(false);
        txtChangePassword.setTextColor(Color.argb(130, 0, 153, 255));
        // Each focus listener recolours its field's underline. On focus it shows the clear icon
        // only if the field already has text, and losing focus always hides the icon.
        edtRentCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    rentCodeView.setBackgroundColor(Color.parseColor("#006395"));
                    if(edtRentCode.getText().toString().length()>0){
                        rentCodeRelativeLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    rentCodeRelativeLayout.setVisibility(View.GONE);
                    rentCodeView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });
        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    passwordView.setBackgroundColor(Color.parseColor("#006395"));
                    if(edtPassword.getText().toString().length()>0){
                        passwordRelativeLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    passwordRelativeLayout.setVisibility(View.INVISIBLE);
                    passwordView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });
        edtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    userNameView.setBackgroundColor(Color.parseColor("#006395"));
                    if(edtUserName.getText().toString().length()>0){
                        userNameRelativeLayout.setVisibility(View.VISIBLE);
                    }
                }else{
                    userNameRelativeLayout.setVisibility(View.GONE);
                    userNameView.setBackgroundColor(Color.parseColor("#E8E8E8"));
                }
            }
        });
        // A clear icon sets its field to null, which fires that field's watcher like any other
        // edit.
        rentCodeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   edtRentCode.setText(null);
            }
        });
        userNameRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtUserName.setText(null);
            }
        });
        passwordRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtPassword.setText(null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 10001) {
                final VCard card = data.getParcelableExtra("result");
                AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
                        JsonUtils.toJSONString(card)
                ).create();
                alertDialog.show();

            }
        }
    }

    /*
    登陆按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // Hides the keyboard, then checks the fields in order and stops at the first empty one
        // with a toast. The values are trimmed, so a password made only of spaces counts as empty.
        try {

            // 收起软键盘
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }


            // A null Editable ends the click silently, with no message.
            Editable editableRentCode = edtRentCode.getText();
            if (editableRentCode == null) {
                return;
            }

            Editable editableUserName = edtUserName.getText();
            if (editableUserName == null) {
                return;
            }

            Editable editablePassword = edtPassword.getText();
            if (editablePassword == null) {
                return;
            }

            //租户编号校验
            String rentCode = editableRentCode.toString().trim();
            // The tenant code is required only when the custom-server setting is off. With the
            // setting on, an empty code is accepted because getServerUrl is skipped.
            if (AppUtils.getConfigDiyserverState(LoginActivity.this) == false && StringUtils.isNullOrEmpty(rentCode)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.rentcode_hint), Toast.LENGTH_SHORT).show();
                return;
            }

            //用户名校验
            String userName = editableUserName.toString().trim();
            if (StringUtils.isNullOrEmpty(userName)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.username_hint), Toast.LENGTH_SHORT).show();
                return;
            }

            //密码校验
            String password = editablePassword.toString().trim();
            if (StringUtils.isNullOrEmpty(password)) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.password_hint), Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog opened here stays up through getServerUrl and updateAPP; login reuses it
            // and changes its message.
            mWaitingDialog.setTitle("提示");
            mWaitingDialog.setMessage("正在检查更新...");
            mWaitingDialog.show();
            btnLogin.setBackgroundResource(R.drawable.login_button_focused);

            // With the custom-server setting off, getServerUrl looks up and stores the server URL,
            // then calls updateAPP. With it on, the stored URL is used and updateAPP runs
            // directly.
            if (AppUtils.getConfigDiyserverState(LoginActivity.this) == false) {
                getServerUrl(rentCode, userName, password);
            } else {
                updateAPP(userName, password);
            }

        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    public void onBackPressed() {

        // Back is routed to BaseActivity's onBackDoublePressed instead of the default behaviour,
        // which finishes the activity.
        onBackDoublePressed();
    }

    /**
     * Runs authentication and user setup in a background Callable; AndroidDeferredManager delivers
     * the done and fail callbacks on the UI thread.
     */
    private void login(final String userName, final String password) {

        // updateAPP may have dismissed the dialog before it showed the version dialog, so the
        // dialog is reopened here.
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
        mWaitingDialog.setMessage("正在登录...");

        AndroidDeferredManager adm = new AndroidDeferredManager();
        adm.when(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                AccessTokenModel token = AuthenticationManager.getInstance(LoginActivity.this)
                        .authSync(userName, password);
                if (token == null) {
                    // No token and no refusal: the fail callback below shows a data error.
                    throw new Exception("获取数据发生错误！");
                }
                if (token.getError_msg() != null) {
                    // A refused login: the fail callback below shows the server's error_description.
                    throw new Exception(new org.json.JSONObject().put("error_description", token.getError_msg()).toString());
                }
                // The tokens go into CurrentUser first. GlobalKeeper.setTokenInfo must run before
                // getTokenRefreshTime is read, so that the refresh time comes from this token.
                CurrentUser.getInstance().setToken(token.getAccessToken());
                CurrentUser.getInstance().setRefreshToken(token.getRefreshToken());
                GlobalKeeper.setTokenInfo(token);
                CurrentUser.getInstance().setRefreshTokenTime(GlobalKeeper.getTokenRefreshTime());
                CurrentUser.getInstance().setExpiresIn(token.getExpiresIn());

                RemoteUserModel remoteUser = UserManager.getInstance(LoginActivity.this).fetchUserInfo();
                // Two checks reject the account with the same message: canLoginApp returning
                // false, or a user role of 0. The fail callback matches that exact text and shows
                // it unchanged.
                if (remoteUser.canLoginApp() == false) {
                    //是否允许登录APP
                    throw new Exception("当前账号不允许登录APP，请联系系统管理员!");
                }
                if (remoteUser.getUserRole() == 0) {
                    throw new Exception("当前账号不允许登录APP，请联系系统管理员!");
                }
                String authenticatedUserId = remoteUser.getUserId();
                String authenticatedUserName = remoteUser.getUsername();

                // Any HTML5 update runs here on the background thread, so the main view opens only
                // after it finishes.
                VersionManager.getInstance(LoginActivity.this).updateHtml5IfNecessary();

                SystemUserModel loginSystemUser = new SystemUserModel();
                loginSystemUser.setSystemUserId(authenticatedUserId);
                loginSystemUser.setSystemUserCode(userName);
                // The password is saved only when remember-password is checked. Otherwise an empty
                // string is stored with isRememberPassword false, so UserNameTextWatcher won't
                // restore it.
                if (chkRememberPassword.isChecked()) {
                    loginSystemUser.setPassword(password);
                    loginSystemUser.setRememberPassword(true);
                } else {
                    loginSystemUser.setPassword("");
                    loginSystemUser.setRememberPassword(false);
                }
                loginSystemUser.setAvatar(remoteUser.getAvatarUrl());
                loginSystemUser.setLoginTime(new Date());
                loginSystemUser.setLogOff(0);

                // The record is keyed by the user code as typed, which is what UserNameTextWatcher
                // looks up later. The display name set below comes from the server.
                SystemUserModel.save(loginSystemUser);

                CurrentUser.getInstance().setId(authenticatedUserId);
                CurrentUser.getInstance().setName(authenticatedUserName);
                CurrentUser.getInstance().setWaterMarkEntity(remoteUser.getWaterMark());
                return null;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }

                // finish removes the login screen, so Back from the main view does not return
                // here.
                gotoMainActivity();
                finish();
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                // Every failure first restores login_button_normal and closes the dialog, then
                // decides what to show.
                btnLogin.setBackgroundResource(R.drawable.login_button_normal);
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                if (throwable == null) {
                    return;
                }

                String errorMessage = throwable.getMessage();

                // Messages that refuse the account are shown as they are.
                if (errorMessage != null && errorMessage.contains("当前账号不允许登录APP，请联系系统管理员!"))
                {
                    ToastUtils.longToast(LoginActivity.this, errorMessage);
                }
                else {
                    // A message containing "timeout" triggers a retry with the fields' current
                    // text while mLogincount is at most 3. Four retries take the count from 0 to
                    // 4; a fifth timeout sees 4 and shows the message. One press therefore gets at
                    // most five attempts, and fewer if earlier presses used up the count.
                    if (errorMessage != null && errorMessage.contains("timeout")) {
                        if (mLogincount <= 3) {
                            Editable editableUserName = edtUserName.getText();
                            Editable editablePassword = edtPassword.getText();

                            mLogincount++;
                            login(editableUserName.toString().trim(), editablePassword.toString().trim());
                        } else {
                            ToastUtils.longToast(LoginActivity.this, errorMessage);
                        }
                    } else {
                        // Other messages are parsed as JSON: error_description is tried first,
                        // then error, and if neither works the generic data-error text is used. A
                        // refused login built in call() carries error_description, so the server's
                        // own text is shown. An empty or null message goes to processException.
                        if (!StringUtils.isNullOrEmpty(errorMessage)) {
                            try {
                                org.json.JSONObject jsonObject = JsonUtils.parseObject(errorMessage);
                                errorMessage = jsonObject.get("error_description").toString();
                            } catch (JSONException | RuntimeException ex) {
                                try {
                                    org.json.JSONObject jsonObject = JsonUtils.parseObject(errorMessage);
                                    errorMessage = jsonObject.get("error").toString();
                                } catch (JSONException | RuntimeException exx) {

                                    errorMessage = "获取数据发生错误！";

                                }
                            }

                            ToastUtils.longToast(LoginActivity.this, errorMessage);
                        } else {
                            processException(throwable);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks for an app update in the background. If an update exists, the waiting dialog is
     * closed and login runs only when the version dialog's button is clicked. Otherwise login runs
     * at once with the dialog still up.
     */
    private void updateAPP(final String userName, final String password) {
        AndroidDeferredManager adm = new AndroidDeferredManager();
        adm.when(new Callable<VersionModel>() {
            @Override
            public VersionModel call() throws Exception {
                return VersionManager.getInstance(LoginActivity.this).checkAppUpdateSync();
            }
        }).done(new DoneCallback<VersionModel>() {
            @Override
            public void onDone(VersionModel result) {
                if (result != null && result.isUpdate()) {
                    if (mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    VersionDialog versionDialog = new VersionDialog(LoginActivity.this, result);
                    versionDialog.show(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            login(userName, password);

                        }
                    });
                } else {
                    login(userName, password);
                }
            }
        }).fail(new FailCallback<Throwable>() {
            // A failed update check stops the chain, and login is not called.
            @Override
            public void onFail(Throwable throwable) {
                btnLogin.setBackgroundResource(R.drawable.login_button_normal);
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                processException(throwable);
            }
        });
    }

    /**
     * Looks up the tenant's server URL in the background. On success it calls updateAPP from
     * inside that background Callable, and updateAPP then starts its own deferred.
     */
    private void getServerUrl(final String rentCode, final String userName, final String password) {
        AndroidDeferredManager adm = new AndroidDeferredManager();
        adm.when(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CurrentUser.getInstance().setToken("");
                ServerUrlContainer serverUrlContainer =
                        AuthenticationManager.getInstance(LoginActivity.this).getServerUrl(rentCode);
                // An error code of 500 aborts with the container's message, which the fail
                // callback shows as a toast.
                if (serverUrlContainer.getErrorCode() == 500) {
                    throw new Exception(serverUrlContainer.getMessage());
                }
                String serverUrl = serverUrlContainer.getData();
                // A trailing slash is added when missing, so "host/app" becomes "host/app/" and
                // later paths can be appended directly.
                if (!serverUrl.endsWith("/")) {
                    serverUrl = serverUrl + "/";
                }
                RentUserInfo.updateRentUrl(rentCode, serverUrl);
                AppUtils.setServerUrl(LoginActivity.this, serverUrl);
                AppUtils.setHtmlVersionCode(LoginActivity.this, "0.0.0.0");
                updateAPP(userName, password);
                return null;
            }
        }).fail(new FailCallback<Throwable>() {
            // There is no done callback: on success the waiting dialog stays open for updateAPP
            // and login to close. A failure shows a toast with the message, closes the dialog and
            // restores the button.
            @Override
            public void onFail(Throwable result) {

                ToastUtils.longToast(LoginActivity.this, result.getMessage());
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                btnLogin.setBackgroundResource(R.drawable.login_button_normal);

            }
        });
    }


    private void gotoChangeServerUrlActivity() {
        Intent intent = new Intent(LoginActivity.this, ChangeServerUrlActivity.class);
        startActivity(intent);
    }

    private void gotoChangePasswordActivity() {
        Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Opens X5WebViewActivity with EXTRA_URL set to "main".
     */
    private void gotoMainActivity() {
        Intent intent = new Intent(LoginActivity.this, X5WebViewActivity.class);
        intent.putExtra(X5WebViewActivity.EXTRA_URL, "main");

        startActivity(intent);
    }


    /**
     * login_button_normal is used only when both flags are true. The button stays clickable either
     * way, because onClick does its own empty checks.
     */
    private void loginButtonChangeBackground() {

        if (isUserNameContent && isPasswordContent) {
            btnLogin.setBackgroundResource(R.drawable.login_button_normal);

        } else {
            btnLogin.setBackgroundResource(R.drawable.login_button_focused);

        }


    }


    /**
     * Before each user name edit it clears the password and the remember flag. After the edit it
     * updates the clear icon and the content flag, then restores the remembered password of any
     * saved user whose code matches.
     */
    private class UserNameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //清空密码框
            edtPassword.setText(null);
            chkRememberPassword.setChecked(false);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {


            if(edtUserName.getText().toString().length()>0 && edtUserName.isFocused()){
                userNameRelativeLayout.setVisibility(View.VISIBLE);
            }else{
                userNameRelativeLayout.setVisibility(View.GONE);
            }


            if(edtUserName.getText().toString().length()>0){
                isUserNameContent=true;
            }else{
                isUserNameContent=false;
            }

            loginButtonChangeBackground();


            try {
                // The lookup uses the untrimmed text. A match with remember-password set refills
                // the password, which fires the password watcher and may switch the button
                // background.
                SystemUserModel systemUser = SystemUserModel.loadFromDbByUserCode(s.toString());
                if (systemUser != null && systemUser.isRememberPassword()) {
                    edtPassword.setText(systemUser.getPassword());

                    chkRememberPassword.setChecked(true);
                }
            } catch (Exception e) {
                processException(e);
            }
        }
    }


}
