/*
 * Hosts SettingFragment in a bare BaseActivity and checks it against a StandInServer where
 * zhangsan is logged in. The tests cover the profile fields, the avatar flow (pick or capture,
 * crop, upload, fetch back) and the telephone change screen, whether it is accepted or refused.
 * They also cover the system setting screen with logout and that the managers let go of their
 * context. setUp clears FileProvider's root cache, registers PicassoProvider, logs in and waits
 * until the user name shows, so each test starts on a loaded screen. waitFor and pickAndCrop
 * advance the main looper in short steps, because server answers and Picasso results arrive
 * asynchronously.
 */
package cn.com.garrolix.xrm.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.serviceone.BuildConfig;
import cn.com.garrolix.testing.ContextKeeping;
import cn.com.garrolix.testing.StandInServer;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;

import com.activeandroid.query.Select;
import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Legacy graphics is the class default; the avatar test asks for native graphics, where bitmaps
 * hold the real pixels that JPEG compression and getPixel read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SettingFragmentTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    /** The fragment has no host in the app: a bare BaseActivity holds it. */
    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment synchronously, so its views exist when the activity's
            // setup returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment()).commitNow();
        }
    }

    private HostActivity host;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots per authority, and each Robolectric test has new folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Android creates PicassoProvider, which hands Picasso its context, as the app starts;
        // Robolectric only when its authority is first resolved.
        Robolectric.setupContentProvider(PicassoProvider.class, BuildConfig.APPLICATION_ID + ".com.squareup.picasso");
        // Logs in before the host is built, so the fragment loads zhangsan's profile as it starts.
        standIn.login("zhangsan");
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The profile arrives from the server after setup; the user name showing marks it as
        // loaded.
        waitFor(() -> "zhangsan".equals(text(R.id.txt_username)));
    }

    @Test
    public void showsTheLoggedInUsersProfile() {
        assertEquals("张三", text(R.id.txt_nickname));
        assertEquals("客服一部", text(R.id.txt_depart));
        assertEquals("zhangsan@example.com", text(R.id.txt_email));
        assertEquals("13800138000", text(R.id.txt_tele));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedAndCroppedImageIsUploadedAndFetchedBack() throws Exception {
        // A 150x150 solid red image stands in for the cropped picture.
        Bitmap red = solid(Color.RED);
        pickAndCrop(host, red);
        // The expected bytes are the red bitmap as JPEG at quality 100; the fetched Base64 avatar
        // must decode to exactly these bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        String fetched = UserManager.getInstance(host).fetchAvatar();
        assertArrayEquals(jpeg.toByteArray(), Base64.decode(fetched, Base64.DEFAULT));

        // A settings screen opened after the next upload shows the new picture, not the one seen before.
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup().get();
        // A red channel above 200 means the red upload is shown; the black returned while nothing
        // has loaded keeps the wait going.
        waitFor(() -> Color.red(shownAvatarPixel(second)) > 200);
        pickAndCrop(second, solid(Color.BLUE));
        HostActivity third = Robolectric.buildActivity(HostActivity.class).setup().get();
        waitFor(() -> Color.blue(shownAvatarPixel(third)) > 200);
    }

    @Test
    public void cameraNeedsCameraAndStoragePermissionThenCapturesIntoTheTempFile() {
        // Item 0 is the camera; with no permissions granted it shows the camera message and starts
        // nothing.
        chooseAvatarSource(host, 0);
        assertEquals(host.getString(R.string.camera_privilege), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        // Camera alone is not enough: the storage message follows, and still nothing starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chooseAvatarSource(host, 0);
        assertEquals(host.getString(R.string.storage_privilege), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        // With both granted, the capture intent carries an output URI from the app's FileProvider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseAvatarSource(host, 0);
        Intent capture = shadowOf(host).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.com.garrolix.serviceone.fileprovider", output.getAuthority());

        // The result comes back without data, and the crop is started on the capture's output URI,
        // so the crop works on the captured file.
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(output, crop.getData());
    }

    @Test
    public void changedTelephoneIsSavedOnTheServerAndComesBack() {
        // The telephone row opens the change screen with the current number in "extra.telephone",
        // which prefills the field.
        host.findViewById(R.id.layout_telephone).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ChangeTelephoneActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("13800138000", open.getStringExtra("extra.telephone"));

        ChangeTelephoneActivity change = Robolectric.buildActivity(ChangeTelephoneActivity.class, open).setup().get();
        EditText edit = change.findViewById(R.id.edit_telephone);
        assertEquals("13800138000", edit.getText().toString());
        edit.setText("13912345678");
        change.findViewById(R.id.btn_save).performClick();
        // The screen finishes only after the server accepts, so this wait also covers the request.
        waitFor(change::isFinishing);
        assertEquals("13912345678", standIn.server.find("users", "username", "zhangsan").get("telephone"));

        // Feeds the change screen's result back to the host, after which the fragment shows the
        // new number.
        shadowOf(host).receiveResult(open, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("13912345678", text(R.id.txt_tele));
    }

    @Test
    public void telephoneChangeRefusedByTheServerStaysOpenWithItsMessage() {
        // Emptying the server's token map makes the logged-in token unknown, so the server refuses
        // the change.
        standIn.server.map("tokens").clear();
        ChangeTelephoneActivity change = Robolectric.buildActivity(ChangeTelephoneActivity.class,
                new Intent(host, ChangeTelephoneActivity.class)).setup().get();
        // An empty field is refused on the screen with the telephone_empty message.
        change.findViewById(R.id.btn_save).performClick();
        assertEquals(change.getString(R.string.telephone_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) change.findViewById(R.id.edit_telephone)).setText("13912345678");
        change.findViewById(R.id.btn_save).performClick();
        // Waits for the server's refusal text; String.valueOf copes with there being no toast yet.
        waitFor(() -> "没有访问权限".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The refused screen stays open and the server keeps the old number.
        assertFalse(change.isFinishing());
        assertEquals("13800138000", standIn.server.find("users", "username", "zhangsan").get("telephone"));
    }

    @Test
    public void systemSettingShowsTheVersionAndLogoutDropsTokenAndStoredUsers() {
        // A saved SystemUserModel row gives the logout something to delete.
        new SystemUserModel().save();
        host.findViewById(R.id.layout_setting).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(SystemSettingActivity.class.getName(), open.getComponent().getClassName());

        SystemSettingActivity system = Robolectric.buildActivity(SystemSettingActivity.class, open).setup().get();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) system.findViewById(R.id.txt_version)).getText().toString());
        system.findViewById(R.id.btn_logout).performClick();

        // Logout clears the token, empties the stored users, starts LoginActivity and closes the
        // system setting screen.
        assertNull(CurrentUser.getInstance().getToken());
        assertTrue(new Select().from(SystemUserModel.class).execute().isEmpty());
        Intent login = shadowOf(system).getNextStartedActivity();
        assertEquals("cn.com.garrolix.xrm.app.LoginActivity", login.getComponent().getClassName());
        assertTrue(system.isFinishing());
    }

    @Test
    public void userAndSettingManagersDoNotKeepTheirContextOnceItIsGone() throws Exception {
        ContextKeeping.assertNotKept(UserManager::getInstance);
        ContextKeeping.assertNotKept(SettingManager::getInstance);
    }

    /** Picks an image in the gallery, crops it to the given bitmap and waits until the screen shows it. */
    private static void pickAndCrop(HostActivity screen, Bitmap cropped) {
        chooseAvatarSource(screen, 1);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A fixed content URI stands for the picked image; it only has to reach the crop intent
        // unchanged.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        // The cropped bitmap comes back under the "data" extra.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        ImageView avatar = screen.findViewById(R.id.img_avatar);
        // Compares by identity, so the shown drawable must hold this very bitmap object.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() == cropped);
    }

    private static Bitmap solid(int color) {
        // ARGB_8888 keeps full colour, so the red and blue pixel checks read clean channel values.
        Bitmap bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The centre pixel of the avatar a screen shows, black while it shows no loaded picture. */
    private static int shownAvatarPixel(HostActivity screen) {
        Drawable drawable = ((ImageView) screen.findViewById(R.id.img_avatar)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return Color.BLACK;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Item 0 chooses the camera and item 1 the gallery; the idle runs what the choice posted
     * before the caller checks for a started intent.
     */
    private static void chooseAvatarSource(HostActivity screen, int item) {
        screen.findViewById(R.id.layout_avatar_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads from the first host only, not from screens built later in a test.
     */
    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) {
        // At most 400 rounds, each moving the looper clock 25 ms and sleeping 25 ms, about 10 s of
        // real time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // The clock moves on with the wait, for work that is posted with a delay (Picasso batches its results).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                // The sleep lets server and loader threads progress; an interrupt becomes an
                // AssertionError.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // On timeout the failure message is the latest toast, which often carries the server's
        // reason.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), done.getAsBoolean());
    }
}
