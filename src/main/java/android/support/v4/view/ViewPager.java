package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's name of androidx's ViewPager, under which ImageViewActivity builds its
 * pager.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
