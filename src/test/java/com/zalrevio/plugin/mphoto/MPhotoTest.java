/*
 * Tests the MPhoto plugin's actions by calling execute with a target path and optional options and
 * then answering the activity it started through the ShadowActivity. Results are read as the
 * callback's recorded strings, such as OK followed by the quoted path, or ERROR. Images are solid
 * green JPEGs from writeImage and are measured by size, which decodes bounds only. setUp starts
 * the app, drains its startup activities and grants the camera permission, so every test starts
 * from the plugin's first launch.
 */
package com.zalrevio.plugin.mphoto;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static com.zalrevio.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.zalrevio.RecordingCallback;
import com.zalrevio.core.activity.MysoftActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MPhotoTest {

    private MysoftActivity activity;
    private ShadowActivity shadow;
    private CordovaPlugin photo;
    private String path;

    @Before
    public void setUp() {
        activity = startApp().get();
        shadow = shadowOf(activity);
        // Empties the queue of activities started by the app itself, so answer and peek see only
        // what the plugin starts.
        while (shadow.getNextStartedActivityForResult() != null) {
            // the start's own activities
        }
        photo = plugin(activity, "MPhoto");
        // With the camera granted, takePhoto starts the camera at once; the errors test revokes it
        // to reach the permission path.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        path = new File(context().getFilesDir(), "photos/p.jpg").getPath();
    }

    /**
     * Package-visible and static so EditPhotoActivityTest can create its input the same way;
     * parent folders are made first because the paths sit in subfolders.
     */
    static void writeImage(String path, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the check reads width and height without loading the
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private RecordingCallback exec(String action, String options) throws Exception {
        RecordingCallback callback = new RecordingCallback();
        // Arguments are always the path first, with the options object second only when given.
        JSONArray args = new JSONArray().put(path);
        if (options != null) {
            args.put(new JSONObject(options));
        }
        photo.execute(action, args, callback);
        return callback;
    }

    /** The screen that the plugin started, answered with the given result. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next started activity off the queue, so each answer consumes one launch, and
        // delivers the result to the activity as if that screen returned it.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(started, resultCode, data);
        return started;
    }

    @Test
    public void takePhotoIsSizedAndAnswered() throws Exception {
        RecordingCallback callback = exec("takePhoto", "{\"reqWidth\":100,\"reqHeight\":100,\"ratio\":50,\"saveToAlbum\":1}");
        // Peeked rather than taken, so answer can still pop this same intent afterwards.
        Intent camera = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // a content URI (a file: URI would throw on Android 7+), through which the camera writes
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        String shot = new File(context().getCacheDir(), "shot.jpg").getPath();
        writeImage(shot, 400, 300);
        new File(path).getParentFile().mkdirs();
        // Plays the camera: a 400 by 300 image is written through the content URI the plugin
        // supplied.
        try (OutputStream out = context().getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(new File(shot).toPath()));
        }
        answer(Activity.RESULT_OK, null);

        assertEquals("OK \"" + path + "\"", callback.await(1));
        assertEquals(100, size(path)[0]);
        // A 400 by 300 shot fitted within 100 by 100 keeps its 4:3 shape as 100 by 75.
        assertEquals(75, size(path)[1]);
        // saveToAlbum 1: the gallery is told of it
        assertTrue(shadowOf((Application) context()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
    }

    @Test
    public void takePhotoCropStartsUCropOnTheSameFile() throws Exception {
        RecordingCallback callback = exec("takePhotoCrop", "{\"mode\":\"fix\"}");
        // Writes the shot to the target path before the camera result is answered, standing in for
        // the camera's output.
        writeImage(path, 300, 200);
        answer(Activity.RESULT_OK, null);
        // The crop screen is started after the camera result, possibly off the test thread, so the
        // test polls for it.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent crop = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(path)), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // Input and output URIs are the same file, so the crop overwrites the photo in place.
        assertEquals(Uri.fromFile(new File(path)), crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        // the crop screen opens from that intent, shows the picture, and its crop is handed back
        UCropActivity screen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        ImageView picture = screen.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
        waitUntil(() -> picture.getDrawable() != null);
        assertEquals(300, picture.getDrawable().getIntrinsicWidth());
        screen.onOptionsItemSelected(new RoboMenuItem(com.yalantis.ucrop.R.id.menu_crop));
        waitUntil(screen::isFinishing);
        // Hands UCrop's own result code and intent back to MPhoto, as the system would on its
        // return.
        answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("OK \"" + path + "\"", callback.await(1));
        // The cropped file is 200 by 200, cut from the 300 by 200 input.
        assertArrayEquals(new int[]{200, 200}, size(path));

        // the crop screen fails (its picture is gone): its error reaches the page
        RecordingCallback failed = exec("takePhotoCrop", "{\"mode\":\"fix\"}");
        answer(Activity.RESULT_OK, null);
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        crop = shadow.peekNextStartedActivityForResult().intent;
        // Deleted after the crop intent exists but before the screen loads, so UCrop cannot read
        // its input.
        assertTrue(new File(path).delete());
        UCropActivity broken = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        waitUntil(broken::isFinishing);
        answer(shadowOf(broken).getResultCode(), shadowOf(broken).getResultIntent());
        assertTrue(failed.await(1).startsWith("ERROR"));
    }

    @Test
    public void photoAlbumCopiesThePickedImage() throws Exception {
        String picked = new File(context().getCacheDir(), "picked.jpg").getPath();
        writeImage(picked, 200, 100);
        RecordingCallback callback = exec("photoAlbum", null);
        assertEquals(Intent.ACTION_PICK, shadow.peekNextStartedActivityForResult().intent.getAction());
        // A file URI to an image outside the target path; the callback's path and the 200 width
        // show it was copied there.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
        assertEquals("OK \"" + path + "\"", callback.await(1));
        assertEquals(200, size(path)[0]);
    }

    @Test
    public void graffitiOpensTheDrawingScreen() throws Exception {
        // A missing file is answered with an error straight away, before any screen is started.
        assertEquals("ERROR \"指定文件不存在\"", exec("graffiti", null).last());
        writeImage(path, 200, 100);
        RecordingCallback callback = exec("graffiti", "{\"text\":\"mark\"}");
        Intent edit = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
        // The options travel to the editor as a PhotoOptions parcelable under photoOption.
        assertEquals("mark", ((PhotoOptions) edit.getParcelableExtra("photoOption")).text);
        answer(Activity.RESULT_OK, new Intent().putExtra("imageUrl", path));
        assertEquals("OK \"" + path + "\"", callback.last());
    }

    @Test
    public void errors() throws Exception {
        // An empty path fails before any activity starts; the path is restored before the next
        // call.
        path = "";
        assertEquals("ERROR \"路径不能为空\"", exec("takePhoto", null).last());
        path = new File(context().getFilesDir(), "photos/p.jpg").getPath();
        RecordingCallback cancelled = exec("photoAlbum", null);
        // A cancelled pick answers an error object with code 999 rather than a plain message.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("ERROR {\"code\":999,\"msg\":\"取消操作\"}", cancelled.last());

        shadowOf((Application) context()).denyPermissions(Manifest.permission.CAMERA);
        RecordingCallback refused = exec("takePhoto", null);
        // The request code is read from the plugin's own permission request, so the faked denial
        // reaches the handler that is waiting on it.
        int requestCode = shadow.getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("ERROR {\"code\":1100,\"msg\":\"请求相机权限失败\"}", refused.last());
    }

    @Test
    public void compressResizesInPlace() throws Exception {
        writeImage(path, 800, 400);
        long original = new File(path).length();
        // 800 by 400 fitted within 200 by 200 keeps its 2:1 shape as 200 by 100, and ratio 50
        // makes the file smaller than the quality-100 original.
        assertEquals("OK \"" + path + "\"", exec("compress", "{\"reqWidth\":200,\"reqHeight\":200,\"ratio\":50}").last());
        assertArrayEquals(new int[]{200, 100}, size(path));
        long first = new File(path).length();
        assertTrue(first < original);
        // 200 by 100 within 100 by 300 is limited by width to 100 by 50; the lower ratio of 10
        // shrinks the file again.
        assertEquals("OK \"" + path + "\"", exec("compress", "{\"reqWidth\":100,\"reqHeight\":300,\"ratio\":10}").last());
        assertArrayEquals(new int[]{100, 50}, size(path));
        assertTrue(new File(path).length() < first);

        Files.write(new File(path).toPath(), "not an image".getBytes());
        // Bytes that do not decode give an error naming the path; once the file is deleted, the
        // not-found error follows.
        assertEquals("ERROR \"not an image: " + path + "\"", exec("compress", null).last());
        assertTrue(new File(path).delete());
        assertEquals("ERROR \"指定文件不存在\"", exec("compress", null).last());
    }
}
