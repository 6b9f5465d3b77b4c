/*
 * initViews shows the app's version name and wires the logout button to logoutToLogin, which
 * clears the session and the stored users before it starts the login screen.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.user.UserManager;

/**
 * Shows the app version and logs out: the token is dropped, the stored users are cleared and the
 * login screen opens as a new task.
 */
public class SystemSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_system_setting;
    }

    @Override
    protected void initViews() {
        TextView txtVersion = findViewById(R.id.txt_version);
        txtVersion.setText(AppUtils.getVersionName(this));
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutToLogin();
            }
        });
    }

    private void logoutToLogin() {
        // Both clean-ups finish before LoginActivity starts, so that screen reads the state as it
        // is after logout.
        logout();
        UserManager.getInstance(this).clearLocalSystemUsers();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the old task, so Back from
        // the login screen can't return to the settings or other logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
