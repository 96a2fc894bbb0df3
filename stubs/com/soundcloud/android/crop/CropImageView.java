// Stand-in for android-crop's CropImageView. The library (com.soundcloud.android:android-crop,
// served up to 1.0.1) has a CropImageView without getActualCropRect(), and it shows no crop frame
// by itself (the library's own CropImageActivity sets one up). This one shows its image with a crop
// frame that the user moves (drag inside it) or resizes (drag a corner); getActualCropRect() gives
// the frame in the image's pixels. Only what the app's widget size screen uses.
package com.soundcloud.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
  private static final int NONE = -1, MOVE = 4;
  private final RectF frame = new RectF();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float density;
  private int grab = NONE;
  private float lastX, lastY;

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    density = context.getResources().getDisplayMetrics().density;
    setScaleType(ScaleType.FIT_CENTER);
    paint.setColor(Color.WHITE);
    paint.setStrokeWidth(2 * density);
  }

  /** Shows the image with the frame on its middle half. */
  @Override
  public void setImageBitmap(Bitmap bitmap) {
    super.setImageBitmap(bitmap);
    frame.set(bitmap.getWidth() / 4f, bitmap.getHeight() / 4f, bitmap.getWidth() * 3 / 4f, bitmap.getHeight() * 3 / 4f);
    invalidate();
  }

  /** The crop frame in the image's pixels; null without an image. */
  public RectF getActualCropRect() {
    return getDrawable() == null ? null : new RectF(frame);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (getDrawable() == null) return;
    RectF r = new RectF(frame);
    getImageMatrix().mapRect(r);
    r.offset(getPaddingLeft(), getPaddingTop());
    canvas.save();
    canvas.clipRect(r, Region.Op.DIFFERENCE);
    canvas.drawColor(0xBB000000);
    canvas.restore();
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawRect(r, paint);
    paint.setStyle(Paint.Style.FILL);
    for (float x : new float[] {r.left, r.right}) {
      for (float y : new float[] {r.top, r.bottom}) canvas.drawCircle(x, y, 8 * density, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (getDrawable() == null) return false;
    Matrix toImage = new Matrix();
    getImageMatrix().invert(toImage);
    float[] p = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
    toImage.mapPoints(p);
    float reach = toImage.mapRadius(24 * density);
    float w = getDrawable().getIntrinsicWidth(), h = getDrawable().getIntrinsicHeight();
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // corners 0..3: left-top, right-top, left-bottom, right-bottom
      grab = frame.contains(p[0], p[1]) ? MOVE : NONE;
      for (int c = 0; c < 4; c++) {
        float x = c % 2 == 0 ? frame.left : frame.right, y = c < 2 ? frame.top : frame.bottom;
        if (Math.abs(p[0] - x) <= reach && Math.abs(p[1] - y) <= reach) grab = c;
      }
    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && grab != NONE) {
      float dx = p[0] - lastX, dy = p[1] - lastY, min = 2 * reach;
      if (grab == MOVE) {
        frame.offset(clamp(dx, -frame.left, w - frame.right), clamp(dy, -frame.top, h - frame.bottom));
      } else {
        if (grab % 2 == 0) frame.left = clamp(frame.left + dx, 0, frame.right - min);
        else frame.right = clamp(frame.right + dx, frame.left + min, w);
        if (grab < 2) frame.top = clamp(frame.top + dy, 0, frame.bottom - min);
        else frame.bottom = clamp(frame.bottom + dy, frame.top + min, h);
      }
      invalidate();
    }
    lastX = p[0];
    lastY = p[1];
    return grab != NONE;
  }

  private static float clamp(float value, float low, float high) {
    return Math.max(low, Math.min(high, value));
  }
}
