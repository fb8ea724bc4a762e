/*
 * Tests the graffiti editing screen. MPhoto's graffiti action is run on a real image to capture
 * the intent it starts, and EditPhotoActivity is built from that intent. Synthetic touch strokes
 * exercise the cancel button's visibility, the colour buttons' backgrounds and undo by Back. The
 * test then saves and inspects the written JPEG's pixels for the red stroke, the watermark band
 * and its white text. Native graphics mode is used so drawing and decoding produce real pixels.
 */
package com.zalrevio.plugin.mphoto;

import static com.zalrevio.AppTestSupport.context;
import static com.zalrevio.AppTestSupport.plugin;
import static com.zalrevio.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.RecordingCallback;
import com.zalrevio.core.activity.MysoftActivity;
import com.zalrevio.core.utils.ResFinder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest {

    private EditPhotoActivity screen;

    private View view(String name) {
        return screen.findViewById(ResFinder.viewId(screen, name));
    }

    /** A finger drawn across the view, with a frame drawn after each move as the screen would. */
    private void stroke(float y) {
        View tuya = view("tuya");
        // Sized to the view, so it needs a laid-out view; each draw into it stands in for a screen
        // frame after each move.
        Canvas frame = new Canvas(Bitmap.createBitmap(tuya.getWidth(), tuya.getHeight(), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        // x runs 20, 40 … 300: fifteen events, the first a DOWN, the last an UP and the thirteen
        // between them MOVEs, all at one y and one timestamp.
        for (int x = 20; x <= 300; x += 20) {
            int action = x == 20 ? MotionEvent.ACTION_DOWN : x == 300 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            tuya.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            tuya.draw(frame);
        }
    }

    private int drawable(String name) {
        return ResFinder.getId(screen, name, "drawable");
    }

    @Test
    public void drawUndoAndSave() throws Exception {
        MysoftActivity activity = startApp().get();
        // Drains the activities that the app's startup launched, so the next one taken is the
        // editor that graffiti starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the start's own activities
        }
        String path = new File(context().getFilesDir(), "photos/draw.jpg").getPath();
        // A 200 by 100 solid green image, the same helper MPhotoTest uses.
        MPhotoTest.writeImage(path, 200, 100);
        plugin(activity, "MPhoto").execute("graffiti",
                new JSONArray().put(path).put(new JSONObject().put("text", "mark")), new RecordingCallback());
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup runs the whole lifecycle, so the views are laid out and have the size that stroke
        // needs.
        screen = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();

        View cancel = view("cancel");
        // Cancel stays hidden until a stroke exists and hides again once the only stroke is
        // undone.
        assertEquals(View.INVISIBLE, cancel.getVisibility());
        stroke(50);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertEquals(View.INVISIBLE, cancel.getVisibility());

        view("blue").performClick();
        assertEquals(drawable("icon_draw_blue_selected"), shadowOf(view("blue").getBackground()).getCreatedFromResId());
        // After choosing blue, the red button shows its plain drawable; choosing red again selects
        // it for the strokes that follow.
        assertEquals(drawable("icon_draw_red"), shadowOf(view("read").getBackground()).getCreatedFromResId());
        view("read").performClick();
        assertEquals(drawable("icon_draw_red_selected"), shadowOf(view("read").getBackground()).getCreatedFromResId());

        // Back undoes a stroke before it leaves
        stroke(30);
        // Back returns true and keeps the screen open because a stroke was there to undo.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());
        assertEquals(View.INVISIBLE, cancel.getVisibility());

        stroke(30);
        view("save").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result's imageUrl is the same path, so the edit is saved in place over the input.
        assertEquals(path, shadowOf(screen).getResultIntent().getStringExtra("imageUrl"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        int pixel = saved.getPixel(150, 30);
        // A pixel on the red stroke drawn at y 30: high red and low green tell it apart from the
        // green background.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 100);
        // the watermark band darkens the bottom (the default place), not the top
        assertTrue(Color.green(saved.getPixel(5, saved.getHeight() - 3)) < 220);
        assertTrue(Color.green(saved.getPixel(5, 3)) > 230);
        // the white text lies on the band, not under it
        int whitest = 0;
        // Scans the lower-right quarter for the pixel whose weakest channel is highest; green
        // background pixels score low on red and blue, so only near-white text passes 225.
        for (int x = saved.getWidth() / 2; x < saved.getWidth(); x++) {
            for (int y = saved.getHeight() / 2; y < saved.getHeight(); y++) {
                int p = saved.getPixel(x, y);
                whitest = Math.max(whitest, Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p))));
            }
        }
        assertTrue(whitest > 225);

        // an image that cannot be read: the screen closes at once
        Files.write(new File(path).toPath(), "not an image".getBytes());
        // Only create runs here, and the screen is already finishing because the file no longer
        // decodes.
        screen = Robolectric.buildActivity(EditPhotoActivity.class, edit).create().get();
        assertTrue(screen.isFinishing());
    }
}
