/*
 * Shows a full-screen, swipeable gallery of images whose addresses arrive as a comma-separated
 * intent extra. onCreate records the display size and installs an empty RelativeLayout.
 * readIntentExtras then splits the list, and displayImages builds a ViewPager, adds it to that
 * layout and can scroll to a chosen image. The pager's adapter turns each address into an
 * ImageView filled by ImageLoadTask, and it uses the view itself as the page key. The steps share
 * the activity's fields, so the call order in onCreate matters.
 */
package com.jalvivex.calendar.widget;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvivex.vera.image.ImageInfo;
import com.jalvivex.vera.image.ImageInfoFactory;
import com.jalvivex.vera.image.ImageLoadTask;

public class ImageViewActivity extends ActionBarActivity {

  /**
   * Split from the "images" extra; it stays null when that extra is absent, and then no pager is
   * built.
   */
  protected String[] imageUrls;
  protected PagerAdapter pagerAdapter;
  protected int screenWidth;
  protected int screenHeight;
  protected ViewGroup contentLayout;
  protected ViewPager viewPager = null;
  protected String imagesExtra = null;
  protected String currentImageExtra = null;

  public class ImageViewPagerAdapter extends PagerAdapter {

    protected ViewPager viewPager;
    protected String[] imageUrls;

    /**
     * Builds and attaches one ImageView per address at once by calling instantiateItem for indices
     * 0 to length-1; a null or empty array adds nothing.
     */
    public ImageViewPagerAdapter(ViewPager viewPager, String[] imageUrls) {
      this.imageUrls = imageUrls;
      this.viewPager = viewPager;

      if ((imageUrls != null) && (imageUrls.length > 0)) {
        int len = imageUrls.length;
        for (int i = 0; i < len; i++) {
          this.instantiateItem(viewPager, i);
        }
      }
    }

    protected ImageView createImageView(int position) {
      ImageView imageView = new ImageView(ImageViewActivity.this);
      String imageUrl = imageUrls[position];
      imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      ImageInfo info = ImageInfoFactory.create(imageUrl, screenWidth);
      loadImage(info, imageView);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // Index 0 places each new view before the pager's existing children.
      viewPager.addView(imageView, 0);

      return imageView;
    }

    /**
     * Picks the load key in this order: local path, then URL, then the numeric id unless it is -1;
     * if none applies, the task still runs with a null entry.
     */
    public void loadImage(ImageInfo info, View view) {
      String loadUrl = null;
      if (info != null) {
        if (info.path != null) {
          loadUrl = info.path;
        } else if (info.url != null) {
          loadUrl = info.url;
        } else if (info.id != -1) {
          loadUrl = String.valueOf(info.id);
        }
      }
      ImageLoadTask imageLoadTask = new ImageLoadTask(view, info, true);
      imageLoadTask.execute(new String[] {loadUrl});
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
      ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public void finishUpdate(View arg0) {
    }

    @Override
    public int getCount() {
      int count = (imageUrls != null) ? imageUrls.length : 0;
      return count;
    }

    /**
     * Returns the view itself as the page key, which the identity check in isViewFromObject and
     * the cast in destroyItem rely on.
     */
    @Override
    public Object instantiateItem(View collection, int position) {
      ImageView imageView = this.createImageView(position);
      return imageView;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      return arg0 == arg1;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
      return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }
  }

  protected ViewPager createViewPager(String[] imageUrls) {
    viewPager = new ViewPager(this);
    viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // The viewPager field must already hold the new pager here, because createAdapter reads the
    // field rather than a parameter.
    pagerAdapter = this.createAdapter();
    viewPager.setAdapter(pagerAdapter);
    return viewPager;
  }

  protected void readIntentExtras() {
    if (this.getIntent() != null) {
      // "images" is split on commas, so "a.jpg,b.jpg,c.jpg" gives three pages.
      imagesExtra = this.getIntent().getStringExtra("images");
      currentImageExtra = this.getIntent().getStringExtra("currentImage");
      if (imagesExtra != null) {
        this.imageUrls = imagesExtra.split(",");
      }

      this.displayImages();
    }
  }

  protected void displayImages() {
    if (this.imageUrls != null) {
      viewPager = this.createViewPager(imageUrls);
      contentLayout.addView(viewPager);
      int currentImageIdx = 0;
      // Keeps the last entry equal to currentImage, so with currentImage "b.jpg" the index is 1;
      // no match, or a match only on the first entry, leaves 0.
      for (int i = 0; i < imageUrls.length; i++) {
        if ((currentImageExtra != null) && (imageUrls[i].equals(currentImageExtra))) {
          currentImageIdx = i;
        }
      }

      // Page 0 is already showing, so only other positions scroll: the pager moves with animation
      // 300 ms later, posted through the pager.
      if (currentImageIdx != 0) {
        final int index = currentImageIdx;
        viewPager.postDelayed(new Runnable() {
          @Override
          public void run() {
            viewPager.setCurrentItem(index, true);
          }
        }, 300);
      }
    }
  }

  protected View createContentView() {
    contentLayout = new RelativeLayout(this);
    contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    return contentLayout;
  }

  protected PagerAdapter createAdapter() {
    pagerAdapter = new ImageViewPagerAdapter(viewPager, imageUrls);
    return pagerAdapter;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set screen width and height
    Display display = this.getWindowManager().getDefaultDisplay();
    // Read before any page is built, because each page's ImageInfo is created with screenWidth.
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();

    // The content layout must exist before readIntentExtras runs, since displayImages adds the
    // pager to it.
    this.setContentView(this.createContentView());
    this.readIntentExtras();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (this.isFinishing()) {
    }
  }

}
