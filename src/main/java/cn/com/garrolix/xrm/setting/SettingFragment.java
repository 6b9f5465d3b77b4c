/*
 * Shows the signed-in user's profile and lets the user change the avatar and the telephone number.
 * onCreateView inflates the layout, onViewCreated sets tempPhotoPath and looks up the views, and
 * onActivityCreated starts the background profile load and wires the click listeners. Every child
 * screen reports back through onActivityResult, which dispatches on the REQUEST_ codes. A camera
 * shot or a gallery pick goes to the crop screen, and the cropped bitmap is uploaded as base64.
 * tempPhotoPath is shared by the camera launch, its result and the upload cleanup, so it must be
 * set before any of them run.
 */
package cn.com.garrolix.xrm.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.Environment;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.BitmapUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.UserManager;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class SettingFragment extends Fragment {

    /**
     * The four REQUEST_ codes must stay distinct, because onActivityResult picks its branch by
     * code alone.
     */
    public static final int REQUEST_CHANGE_TELEPHONE = 0x66;
    private static final String AVATAR_EXTENSION = ".jpg";
    /**
     * 120 * 1024 = 122880 bytes, sent to the camera as its EXTRA_SIZE_LIMIT.
     */
    private static final int LIMIT_SIZE = 120 * 1024;
    /**
     * The 4:3 ratio goes only to the camera intent; the later crop asks for 1:1 instead.
     */
    private static final int ASPECT_X = 4;
    private static final int ASPECT_Y = 3;
    public static final int REQUEST_TAKE_PHOTO = 0x63;
    public static final int REQUEST_CHOOSE_PHOTO = 0x64;
    public static final int REQUEST_ZOOM_PHOTO = 0x65;

    /**
     * Absolute path of the camera output file in the app temp directory. It is written in
     * onViewCreated and read when the camera is launched, when its result arrives and after a
     * successful upload.
     */
    public String tempPhotoPath;

    RelativeLayout layoutSetting;

    // 修改电话布局
    RelativeLayout layoutTelephone;

    // 采集头像布局
    RelativeLayout layoutAvatarContainer;

    // 头像视图
    private ImageView imgAvatar;

    private TextView txtUserName;
    private TextView txtNickName;
    private TextView txtDepartment;
    private TextView txtEmailAddress;
    private TextView txtTelephone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // If anything in this block throws, the views after that point stay null and the error
            // is passed to the host activity.
            tempPhotoPath = Environment.getTempDirectory(getActivity()).getAbsolutePath() + "/Xmobile_header_photo" + AVATAR_EXTENSION;

            this.layoutSetting = view.findViewById(R.id.layout_setting);
            this.layoutTelephone = view.findViewById(R.id.layout_telephone);

            this.layoutAvatarContainer = view.findViewById(R.id.layout_avatar_container);
            this.imgAvatar = view.findViewById(R.id.img_avatar);
            this.txtUserName = view.findViewById(R.id.txt_username);
            this.txtNickName = view.findViewById(R.id.txt_nickname);
            this.txtDepartment = view.findViewById(R.id.txt_depart);
            this.txtEmailAddress = view.findViewById(R.id.txt_email);
            this.txtTelephone = view.findViewById(R.id.txt_tele);

        } catch (Exception e) {
            processException(e);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs asynchronously and fills the labels later, so they may briefly be empty.
        getPersonalInfo();
        getAvatar();

        this.layoutAvatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setItems(new String[]{"拍照", "选择照片"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                // Item 0 opens the camera; any other index opens the gallery
                                // picker.
                                if (position == 0) {
                                    gotoCameraActivity();
                                } else {
                                    gotoPhotoChooseActivity();
                                }
                            }
                        })
                        .show();
            }
        });

        this.layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSystemSettingActivity();
            }
        });

        this.layoutTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoChangeTelephoneActivity();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped for every request code, so backing out of the camera,
        // picker or crop leaves the avatar as it was.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // The camera was told to write to tempPhotoPath through EXTRA_OUTPUT, so the image
                // is read from that file and not from the returned intent.
                File avatarFile = new File(tempPhotoPath);
                startPhotoZoom(FileUtils.getUriForFile(getActivity(), avatarFile));
                break;
            case REQUEST_CHOOSE_PHOTO:
                // The gallery picker returns the chosen image's URI as the intent data.
                startPhotoZoom(data.getData());
                break;
            case REQUEST_ZOOM_PHOTO:
                // The crop was launched with return-data set to true, so the cropped bitmap
                // (150x150) arrives in the "data" extra and not as a file.
                Bitmap bitmap = data.getExtras().getParcelable("data");
                uploadAvatar(bitmap);
                break;
            case REQUEST_CHANGE_TELEPHONE:
                // The label is updated only when the child screen reports a change; otherwise it
                // keeps its current text.
                if (data.getBooleanExtra(ChangeTelephoneActivity.EXTRA_DATA_CHANGED, false)) {
                    txtTelephone.setText(data.getStringExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE));
                }
                break;
        }
    }

    /**
     * The avatar view is updated only after the server accepts the upload. On error a toast shows
     * the message, and any camera file stays on disk until it is overwritten by the next shot.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        AvatarModel avatarModel = new AvatarModel();
        avatarModel.setBase64Content(BitmapUtils.toBase64(bitmap));

        SettingManager settingManager = SettingManager.getInstance(getActivity());
        // Callback is an inner class of SettingManager, so it has to be created from that instance
        // with settingManager.new.
        settingManager.uploadAvatar(avatarModel, Objects.requireNonNull(settingManager).new Callback() {
            @Override
            public void onSuccess(String message) {
                imgAvatar.setImageBitmap(bitmap);
                // Removes the camera file once it is no longer needed. A gallery pick never
                // creates it, which is why the exists check is there.
                File file = new File(tempPhotoPath);
                if (file.exists()) {
                    FileUtils.deleteFile(file);
                }
            }

            @Override
            public void onError(String message) {
                ToastUtils.shortToast(getActivity(), message);
            }
        });
    }

    private void gotoChangeTelephoneActivity() {
        Intent intent = new Intent(getActivity(), ChangeTelephoneActivity.class);
        // Passes the current number so the child screen can show it. The result comes back under
        // REQUEST_CHANGE_TELEPHONE.
        intent.putExtra(ChangeTelephoneActivity.EXTRA_TELEPHONE, txtTelephone.getText().toString());
        startActivityForResult(intent, REQUEST_CHANGE_TELEPHONE);
    }

    private void getPersonalInfo() {
        // fetchUserInfo runs off the main thread. AndroidDeferredManager delivers the done and
        // fail callbacks on the UI thread, which is what lets them touch the views.
        AndroidDeferredManager manager = new AndroidDeferredManager();
        manager.when(new Callable<RemoteUserModel>() {
            @Override
            public RemoteUserModel call() throws Exception {
                UserManager userManager = UserManager.getInstance(getActivity());
                return userManager.fetchUserInfo();
            }
        }).done(new DoneCallback<RemoteUserModel>() {

            @Override
            public void onDone(RemoteUserModel remoteUserModel) {
                txtUserName.setText(remoteUserModel.getUsername());
                txtNickName.setText(remoteUserModel.getNickname());
                txtDepartment.setText(remoteUserModel.getDepartName());
                txtEmailAddress.setText(remoteUserModel.getEmailAddress());
                txtTelephone.setText(remoteUserModel.getTelephone());

                // The server gives a relative avatar path, so it is prefixed with the server URL.
                // A null or empty path leaves the current image in place.
                if (!StringUtils.isNullOrEmpty(remoteUserModel.getAvatarUrl())) {
                    String avatarUrl = AppUtils.getServerUrl(getActivity()) + remoteUserModel.getAvatarUrl();
                    Picasso.get().load(avatarUrl).into(imgAvatar);
                }
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                processException(throwable);
            }
        });
    }

    /**
     * Field mapping: the user code goes to the username label, the user name to the nickname
     * label, and the business unit name to the department label.
     */
    private void bindPersonInfo(ProfileModel profileModel) {
        this.txtUserName.setText(profileModel.getUserCode());
        this.txtNickName.setText(profileModel.getUserName());
        this.txtDepartment.setText(profileModel.getBusinessUnitName());
        this.txtEmailAddress.setText(profileModel.getEmailAddress());
        this.txtTelephone.setText(profileModel.getPhone());
    }


    private void gotoCameraActivity() {
        // Only the permission is checked here. When it is missing, a toast explains and the method
        // returns without asking for the permission.
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.longToast(getActivity(), getResources().getString(R.string.camera_privilege));
            return;
        }
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.longToast(getActivity(), getResources().getString(R.string.storage_privilege));
            return;
        }
        File avatarFile = new File(tempPhotoPath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full-size image to this content URI for tempPhotoPath; the
        // REQUEST_TAKE_PHOTO branch reads the same path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(getActivity(), avatarFile));
        intent.putExtra("aspectX", ASPECT_X);
        intent.putExtra("aspectY", ASPECT_Y);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, LIMIT_SIZE);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void gotoPhotoChooseActivity() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    private void gotoSystemSettingActivity() {
        Intent intent = new Intent(getActivity(), SystemSettingActivity.class);
        startActivity(intent);
    }

    private void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square 150x150 result. With return-data set, the bitmap comes
        // back inside the result extras.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_ZOOM_PHOTO);
    }

    private void processException(Throwable e) {
        // The cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.processException(e);
    }

    private void getAvatar() {
    }

}
