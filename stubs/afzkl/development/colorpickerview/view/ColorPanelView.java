// Stand-in for ColorPanelView of the ColorPickerView library (afzkl.development.colorpickerview,
// not served): a small view that shows one colour, filled, inside a grey border.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int color = 0xFF000000;

  public ColorPanelView(Context context) {
    this(context, null);
  }

  public ColorPanelView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFF6E6E6E);
    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    paint.setColor(color);
    canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
  }
}
