/*
 * Gives the androidx seek bar the older class name; each constructor hands its arguments unchanged
 * to the matching androidx constructor.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's name of androidx's AppCompatSeekBar, which MinimumSeekBar extends.
 */
public class AppCompatSeekBar extends androidx.appcompat.widget.AppCompatSeekBar {
    public AppCompatSeekBar(Context context) {
        super(context);
    }

    public AppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * defStyleAttr names the theme attribute that supplies the default style.
     */
    public AppCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
