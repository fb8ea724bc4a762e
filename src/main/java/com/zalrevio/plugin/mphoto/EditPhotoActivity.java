/*
 * Hosts a drawing screen over a local image: it loads the image from the path extra, applies the
 * watermark settings from the parcelled options, and lets the user draw in one of two paint
 * colours. The user can undo strokes and save. Saving calls saveToSDCard with the options, then
 * returns RESULT_OK with the same path. Leaving in any other way sets no result. The undo button's
 * visibility follows canUndo, refreshed after each finished stroke and each undo. The back key
 * first undoes strokes while any remain. onDestroy detaches the draw listener and releases the
 * view.
 */
package com.zalrevio.plugin.mphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.core.util.ResourceUtils;

import java.io.IOException;

public class EditPhotoActivity extends Activity {
  private PhotoOptions mOptions;
  private TuyaView tuyaView;
  private String imageUrl;
  private View back;
  private TextView tv_save, tv_cancel;
  private ImageView iv_red, iv_blue;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both extras come from MPhoto.editPhoto. The photoOption extra must be present, because
    // initView reads its fields without a null check.
    imageUrl = getIntent().getStringExtra("imageUrl");
    mOptions = getIntent().getParcelableExtra("photoOption");
    setContentView(ResourceUtils.layout(this, "photo_activity_edit"));
    initView();
  }

  private void initView() {
    back = findViewById(ResourceUtils.id(this, "btn_back"));
    TextView tv_title = findViewById(ResourceUtils.id(this, "tv_title"));
    tv_title.setText("编辑照片");

    tuyaView = findViewById(ResourceUtils.id(this, "tuya"));
    if (!tuyaView.setImageLocalPath(imageUrl)) {
      // No image to draw on: the screen closes, which the caller hears as cancelled.
      finish();
      return;
    }
    tuyaView.showWaterMarkDrawing(mOptions.showWaterMarkDrawing);
    tuyaView.setTextInfo(mOptions.text);
    tuyaView.setTextColor(mOptions.textColor);
    tuyaView.setTextRectColor(mOptions.textBackground);
    tuyaView.setTextHorizontalOrientation(mOptions.text_horizontal_orient);
    tuyaView.setTextVerticalOrientation(mOptions.text_vertical_orient);
    iv_red = findViewById(ResourceUtils.id(this, "read"));
    iv_blue = findViewById(ResourceUtils.id(this, "blue"));

    tv_save = findViewById(ResourceUtils.id(this, "save"));
    tv_cancel = findViewById(ResourceUtils.id(this, "cancel"));
    // There are no strokes at start, so undo begins hidden. Only updateTV shows it again.
    tv_cancel.setVisibility(View.INVISIBLE);

    tuyaView.registerOnDrawListener(new TuyaView.OnDrawListener() {
      @Override
      public void onDrawPathFinish(TuyaView tuyaView) {
        updateTV(tuyaView);
      }
    });

    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    iv_red.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The red button selects paint index 0 and the blue button index 1. Each click swaps both
        // backgrounds, so after a click only the chosen button shows its selected image.
        tuyaView.changePaintColor(0);
        iv_red.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(),"icon_draw_red_selected"));
        iv_blue.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(),"icon_draw_blue"));
      }
    });

    iv_blue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tuyaView.changePaintColor(1);
        iv_red.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(),"icon_draw_red"));
        iv_blue.setBackgroundResource(ResourceUtils.drawable(getApplicationContext(),"icon_draw_blue_selected"));
      }
    });
    tv_save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // If saving throws IOException, the trace is printed, no result is set and the screen
          // stays open. The path returned is the one the screen was opened with, and MPhoto reads
          // it back from the imageUrl extra.
          tuyaView.saveToSDCard(mOptions);

          Intent intent = new Intent();
          intent.putExtra("imageUrl", imageUrl);
          setResult(Activity.RESULT_OK, intent);
          finish();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });

    tv_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tuyaView.undo();
        updateTV(tuyaView);
      }
    });
  }

  /**
   * Shows the undo button while the view reports an undoable stroke and hides it otherwise. It is
   * called after each finished stroke and after each undo from the button or the back key.
   */
  private void updateTV(TuyaView tuyaView) {
    if (tuyaView.canUndo()) {
      tv_cancel.setVisibility(View.VISIBLE);
    } else {
      tv_cancel.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While strokes remain, the back key undoes one and is consumed. Only when nothing is left to
    // undo does it reach the superclass handling, which leaves without a result.
    if (keyCode == KeyEvent.KEYCODE_BACK && tuyaView.canUndo()) {
      tuyaView.undo();
      updateTV(tuyaView);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // tuyaView is assigned only inside initView, so this check covers a destroy that happens
    // before that assignment.
    if (null != tuyaView) {
      tuyaView.unRegisterOnDrawListener();
      tuyaView.release();
    }
  }
}
