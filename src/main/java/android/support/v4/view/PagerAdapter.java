package android.support.v4.view;

/**
 * The support library's name of androidx's PagerAdapter, under which ImageViewActivity's pager
 * adapter extends it.
 */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
