// Stand-in for ColorPanelView of the ColorPickerView library (afzkl.development.colorpickerview),
// which no package registry serves: a panel that shows one colour, with the members the app calls.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {
  private int color = Color.BLACK;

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
    // Int.MIN_VALUE ("no colour chosen") shows as an empty frame.
    canvas.drawColor(color == Integer.MIN_VALUE ? Color.LTGRAY : color);
  }
}
