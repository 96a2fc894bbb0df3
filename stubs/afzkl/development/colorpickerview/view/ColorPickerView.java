// Stand-in for ColorPickerView of the ColorPickerView library (afzkl.development.colorpickerview),
// which no package registry serves: a hue bar over a saturation-value square; a touch picks the
// colour under it. Only the members the app calls.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
  private final float[] hsv = {0f, 1f, 1f};
  private final Paint paint = new Paint();
  private int color = Color.RED;

  public ColorPickerView(Context context) {
    super(context);
    setMinimumHeight((int) (240 * context.getResources().getDisplayMetrics().density));
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
    Color.colorToHSV(color, hsv);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();
    int bar = h / 6;
    for (int x = 0; x < w; x++) {
      paint.setColor(Color.HSVToColor(new float[] {360f * x / w, 1f, 1f}));
      canvas.drawLine(x, h - bar, x, h, paint);
      paint.setColor(Color.HSVToColor(new float[] {hsv[0], (float) x / w, 1f}));
      canvas.drawLine(x, 0, x, h - bar - 8, paint);
    }
    paint.setColor(getColor());
    canvas.drawRect(0, h - bar - 8, w, h - bar, paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int bar = getHeight() / 6;
    float f = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
    if (event.getY() >= getHeight() - bar) {
      hsv[0] = 360f * f;
    } else {
      // Only the touch's x position counts in the square: it sets saturation while value stays 1,
      // unlike the library's square, where the vertical position sets the value.
      hsv[1] = f;
      hsv[2] = 1f;
    }
    color = Color.HSVToColor(hsv);
    invalidate();
    return true;
  }
}
