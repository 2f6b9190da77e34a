package com.quarara.sketch8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    // red, green, blue, white: a 2 by 2 canvas as the page hands it over
    static final String PIXELS = "-65536::-16711936::-16776961::-1";
    static final int[] PIXEL_INTS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff};
    static final String RED = "-65536::-65536::-65536::-65536";

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    static WebView web_view(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static MainActivity.WebAppInterface bridge(MainActivity activity) {
        return (MainActivity.WebAppInterface) shadowOf(web_view(activity)).getJavascriptInterface("Android");
    }

    static File only_file(File folder, String ending) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(ending));
        assertEquals(1, files.length);
        return files[0];
    }

    static void assert_pixels(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        int[] read = new int[4];
        bitmap.getPixels(read, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(PIXEL_INTS, read);
    }

    static void assert_red(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(2, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        int pixel = bitmap.getPixel(1, 1);
        assertTrue(Integer.toHexString(pixel), ((pixel >> 16) & 255) > 240 && ((pixel >> 8) & 255) < 16);
    }

    @Test
    public void start_loads_the_sketch_page_with_the_bridge_and_the_screen_size() throws Exception {
        MainActivity activity = controller.setup().get();
        assertEquals("file:///android_asset/sketch8.html", shadowOf(web_view(activity)).getLastLoadedUrl());
        assertTrue(web_view(activity).getSettings().getJavaScriptEnabled());
        // 360 by 640 dp, less the margins of 15 and 40
        assertEquals("345.0", bridge(activity).get_width());
        assertEquals("600.0", bridge(activity).get_height());
        activity.getAssets().open("sketch8.html").close();
        activity.getAssets().open("sketch8_help.html").close();
    }

    @Test
    public void wake_lock_is_held_only_while_in_front() {
        controller.setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
        controller.pause().stop();
        assertFalse(lock.isHeld());
    }

    @Test
    public void permissions_are_asked_and_a_refusal_is_told() {
        MainActivity activity = controller.setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(0, request.requestedPermissions, granted);
        assertNull(ShadowToast.getLatestToast());
        granted[1] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(0, request.requestedPermissions, granted);
        assertEquals("Permissions Not Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void granted_permissions_are_not_asked_again() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(controller.setup().get()).getLastRequestedPermission());
    }

    @Test
    public void setup_is_kept_and_a_missing_one_is_a_load_error() {
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        assertTrue(bridge.load_setup("setup_inc.ske").startsWith("load error: "));
        assertEquals("OK", bridge.save_setup("setup_inc.ske", "345::420::0::0"));
        assertEquals("345::420::0::0", bridge.load_setup("setup_inc.ske"));
    }

    @Test
    public void canvas_is_kept_for_the_next_start() {
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        assertEquals("1", bridge.resume());
        bridge.save(PIXELS);
        assertEquals("Canvas saved", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertEquals(PIXELS, bridge(Robolectric.buildActivity(MainActivity.class).setup().get()).resume());
    }

    @Test
    public void text_is_kept_for_the_next_start() {
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        assertEquals("1", bridge.resume_text_data());
        bridge.save_text_data("a note");
        assertEquals("Text saved", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertEquals("a note", bridge(Robolectric.buildActivity(MainActivity.class).setup().get()).resume_text_data());
    }

    @Test
    public void export_jpeg_writes_to_pictures() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        assertEquals("OK", bridge.check_save_state(RED, "2", "2"));
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assert_red(only_file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".jpg"));
    }

    @Test
    public void export_png_writes_to_the_sketch8_folder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        assertEquals("OK", bridge.check_save_state_private(PIXELS, 2, 2));
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assert_pixels(only_file(new File(Environment.getExternalStorageDirectory(), "sketch8"), ".png"));
    }

    @Test
    public void exports_answer_the_storage_state() {
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals("sdcard read only", bridge.check_save_state(PIXELS, "2", "2"));
        assertEquals("sdcard read only", bridge.check_save_state_private(PIXELS, 2, 2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("sdcard no read/write", bridge.check_save_state(PIXELS, "2", "2"));
        assertEquals("sdcard no read/write", bridge.check_save_state_private(PIXELS, 2, 2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void save_to_sdcard_writes_to_the_card_root() {
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        assertEquals("OK", bridge.save_to_sdcard(RED, "2", "2"));
        assertEquals("Save OK", ShadowToast.getTextOfLatestToast());
        assert_red(only_file(Environment.getExternalStorageDirectory(), ".jpg"));
    }

    @Test
    public void save_to_sdcard_without_a_card_is_a_save_error() {
        ShadowEnvironment.setExternalStorageDirectory(new File("/nonexistent/card").toPath());
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        assertTrue(bridge.save_to_sdcard(PIXELS, "2", "2").startsWith("save error: "));
        assertEquals("Error in save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void save_to_gallery_inserts_the_picture() {
        MainActivity activity = controller.setup().get();
        bridge(activity).save_external_uri(PIXELS, "2", "2");
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("sketch8_"));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void save_internal_writes_to_the_app_files() {
        MainActivity activity = controller.setup().get();
        bridge(activity).save_internal(PIXELS, 2, 2);
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assert_pixels(only_file(activity.getFilesDir(), ".png"));
    }

    @Test
    public void a_picked_jpg_comes_back_as_pixels() throws Exception {
        MainActivity activity = controller.setup().get();
        bridge(activity).save_to_sdcard(RED, "2", "2");
        String name = only_file(Environment.getExternalStorageDirectory(), ".jpg").getName();
        bridge(activity).load_pictures("2", "3");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Intent answer = new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3A" + name));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer);
        String url = shadowOf(web_view(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:pict_select_back_1('") && url.endsWith("//')"));
        String[] rows = url.substring(31, url.length() - 2).split("//");
        assertEquals(3, rows.length);
        for (String row : rows) {
            String[] pixels = row.split("::");
            assertEquals(2, pixels.length);
            assertTrue(((Integer.parseInt(pixels[0]) >> 16) & 255) > 240);
        }
        // the same jpg picked from another provider has no such path, and is read through the provider
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/"
                + "raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2F" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(download,
                new FileInputStream(new File(Environment.getExternalStorageDirectory(), name)));
        bridge(activity).load_pictures("2", "3");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(download));
        assertEquals(url, shadowOf(web_view(activity)).getLastLoadedUrl());
    }

    @Test
    public void another_picked_picture_comes_back_as_its_address() {
        MainActivity activity = controller.setup().get();
        bridge(activity).load_pictures("2", "2");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        assertEquals("javascript:pict_select_back('content\\u003a\\u002f\\u002fmedia\\u002fexternal"
                + "\\u002fimages\\u002fmedia\\u002f42')", shadowOf(web_view(activity)).getLastLoadedUrl());
    }

    @Test
    public void page_messages_show_as_dialog_and_toast() {
        MainActivity.WebAppInterface bridge = bridge(controller.setup().get());
        bridge.show_dialog("sdcard read only");
        assertEquals("sdcard read only", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        bridge.show_toast("Cannot load the picture");
        assertEquals("Cannot load the picture", ShadowToast.getTextOfLatestToast());
    }
}
