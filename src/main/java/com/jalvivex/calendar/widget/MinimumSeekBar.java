/*
 * Adds a lower bound to the seek bar. The underlying bar runs from 0 to max minus min, and an
 * internal change listener adds minValue to each progress value before forwarding it to the
 * listener given to setListener.
 */
package com.jalvivex.calendar.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MinimumSeekBar extends AppCompatSeekBar {

   protected int maxValue = 0;
   protected int minValue = 0;
   protected OnSeekBarChangeListener listener;

   public MinimumSeekBar(Context ctx) {
      super(ctx);
      initListener();
   }

   private void initListener() {
      // Every constructor registers this through super. Callers must use setListener, because
      // setOnSeekBarChangeListener would replace this forwarding listener.
      super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With min 10 and max 50 the bar runs 0 to 40, so raw progress 15 is reported as 25.
            if (listener != null)
               listener.onProgressChanged(seekBar, minValue + progress, fromUser);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            if (listener != null)
               listener.onStartTrackingTouch(seekBar);
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            if (listener != null)
               listener.onStopTrackingTouch(seekBar);
         }
      });
   }

   public MinimumSeekBar(Context context, AttributeSet attrs) {
      super(context, attrs);
      initListener();
   }

   public MinimumSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initListener();
   }

   @Override
   public int getMin() {
      return minValue;
   }

   public void setListener(OnSeekBarChangeListener listener) {
      this.listener = listener;
   }

   /**
    * Both setters recompute the span, so their order does not matter: setMin(10) then setMax(50)
    * first sets -10 and then 40, the same 40 the reverse order gives.
    */
   @Override
   public void setMax(int max) {
      maxValue = max;
      super.setMax(maxValue - minValue);
   }

   @Override
   public void setMin(int min) {
      minValue = min;
      super.setMax(maxValue - minValue);
   }

   /**
    * Takes the raw bar value counted from 0, not a value offset by minValue.
    */
   @Override
   public void setProgress(int progress) {
      super.setProgress(progress);
   }
}
