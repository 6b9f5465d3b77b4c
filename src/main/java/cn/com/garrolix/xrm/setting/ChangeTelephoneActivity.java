/*
 * Prefills the field from the intent, then on save trims the number, checks it and has
 * SettingManager post it for this activity. SettingManager.Callback is an inner class, so it is
 * created through the manager instance. Success builds the result intent and finishes; an error
 * only shows a toast and keeps the screen open for another try.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;

/**
 * Changes the user's telephone on the server. Started with the current number in
 * "extra.telephone"; on success it returns the new one there, with EXTRA_DATA_CHANGED true.
 */
public class ChangeTelephoneActivity extends BaseActivity {

    public static final String EXTRA_DATA_CHANGED = "extra.data_changed";
    public static final String EXTRA_TELEPHONE = "extra.telephone";

    private EditText editTelephone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_telephone;
    }

    @Override
    protected void initViews() {
        editTelephone = findViewById(R.id.edit_telephone);
        // A missing extra gives null, which setText shows as an empty field.
        editTelephone.setText(getIntent().getStringExtra(EXTRA_TELEPHONE));
        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTelephone();
            }
        });
    }

    private void saveTelephone() {
        // Final because the anonymous callback puts it into the result.
        final String telephone = editTelephone.getText().toString().trim();
        if (StringUtils.isNullOrEmpty(telephone)) {
            ToastUtils.shortToast(this, getString(R.string.telephone_empty));
            return;
        }
        // getInstance returns the manager tied to this activity, whose RestClient sends the
        // request.
        SettingManager settingManager = SettingManager.getInstance(this);
        settingManager.changeTelephone(telephone, settingManager.new Callback() {
            @Override
            public void onSuccess(String message) {
                Intent data = new Intent();
                data.putExtra(EXTRA_DATA_CHANGED, true);
                data.putExtra(EXTRA_TELEPHONE, telephone);
                // Leaving with Back sets no result, so the caller gets the default RESULT_CANCELED
                // without data.
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onError(String message) {
                ToastUtils.shortToast(ChangeTelephoneActivity.this, message);
            }
        });
    }
}
