/*
 * Custom view that paints a three-colour disc: setColors stores an array, and onDraw fills the
 * view's oval with one half and two quarter wedges. The Paint, Path and RectF are created once and
 * reused on every draw, so each shape resets the path first.
 */
package com.jalvivex.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPalette extends View {
   public int[] colors;
   public final Paint paint;
   public final Path path;
   public final RectF bounds;

   public ColorPalette(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the curved edges.
      this.paint = new Paint(1);
      this.path = new Path();
      this.bounds = new RectF();
   }

   public ColorPalette(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.paint = new Paint(1);
      this.path = new Path();
      this.bounds = new RectF();
   }

   public void setColors(int[] colors) {
      this.colors = colors;
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int[] currentColors = this.colors;
      // A null array or any length other than 3 skips drawing, leaving only what super.onDraw
      // painted.
      if (currentColors != null && currentColors.length == 3) {
         // Upper half uses the first color, lower-right and lower-left quarters use the second and third
         this.paint.setColor(currentColors[0]);
         this.path.reset();
         this.bounds.set(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());
         this.path.addArc(this.bounds, 180.0F, 180.0F);
         canvas.drawPath(this.path, this.paint);
         // Integer division happens before the cast: a width of 101 gives a centre x of 50, not
         // 50.5.
         float centerX = (float)(this.getWidth() / 2);
         float centerY = (float)(this.getHeight() / 2);
         this.path.reset();
         this.path.moveTo(centerX, centerY);
         this.path.addArc(this.bounds, 0.0F, 90.0F);
         // Joining the arc end to the centre and closing back to the arc start turns the arc into
         // a filled pie wedge.
         this.path.lineTo(centerX, centerY);
         this.path.close();
         this.paint.setColor(this.colors[1]);
         canvas.drawPath(this.path, this.paint);
         this.path.reset();
         this.path.moveTo(centerX, centerY);
         this.path.addArc(this.bounds, 90.0F, 90.0F);
         this.path.lineTo(centerX, centerY);
         this.path.close();
         this.paint.setColor(this.colors[2]);
         canvas.drawPath(this.path, this.paint);
         this.path.reset();
      }
   }
}
