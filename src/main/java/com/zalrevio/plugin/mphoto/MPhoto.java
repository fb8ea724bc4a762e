/*
 * Cordova plugin that serves nine actions on a single image file. The path in args[0] and the
 * option object in args[1] are kept in mPicPath and mOptions, and every later callback reads those
 * two fields. Capture and gallery actions launch an external screen. On return, onActivityResult
 * routes by request code: 10010 for the camera, 10011 for the gallery, 10012 for the editor and
 * UCrop.REQUEST_CROP for cropping. The graffiti and crop variants then chain into the editor or
 * the crop screen on the same file. Bitmap work runs on Cordova's thread pool behind a progress
 * dialog. Each flow ends with success(path) or error, and optionally publishes the image to the
 * media store.
 */
package com.zalrevio.plugin.mphoto;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.zalrevio.core.L;
import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.MProgressDialog;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.util.ImageUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPhoto extends MResultCordovaPlugin {
  private final static String ACTION_TAKEPHOTO = "takePhoto";
  private final static String ACTION_TAKEPHOTOCROP = "takePhotoCrop";
  private final static String ACTION_TAKEPHOTOGRAFFITI = "takePhotoGraffiti";
  private final static String ACTION_PHOTOALBUM = "photoAlbum";
  private final static String ACTION_ALBUMCROP = "albumCrop";
  private final static String ACTION_ALBUMGRAFFITI = "albumGraffiti";
  private final static String ACTION_CROP = "crop";
  private final static String ACTION_GRAFFITI = "graffiti";
  private final static String ACTION_COMPRESS = "compress";

  //数据的key
  private final static String KEY_PATH = "path";
  private final static String KEY_OPTIONS = "options";
  //参数key
  private final static String PARAM_RATIO = "ratio";
  private final static String PARAM_REQWIDTH = "reqWidth";
  private final static String PARAM_REQHEIGHT = "reqHeight";
  private final static String PARAM_MODE = "mode";
  private final static String PARAM_ROTATE_ENABLE = "rotateEnable";
  private final static String PARAM_TEXT = "text";
  private final static String PARAM_TEXT_COLOR = "textColor";
  private final static String PARAM_TEXT_BACKGROUND = "textBackground";
  private final static String PARAM_TEXT_ORIENT_HORIZONTAL = "horizontalOrientation";
  private final static String PARAM_TEXT_ORIENT_VERTICAL = "verticalOrientation";
  private final static String PARAM_SHOW_WATER_MARK_DRAWING = "showWaterMarkDrawing";
  private final static String PARAM_SAVETOALBUM = "saveToAlbum";

  //模式
  private final static String MODE_FIX = "fix";
  private final static String MODE_CUSTOM = "custom"; //自定义，拉伸调整

  /**
   * These defaults apply when a key is missing. ratio is a percent: it is passed as-is as the crop
   * JPEG quality and as the quality for handlePic, and becomes 80 / 100f = 0.8f for compress.
   */
  private final static int DEFAULT_RATIO = 80;
  private final static int DEFAULT_WIDTH = 640;
  private final static int DEFAULT_HEIGHT = 960;

  /**
   * Request code for the camera permission prompt, matched in onRequestPermissionResult.
   */
  private final static int REQ_PERM_CAMERA = 0X20;

  /**
   * Both fields are overwritten on every onExecute call and read by every later callback. They are
   * saved and restored with the instance state so they survive recreation of the host activity
   * while an external screen is open.
   */
  private String mPicPath;//照片路径
  private PhotoOptions mOptions = null;

  @Override
  public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
    // getString throws JSONException if args[0] is missing. The path is made absolute before
    // checkParam rejects an empty result, and that check comes before any option parsing.
    String path = args.getString(0);
    mPicPath = FileUtils.getAbsolutePath(path);

    if (!checkParam()) throw new MArgumentException("路径不能为空");

    // optJSONObject gives null for a missing or non-object argument. Swapping in an empty object
    // makes every option fall back to its default.
    JSONObject options = args.optJSONObject(1);
    if (options == null) options = new JSONObject();
    processParams(options);

    File file = new File(mPicPath);
    // The capture, crop and save steps all write to mPicPath, so its directory must exist before
    // any screen is launched.
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }

    // The three capture actions share one launch, and so do the three album actions. Which
    // follow-up runs is decided later in the result handlers from getAction(). Any unlisted action
    // returns false.
    if (ACTION_TAKEPHOTO.equals(action) || ACTION_TAKEPHOTOGRAFFITI.equals(action) || ACTION_TAKEPHOTOCROP.equals(action)) {
      takePhoto();
    } else if (ACTION_PHOTOALBUM.equals(action) || ACTION_ALBUMGRAFFITI.equals(action) || ACTION_ALBUMCROP.equals(action)) {
      selectPic();
    } else if (ACTION_GRAFFITI.equals(action)) {
      editPhoto();
    } else if (ACTION_CROP.equals(action)) {
      cropPhoto();
    } else {
      // compress returns true at once, and its result is delivered later from a worker thread.
      if (ACTION_COMPRESS.equals(action)) {
        compressPhoto();
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Builds mOptions and sets every builder field. For an empty object the result is: ratio 80,
   * 640x960, mode custom, rotation off, text "" (optString's default), text colour #FFFFFF on
   * #40000000, both orientations 3, watermark drawing off and saveToAlbum 0.
   */
  private void processParams(JSONObject options) {
    PhotoOptions.Builder builder = new PhotoOptions.Builder();
    builder.setRatio(options.optInt(PARAM_RATIO, DEFAULT_RATIO))
      .setWidth(options.optInt(PARAM_REQWIDTH, DEFAULT_WIDTH))
      .setHeight(options.optInt(PARAM_REQHEIGHT, DEFAULT_HEIGHT))
      .setMode(options.optString(PARAM_MODE, MODE_CUSTOM))
      .setRotateEnable(options.optBoolean(PARAM_ROTATE_ENABLE, false))
      .setText(options.optString(PARAM_TEXT))
      .setTextColor(options.optString(PARAM_TEXT_COLOR, "#FFFFFF"))
      .setTextBackgroundColor(options.optString(PARAM_TEXT_BACKGROUND, "#40000000"))
      .setTextHorizontalOrient(options.optInt(PARAM_TEXT_ORIENT_HORIZONTAL, 3))
      .setTextVerticalOrient(options.optInt(PARAM_TEXT_ORIENT_VERTICAL, 3))
      .setShowWaterMarkDrawing(options.optBoolean(PARAM_SHOW_WATER_MARK_DRAWING,false))
      .setSaveToAlbum(options.optInt(PARAM_SAVETOALBUM, 0));
    mOptions = builder.build();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    // Restoring replaces both fields, so a result that arrives after the activity was recreated
    // still sees the path and options of the pending call.
    mPicPath = state.getString(KEY_PATH);
    mOptions = state.getParcelable(KEY_OPTIONS);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    bundle.putString(KEY_PATH, mPicPath);
    bundle.putParcelable(KEY_OPTIONS, mOptions);
  }

  /**
   * 检查参数
   */
  private boolean checkParam() {
    return !TextUtils.isEmpty(mPicPath);
  }


  /**
   * 相机权限
   */
  private boolean hasCameraPermission() {
    boolean hasPermission = true;
    // When the permission is missing, a prompt is issued and false is returned, so takePhoto does
    // nothing for now. onRequestPermissionResult calls takePhoto again once every result is
    // granted.
    if (!cordova.hasPermission(Manifest.permission.CAMERA)) {
      cordova.requestPermission(this, REQ_PERM_CAMERA, Manifest.permission.CAMERA);
      L.i(TAG, "请求使用相机权限…");
      hasPermission = false;
    }
    return hasPermission;
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    super.onRequestPermissionResult(requestCode, permissions, grantResults);

    L.d(TAG, "onRequestPermissionResult:" + requestCode);
    if (requestCode == REQ_PERM_CAMERA) {
      for (int r : grantResults) {
        L.d(TAG, "grantResults:" + r);
        // A single denied entry reports code 1100 and stops, so the camera is never started.
        if (r == PackageManager.PERMISSION_DENIED) {
          L.e(TAG, "请求相机权限失败");
          error(1100, "请求相机权限失败");
          return;
        }
      }
      takePhoto();//获得相机权限后开始拍照
      return;
    }
  }


  /**
   * 剪切照片
   */
  private void cropPhoto() {
    cordova.setActivityResultCallback(this);
    // Source and destination are the same file, so the crop overwrites the image in place. The
    // crop is launched directly on the activity rather than through
    // cordova.startActivityForResult, so setActivityResultCallback is needed to route its result
    // back into this plugin's onActivityResult.
    UCrop uCrop = UCrop.of(Uri.fromFile(new File(mPicPath)), Uri.fromFile(new File(mPicPath)));
    uCrop = basisConfig(uCrop);
    uCrop.start(cordova.getActivity());
  }

  /**
   * 裁剪基础设置
   */
  private UCrop basisConfig(UCrop uCrop) {
    UCrop.Options options = new UCrop.Options();
    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
    // The fix mode forces a 1:1 ratio, caps output at reqWidth x reqHeight and turns off
    // free-style cropping and the grid. Every other mode string, including custom, allows free
    // cropping with no size cap.
    if (MODE_FIX.equals(mOptions.mode)) {
      uCrop.withAspectRatio(1, 1);//设置固定比例
      uCrop.withMaxResultSize(mOptions.reqWidth, mOptions.reqHeight);//设置最大输出尺寸
      options.setFreeStyleCropEnabled(false);//多模式
      options.setShowCropGrid(false); //是否允许显示网格
    } else {
      options.setFreeStyleCropEnabled(true);//多模式
    }
    // uCrop 2.2.0 has no setExtraRotateEnabled: rotation is allowed through its gestures.
    int gestures = mOptions.rotateEnable ? UCropActivity.ALL : UCropActivity.SCALE;
    // The same gesture set is applied to all three tabs: ALL when rotation is enabled and SCALE
    // only otherwise.
    options.setAllowedGestures(gestures, gestures, gestures);//允许旋转
    options.setCompressionQuality(mOptions.ratio);//压缩比
    uCrop.withOptions(options);
    return uCrop;
  }

  /**
   * 拍照
   */
  private void takePhoto() {
    if (hasCameraPermission()) {//检查权限
      // The camera writes its full-size image straight into mPicPath. The authority must match a
      // FileProvider declared as package name plus ".fileprovider", and getUriForFile throws
      // IllegalArgumentException for a path outside that provider's configured roots.
      File photo = new File(mPicPath);
      // A content URI of the app's FileProvider: from Android 7 a file: URI handed to the camera
      // throws FileUriExposedException.
      Uri imageUri = FileProvider.getUriForFile(cordova.getContext(),
          cordova.getContext().getPackageName() + ".fileprovider", photo);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      cordova.startActivityForResult(this, intent, 10010);
    }
  }

  /**
   * 选择照片
   */
  private void selectPic() {
    // The gallery returns a content URI in the result intent, which handlePictureChoose copies
    // into mPicPath.
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    cordova.startActivityForResult(this, intent, 10011);
  }

  /**
   * 编辑照片
   */
  private void editPhoto() {
    File f = new File(mPicPath);
    // The editor only opens an existing file. A missing file is reported as an error and nothing
    // is launched.
    if (!f.exists()) {
      L.d(TAG, "指定文件不存在");
      error("指定文件不存在");
      return;
    }
    Intent it = new Intent(cordova.getActivity(), EditPhotoActivity.class);
    it.putExtra("imageUrl", mPicPath);
    it.putExtra("photoOption", mOptions);
    cordova.startActivityForResult(this, it, 10012);
  }

  /**
   * 压缩照片: scaled within reqWidth x reqHeight and saved in place at quality ratio.
   */
  private void compressPhoto() {
    final File f = new File(mPicPath);
    if (!f.exists()) {
      error("指定文件不存在");
      return;
    }
    cordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        try {
          // Scaling and compression happen off the main thread, and the file is rewritten in
          // place. Both success and error are called from the worker thread.
          ImageProcessOption option = new ImageProcessOption(false, mOptions.reqWidth, mOptions.reqHeight, mOptions.ratio / 100f);
          ImageUtils.compress(f, ImageUtils.scale(f, option), option);
          success(mPicPath);
        } catch (Exception e) {
          L.e(TAG, "compress Exception.", e);
          error(e.getMessage());
        }
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent dataIntent) {
    super.onActivityResult(requestCode, resultCode, dataIntent);

    L.d(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);

    // Only RESULT_OK is routed by request code, and an OK with an unknown code does nothing.
    // Cancelling any of the screens reports code 999 before the crop error branch is reached.
    if (resultCode == Activity.RESULT_OK) {

      if (requestCode == 10010) {
        handleTakePhoto();

      } else if (requestCode == 10011) {
        handlePictureChoose(dataIntent);

      } else if (requestCode == 10012) {
        // On RESULT_OK the editor always attaches the imageUrl extra, so the path reported is the
        // one the editor was given.
        String path = dataIntent.getExtras().getString("imageUrl");
        updateSystemImage(path);
        success(path);

      } else if (requestCode == UCrop.REQUEST_CROP) {
        // The crop wrote its result over mPicPath, so that path is reported.
        updateSystemImage(mPicPath);
        success(mPicPath);
      }

    } else if (resultCode == Activity.RESULT_CANCELED) {
      error(getCallbackContext(), 999, "取消操作");
    } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
      // The crop screen's own failure, with the error that it hands back.
      error(String.valueOf(UCrop.getError(dataIntent)));
    }
  }

  /**
   * Copies the picked image's content into mPicPath on a worker thread, then branches on the
   * original action. Graffiti opens the editor, crop bakes in the EXIF rotation and opens the crop
   * screen, and plain album resizes, publishes and succeeds. The progress dialog is dismissed in
   * finally on every path.
   */
  private void handlePictureChoose(final Intent dataIntent) {
    if (dataIntent != null) {
      final ProgressDialog progressDialog = MProgressDialog.show(cordova.getActivity(), "", "图片处理中...");
      cordova.getThreadPool().submit(new Runnable() {
        @Override
        public void run() {
          Uri uri = dataIntent.getData();
          L.d(TAG, "select picture uri:" + uri + ", mPicPath=" + mPicPath);
          try {
            MBitmapUtils.uriSaveToFile(cordova.getActivity(), uri, mPicPath);

            if (ACTION_ALBUMGRAFFITI.equals(getAction())) {//相册选择后编辑
              editPhoto();
            } else if (ACTION_ALBUMCROP.equals(getAction())) {//相册选择后剪切
              preCropPhoto();
              cropPhoto();
            } else {
              handlePic();
              updateSystemImage(mPicPath);
              success(mPicPath);
            }
          } catch (Exception e) {
            L.e(TAG, "bitmapSaveToFile Exception.", e);
            error(e.getMessage());
          } finally {
            progressDialog.dismiss();
          }
        }
      });
    } else {
      L.e(TAG, "图片选择异常：返回的图片intent为空");
      error("图片选择异常：返回的图片intent为空");
    }
  }


  private void handleTakePhoto() {
    // Graffiti opens the editor on the raw capture with no resizing, and it does so on the calling
    // thread without a progress dialog.
    if (ACTION_TAKEPHOTOGRAFFITI.equals(getAction())) {
      editPhoto();

    } else {
      final ProgressDialog progressDialog = MProgressDialog.show(cordova.getActivity(), "", "图片处理中...");
      cordova.getThreadPool().submit(new Runnable() {
        @Override
        public void run() {
          try {
            // A plain capture is resized and recompressed. A capture for cropping only has its
            // rotation fixed, leaving size to the crop step.
            if (ACTION_TAKEPHOTO.equals(getAction())) {
              handlePic();
              updateSystemImage(mPicPath);
              success(mPicPath);
            } else if (ACTION_TAKEPHOTOCROP.equals(getAction())) {//拍照剪切后处理忽略图片比例处理
              preCropPhoto();
              cropPhoto();
            }
          } catch (Exception e) {
            L.e(TAG, "bitmapSaveToFile Exception.", e);
            error(e.getMessage());
          } finally {
            progressDialog.dismiss();
          }
        }
      });
    }
  }

  /**
   * Decodes the file, rotates it by its EXIF orientation and writes it back at quality 100, so the
   * crop screen sees upright pixels whatever the EXIF says. The logged size is that of the bitmap
   * before rotation. Both bitmaps are recycled only after the save.
   */
  private void preCropPhoto() throws Exception {
    Bitmap map = MBitmapUtils.decodeFile(mPicPath);
    Bitmap newMap = MBitmapUtils.rotateBitmap(ExifHelper.getOrientation(mPicPath), map);
    L.d(TAG, "cutAndRotateBitmap, width:" + map.getWidth() + ", height:" + map.getHeight());
    MBitmapUtils.bitmapSaveToFile(newMap, mPicPath, 100);
    MBitmapUtils.recycle(map);
    MBitmapUtils.recycle(newMap);
  }

  /**
   * Reduces the file with cutAndRotateBitmap against reqWidth x reqHeight, then overwrites it at
   * the JPEG quality given by ratio.
   */
  private void handlePic() throws Exception {
    Bitmap map = MBitmapUtils.cutAndRotateBitmap(mPicPath, mOptions.reqWidth, mOptions.reqHeight);
    L.d(TAG, "cutAndRotateBitmap, width:" + map.getWidth() + ", height:" + map.getHeight());
    MBitmapUtils.bitmapSaveToFile(map, mPicPath, mOptions.ratio);
    MBitmapUtils.recycle(map);
  }

  private void updateSystemImage(String path) {
    // Only the value 1 publishes the image; 0 or any other value does nothing. A
    // FileNotFoundException is only printed, and callers still report success afterwards.
    if (mOptions.saveToAlbum == 1) {
      try {
        MediaStore.Images.Media.insertImage(getContext().getContentResolver(), path, new File(path).getName(), null);
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
  }
}
