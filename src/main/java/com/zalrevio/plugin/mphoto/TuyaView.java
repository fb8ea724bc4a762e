/*
 * A drawing view that lets the user sketch freehand strokes over a photo and write the result,
 * with an optional one-line text watermark, back to the photo's file. setImageLocalPath must run
 * first: it loads and rotates srcBitmap, whose size onMeasure and resetBitmap read to size the
 * view and to build mBitmap, the scaled copy that mCanvas draws into. Touch events grow mPath
 * through touch_start, touch_move and touch_up, and each finished stroke is copied into savePaths
 * and announced to the OnDrawListener. onDraw repaints the photo, every saved stroke, the optional
 * watermark and the stroke in progress. saveToSDCard first burns the strokes and watermark into
 * mBitmap, then scales and saves it.
 */
package com.zalrevio.plugin.mphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.MBitmapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TuyaView extends View {
    private static final String TAG = "TuyaView";
    /**
     * Horizontal and vertical placements share the values 1 to 3. drawWaterMark treats any value
     * other than the two edge constants as centred.
     */
    public static final int ORIENT_LEFT = 1;
    public static final int ORIENT_CENTER = 2;
    public static final int ORIENT_RIGHT = 3;
    public static final int ORIENT_TOP = 1;
    public static final int ORIENT_MIDDLE = 2;
    public static final int ORIENT_BOTTOM = 3;
    /**
     * Minimum movement in pixels, along either axis, before touch_move extends the path; smaller
     * jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private float mX, mY;//临时点坐标
    private Path mPath;//路径
    private Paint mPaint;//画笔
    private Paint mTextRectPaint;//文字背景画笔
    private Paint mBitmapPaint;//画布的画笔
    private Bitmap mBitmap;//位图
    private Canvas mCanvas;//画布
    /**
     * Finished strokes in drawing order, each with its own copied Paint. undo drops the last one
     * and redo empties the list.
     */
    private List<DrawPath> savePaths = new ArrayList<>();
    /**
     * Cached measured size, used by resetBitmap to scale the photo and by drawWaterMark to place
     * the text.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Colour selector read in onDraw: 1 means blue, and 0 or any other value means red.
     */
    private int color = 0;
    /**
     * Decoded, EXIF-rotated photo. It must be set before measuring, since onMeasure and
     * resetBitmap read its size.
     */
    private Bitmap srcBitmap;
    private String imgLocalPath;
    private int mTextColor = Color.WHITE;
    private int mTextRectColor = Color.parseColor("#40000000");
    private TextPaint mTextPaint;
    private String mTextInfo;
    private int mTextHorizontalOrientation = ORIENT_RIGHT;
    private int mTextVerticalOrientation = ORIENT_MIDDLE;
    private boolean showWaterMarkDrawing = false;//是否在绘制时显示水印，在编辑时不显示水印，保存时才显示水印

    public TuyaView(Context context) {
        super(context);
        init();
    }

    public TuyaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TuyaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only stores the selector. The paint picks it up on the next onDraw, so it affects the stroke
     * in progress and later strokes, not those already saved.
     */
    public void changePaintColor(int targetColor) {
        color = targetColor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();
        // Landscape images (width at least height) take the full offered width and their own pixel
        // height, which matches resetBitmap scaling only horizontally. Portrait images fill the
        // whole offered space.
        if (bitmapWidth >= bitmapHeight) {
            setMeasuredDimension(measureWidth, bitmapHeight);
        } else {
            setMeasuredDimension(measureWidth, measureHeight);
        }
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        L.d(TAG, "measureHeight:" + viewHeight + ", measureWidth:" + viewWidth + ",bitmapWidth="+bitmapWidth+", bitmapHeight="+bitmapHeight);
    }


    /**
     * Sets up the paints and an unbound Canvas; the canvas gets its backing bitmap only in
     * resetBitmap, after layout.
     */
    public void init() {
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);
        mPath = new Path();
        mCanvas = new Canvas();
        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(42);
        mTextRectPaint = new Paint();
        mTextRectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /** Returns whether there is an image to draw on: without one the view cannot be measured. */
    public boolean setImageLocalPath(String path) {
        imgLocalPath = path;
        try {
            // Failures are printed and not rethrown, so the caller learns of them only through the
            // return value.
            srcBitmap = MBitmapUtils.decodeFile(imgLocalPath, true);
            // The EXIF orientation is read from the file so the bitmap can be turned upright
            // before it is measured.
            int orientation = ExifHelper.getOrientation(path);
            Log.d(TAG, "orientation: " + orientation);
            srcBitmap = MBitmapUtils.rotateBitmap(orientation, srcBitmap);
            long startTime = System.currentTimeMillis();
            L.d(TAG, "used time:" + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcBitmap != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (color) {
            case 0:
                mPaint.setColor(Color.RED);
                break;
            case 1:
                mPaint.setColor(Color.BLUE);
                break;
            default:
                mPaint.setColor(Color.RED);
                break;
        }
        // The order sets the layering: black backdrop, scaled photo at the origin, saved strokes,
        // optional watermark, and the live stroke on top.
        canvas.drawColor(Color.BLACK);
        // mBitmap is created in onLayout, so drawing relies on a layout having run first.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        drawPaths(canvas);
        if (showWaterMarkDrawing) {
            drawWaterMark(canvas);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bitmap is rebuilt only when the bounds change, since its scale depends on viewWidth
        // and viewHeight.
        if (changed) {
            resetBitmap();
        }
    }

    private void drawWaterMark(Canvas canvas) {
        if (!TextUtils.isEmpty(mTextInfo)) {
            mTextPaint.setColor(mTextColor);
            Paint.FontMetricsInt fnMetricsInt = mTextPaint.getFontMetricsInt();
            // Full line height, from the top metric to the bottom metric, which sizes the
            // background band. With top -40 and bottom 10 the band is 50 px tall.
            int textHeight = Math.abs(fnMetricsInt.bottom) + Math.abs(fnMetricsInt.top);//文字高度
            int textStartX, textStartY, textRecStartY;
            if (ORIENT_RIGHT == mTextHorizontalOrientation) {//方位 左中右
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                // Right alignment anchors the text's right end 10 px in from the right edge.
                textStartX = viewWidth - 10;
            } else if (ORIENT_LEFT == mTextHorizontalOrientation) {
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                textStartX = 10;
            } else {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                textStartX = viewWidth / 2;
            }
            if (ORIENT_BOTTOM == mTextVerticalOrientation) {//方位 上中下
                // The baseline sits one descent above the bottom edge so descenders stay inside
                // the view, and the band covers the last textHeight pixels.
                textStartY = viewHeight - Math.abs(fnMetricsInt.bottom);
                textRecStartY = viewHeight - textHeight;
            } else if (ORIENT_TOP == mTextVerticalOrientation) {
                textStartY = Math.abs(fnMetricsInt.top);
                textRecStartY = 0;
            } else {
                // ascent is negative and descent positive, so the sum is usually negative. With
                // ascent -40 and descent 10, fontHeight is -30, the baseline lands at viewHeight/2
                // + 15 and the band starts at viewHeight/2 - 30.
                int fontHeight = (int) (mTextPaint.ascent() + mTextPaint.descent());
                textStartY = viewHeight / 2 - fontHeight / 2;
                textRecStartY = viewHeight / 2 - Math.abs(fontHeight);
            }
            // The band spans the full width and is painted before the text, so it lies beneath it.
            mTextRectPaint.setColor(mTextRectColor);
            canvas.drawRect(0, textRecStartY, viewWidth, textRecStartY + textHeight, mTextRectPaint);
            canvas.drawText(mTextInfo, textStartX, textStartY, mTextPaint);//只显示一行
        }
    }

    public void setTextInfo(String textInfo) {
        mTextInfo = textInfo;
    }

    public void showWaterMarkDrawing(boolean value) {
        showWaterMarkDrawing = value;
    }

    /**
     * Accepts any string that Color.parseColor understands. Anything it rejects is logged and
     * replaced by the default translucent black.
     */
    public void setTextRectColor(String textRectColor) {
        try {
            this.mTextRectColor = Color.parseColor(textRectColor);
        } catch (Exception e) {
            L.e(TAG, "文本颜色设置不符合要求:" + textRectColor);
            this.mTextRectColor = Color.parseColor("#40000000");
        }
    }

    /**
     * Falls back to white when the string cannot be parsed.
     */
    public void setTextColor(String textColor) {
        try {
            this.mTextColor = Color.parseColor(textColor);
        } catch (Exception e) {
            L.e(TAG, "文本颜色设置不符合要求:" + textColor);
            this.mTextColor = Color.WHITE;
        }
    }

    /**
     * Expects ORIENT_LEFT, ORIENT_CENTER or ORIENT_RIGHT. The value is not checked, and unknown
     * values centre the text.
     */
    public void setTextHorizontalOrientation(int textHorizontalOrientation) {
        this.mTextHorizontalOrientation = textHorizontalOrientation;
    }

    /**
     * Expects ORIENT_TOP, ORIENT_MIDDLE or ORIENT_BOTTOM; unknown values place the text in the
     * middle.
     */
    public void setTextVerticalOrientation(int textVerticalOrientation) {
        this.mTextVerticalOrientation = textVerticalOrientation;
    }

    private void drawPaths(Canvas canvas) {
        for (int i = 0; i < savePaths.size(); i++) {
            DrawPath dp = savePaths.get(i);
            canvas.drawPath(dp.path, dp.paint);
        }
    }

    private void touch_start(float x, float y) {
        // Discards whatever the live path held and starts a new stroke at the touch point.
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // A move under TOUCH_TOLERANCE on both axes is skipped and the anchor stays put, so a slow
        // drag accumulates until one axis reaches 4 px.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves toward the midpoint, using the last point as control, which rounds off
            // corners. From (10,10) to (20,14), the curve has control (10,10) and ends at (15,12).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up(float x, float y) {
        // Ends the stroke at the lift point, even if the last move fell under the tolerance.
        mPath.lineTo(x, y);
        // Copies both path and paint, so resetting mPath or changing the colour later leaves the
        // saved stroke unchanged.
        DrawPath dp = new DrawPath(new Path(mPath), new Paint(mPaint));
        savePaths.add(dp);
        mPath.reset();
        // The listener fires once per completed stroke, after the stroke has been added to
        // savePaths.
        if (mOnDrawListener != null) {
            mOnDrawListener.onDrawPathFinish(this);
        }
    }

    private void resetBitmap() {
        Matrix matrix = new Matrix();
        int bitmapWidth=srcBitmap.getWidth();
        int bitmapHeight=srcBitmap.getHeight();
        // Portrait images are stretched on both axes to the view, e.g. 600x1000 in a 540x900 view
        // scales by 0.9 and 0.9. Landscape images scale only in width, e.g. 1000x600 in a 500-wide
        // view becomes 500x600.
        if(bitmapWidth<bitmapHeight){
            //宽小于高时认为是竖图
            float scaleWidth = ((float) viewWidth) / bitmapWidth;
            float scaleHeight = ((float) viewHeight) / bitmapHeight;
            matrix.postScale(scaleWidth, scaleHeight);
        }else{
            float scaleWidth = ((float) viewWidth) / bitmapWidth;
            matrix.postScale(scaleWidth, 1f);
        }
        // A fresh scaled copy of srcBitmap replaces mBitmap, discarding anything drawn into it
        // earlier through mCanvas.
        mBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrix, true);
        L.d(TAG, "mBitmap.isMutable=" + mBitmap.isMutable() + ",srcBitmap.mutable:" + srcBitmap.isMutable());
        // Binds mCanvas to the new bitmap, so drawBitmap paints into the image that saveToSDCard
        // writes out.
        mCanvas.setBitmap(mBitmap);
    }
    public void undo() {
        L.i(TAG,"undo");
        // With no strokes, undo does nothing.
        if (savePaths.size() > 0) {
            savePaths.remove(savePaths.size() - 1);
            if (mBitmap != null) {
                // The old bitmap is recycled before it is replaced. The removed stroke disappears
                // because onDraw repaints only what remains in savePaths.
                mBitmap.recycle();
                resetBitmap();
                invalidate();
            }
        }
    }

    public boolean canUndo() {
        return savePaths.size() > 0;
    }

    public void redo() {
        if (savePaths != null && savePaths.size() > 0) {
            // Drops every saved stroke at once, not just the last one. The live path and mBitmap
            // are left as they are.
            savePaths.clear();
            invalidate();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Every touch is consumed by returning true, and each step invalidates so the live path
        // redraws as it grows.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }


    public void saveToSDCard(PhotoOptions options) throws IOException {
        // Strokes and watermark are painted into mBitmap whether or not showWaterMarkDrawing is
        // set.
        drawBitmap();
        int cutWidth,cutHeight;
        // Each axis is capped at the requested size independently, so the aspect ratio can change.
        // A 1080x1440 bitmap with a 720x2000 request is saved as 720x1440.
        if (options.reqWidth < mBitmap.getWidth()) {
            cutWidth = options.reqWidth;
        } else {
            cutWidth = mBitmap.getWidth();
        }
        if (options.reqHeight < mBitmap.getHeight()) {
            cutHeight = options.reqHeight;
        } else {
            cutHeight = mBitmap.getHeight();
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, cutWidth, cutHeight, true);
        // Writes over the file that supplied the photo, using options.ratio for the save, and
        // recycles the scaled copy afterwards.
        MBitmapUtils.bitmapSaveToFile(bitmap, imgLocalPath, options.ratio);
        MBitmapUtils.recycle(bitmap);
    }

    /**
     * Pairs a stroke with the paint it was drawn with.
     */
    private class DrawPath {
        public Path path;
        public Paint paint;

        public DrawPath(Path path, Paint paint) {
            super();
            this.path = path;
            this.paint = paint;
        }
    }

    private void drawBitmap() {
        drawPaths(mCanvas);
        drawWaterMark(mCanvas);
    }

    /**
     * Recycles both bitmaps; the view should not draw or save after this call.
     */
    public void release() {
        MBitmapUtils.recycle(mBitmap);
        MBitmapUtils.recycle(srcBitmap);
    }

    //region OnDrawListener 绘图完成监听
    public interface OnDrawListener {
        void onDrawPathFinish(TuyaView tuyaView);
    }

    private OnDrawListener mOnDrawListener;

    /**
     * Only one listener is kept; registering a new one replaces the previous one.
     */
    public void registerOnDrawListener(OnDrawListener onDrawListener) {
        this.mOnDrawListener = onDrawListener;
    }

    public void unRegisterOnDrawListener() {
        mOnDrawListener = null;
    }
    //endregion
}
