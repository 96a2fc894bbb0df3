/*
 * Builds the animator sets that move a Material search view between its collapsed search bar and
 * its expanded form, or slide it when there is no bar. The SearchView constructor captures
 * references from the view and a clip-bounds state; hide() then starts the bar morph from
 * createShowAnimator when searchBar is set, or the slide from createHideAnimator when it is null.
 * The morph combines per-view translation sets from createViewAnimator, whose start offsets come
 * from getStartTranslation, getEndTranslation and getVerticalOffset, and both paths reuse
 * addIconAnimations.
 */
package app.ui;

import app.widget.settings.ConsentFailureHandler;

import app.motion.ActionMenuSyncListener;
import app.motion.AnimatedIconDrawable;
import app.motion.CoordinatorBuilder;
import app.motion.ToolbarHelper;
import app.motion.ViewsUpdateListener;

import app.viewcompat.ViewStateCache;

import app.transition.LayoutJob;
import app.transition.PrintPreviewHelper;
import app.transition.PrintState;

import app.anim.Interpolators;
import app.callback.ClipBoundsState;
import app.compat.BitmapBlur;
import app.drawable.ProgressDrawable;
import app.evaluator.RectTypeEvaluator;
import app.interpolator.CurveInterpolator;
import app.listener.DrawableProgressListener;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.internal.ClippableRoundedCornerLayout;
import com.google.android.material.internal.TouchObserverFrameLayout;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.search.SearchBar;
import com.google.android.material.search.SearchView;

import java.util.WeakHashMap;

/**
 * Fields are typed as View, ViewGroup or Object and cast at each use, so a wrong runtime type
 * surfaces as a ClassCastException inside the animation builders rather than at construction.
 */
public final class SearchViewTransition {
    public final View backButton;
    public final View centerView;
    public final View clippableLayout;
    public final View containerLayout;
    /**
     * Non-final and left null by the SearchView constructor; while it is null, createShowAnimator
     * also plays the navigation icon and toolbar item animations.
     */
    public Object cachedAnimatorSet;
    public final TextView queryEditText;
    public final TextView queryTextView;
    public final ViewGroup resultsLayout;
    /**
     * Also non-final and not set by the SearchView constructor; hide() picks the bar morph when it
     * is set and the plain slide when it is null.
     */
    public ViewGroup searchBar;
    public final View searchToolbar;
    public final FrameLayout searchView;
    public final View switchView;
    public final View toolbar;
    public final View trailingButtonView;
    /**
     * Holds the ClipBoundsState built in the SearchView constructor; createShowAnimator reads its
     * stored expanded and collapsed bounds and its corner radius.
     */
    public final Object transitionState;

    /**
     * Stores each widget argument directly, with no lookups or casts; cachedAnimatorSet and
     * searchBar receive the two LinearLayout arguments and transitionState receives the second
     * TextView.
     */
    public SearchViewTransition(ScrollView scrollView, MaterialSwitch materialSwitch, MaterialButton materialToolbar, AppCompatSpinner appCompatButton, TextView textView, MaterialButton materialButton, MaterialSwitch materialSwitch2, MaterialSwitch materialSwitch3, TextView textView2, AppCompatSpinner appCompatSpinner, MaterialSwitch materialSwitch4, LinearLayout linearLayout, MaterialSwitch materialSwitch5, LinearLayout linearLayout2, AppCompatSpinner appCompatSpinner2) {
        this.searchView = scrollView;
        this.switchView = materialSwitch;
        this.toolbar = materialToolbar;
        this.backButton = appCompatButton;
        this.queryTextView = textView;
        this.queryEditText = materialButton;
        this.clippableLayout = materialSwitch2;
        this.containerLayout = materialSwitch3;
        this.transitionState = textView2;
        this.trailingButtonView = appCompatSpinner;
        this.centerView = materialSwitch4;
        this.cachedAnimatorSet = linearLayout;
        this.searchToolbar = materialSwitch5;
        this.searchBar = linearLayout2;
        this.resultsLayout = appCompatSpinner2;
    }

    /**
     * Copies references from the search view's fields and wraps the clippable layout in a new
     * ClipBoundsState; cachedAnimatorSet and searchBar are not assigned and so start null.
     */
    public SearchViewTransition(SearchView searchView) {
        this.searchView = searchView;
        this.switchView = searchView.c;
        this.clippableLayout = searchView.e;
        this.containerLayout = searchView.u;
        this.centerView = searchView.v;
        this.searchToolbar = searchView.w;
        this.toolbar = searchView.x;
        this.queryTextView = searchView.y;
        this.queryEditText = searchView.z;
        this.backButton = searchView.A;
        this.trailingButtonView = searchView.B;
        this.resultsLayout = searchView.C;
        this.transitionState = new ClipBoundsState(this.clippableLayout);
    }

    /**
     * Fades the back button, trailing view and results layout to the same alpha, and the search
     * toolbar's action menu too when the view's M flag is set and the menu exists; the menu is
     * looked up on each call.
     */
    public static void applyAlpha(SearchViewTransition searchViewTransition, float alpha) {
        ((ImageButton) searchViewTransition.backButton).setAlpha(alpha);
        searchViewTransition.trailingButtonView.setAlpha(alpha);
        ((TouchObserverFrameLayout) searchViewTransition.resultsLayout).setAlpha(alpha);
        SearchView searchView = (SearchView) searchViewTransition.searchView;
        if (searchView.M) {
            View menuView = ToolbarHelper.getActionMenuView((MaterialToolbar) searchViewTransition.searchToolbar);
            if (menuView != null) {
                menuView.setAlpha(alpha);
            }
        }
    }

    /**
     * With the view's L flag set, appends a 0 to 1 animator for each supported drawable type on
     * the navigation icon; otherwise jumps the drawable straight to progress 1. Without a
     * navigation button nothing happens, and a drawable of neither type is left alone.
     */
    public void addIconAnimations(AnimatorSet animatorSet) {
        ImageView navigationButton = ToolbarHelper.getNavigationIconButton((MaterialToolbar) this.searchToolbar);
        if (navigationButton == null) {
            return;
        }
        Drawable drawable = BitmapBlur.unwrap(navigationButton.getDrawable());
        if (((SearchView) this.searchView).L) {
            if (drawable instanceof ProgressDrawable) {
                final ProgressDrawable progressDrawable = (ProgressDrawable) drawable;
                ValueAnimator progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                progressAnimator.addUpdateListener(new DrawableProgressListener(progressDrawable, 3));
                animatorSet.playTogether(progressAnimator);
            }
            // Checked independently of the progress case, so a drawable matching both types gets
            // two animators.
            if (drawable instanceof AnimatedIconDrawable) {
                final AnimatedIconDrawable iconDrawable = (AnimatedIconDrawable) drawable;
                ValueAnimator iconAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                iconAnimator.addUpdateListener(new DrawableProgressListener(iconDrawable, 4));
                animatorSet.playTogether(iconAnimator);
                return;
            }
            return;
        }
        // Without the L flag no animator is added, so the caller's set keeps only its own children
        // and the icon shows its end state at once.
        if (drawable instanceof ProgressDrawable) {
            ((ProgressDrawable) drawable).setProgress(1.0f);
        }
        if (drawable instanceof AnimatedIconDrawable) {
            ((AnimatedIconDrawable) drawable).setProgress(1.0f);
        }
    }

    /**
     * Moves the search toolbar's navigation button and action menu from positions derived from the
     * search bar back to zero translation on both axes; each is skipped when absent, so the set
     * may be empty. Example: start translation 32 and vertical offset 96 make the button travel
     * from (32, 96) to (0, 0).
     */
    public AnimatorSet createToolbarItemsAnimator(boolean entering) {
        AnimatorSet animatorSet = new AnimatorSet();
        MaterialToolbar materialToolbar = (MaterialToolbar) this.searchToolbar;
        ImageButton navigationButton = ToolbarHelper.getNavigationIconButton(materialToolbar);
        if (navigationButton != null) {
            ValueAnimator horizontalAnimator = ValueAnimator.ofFloat(getStartTranslation(navigationButton), 0.0f);
            horizontalAnimator.addUpdateListener(new ViewsUpdateListener(new ConsentFailureHandler(11), new View[]{navigationButton}));
            ValueAnimator verticalAnimator = ValueAnimator.ofFloat(getVerticalOffset(), 0.0f);
            verticalAnimator.addUpdateListener(ViewsUpdateListener.forTranslationY(navigationButton));
            animatorSet.playTogether(horizontalAnimator, verticalAnimator);
        }
        ActionMenuView menuView = ToolbarHelper.getActionMenuView(materialToolbar);
        if (menuView != null) {
            ValueAnimator horizontalMenuAnimator = ValueAnimator.ofFloat(getEndTranslation(menuView), 0.0f);
            horizontalMenuAnimator.addUpdateListener(new ViewsUpdateListener(new ConsentFailureHandler(11), new View[]{menuView}));
            ValueAnimator verticalMenuAnimator = ValueAnimator.ofFloat(getVerticalOffset(), 0.0f);
            verticalMenuAnimator.addUpdateListener(ViewsUpdateListener.forTranslationY(menuView));
            animatorSet.playTogether(horizontalMenuAnimator, verticalMenuAnimator);
        }
        // Set on the whole set, this duration replaces the child animators' own durations: 300 ms
        // when entering, 250 ms otherwise, the same split used throughout this class.
        animatorSet.setDuration(entering ? 300L : 250L);
        animatorSet.setInterpolator(CoordinatorBuilder.of(entering, Interpolators.standard));
        return animatorSet;
    }

    /**
     * Builds the morph between search bar and expanded view: scrim fade, clip bounds moving
     * between the bar's rectangle and the view's, staged back button and content fades, content
     * shift and scale, and the toolbar, container and query views sliding from the bar's
     * positions, all played together with a PrintState listener.
     */
    public AnimatorSet createShowAnimator(boolean entering) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Icon and toolbar item animations are added only while cachedAnimatorSet is null; casting
        // null never fails, so this is a plain null test.
        if (((AnimatorSet) this.cachedAnimatorSet) == null) {
            AnimatorSet iconAnimatorSet = new AnimatorSet();
            addIconAnimations(iconAnimatorSet);
            iconAnimatorSet.setDuration(entering ? 300L : 250L);
            iconAnimatorSet.setInterpolator(CoordinatorBuilder.of(entering, Interpolators.standard));
            animatorSet.playTogether(iconAnimatorSet, createToolbarItemsAnimator(entering));
        }
        LinearInterpolator linear = Interpolators.linear;
        CurveInterpolator standard = Interpolators.standard;
        Interpolator interpolator = entering ? linear : standard;
        ValueAnimator scrimAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        scrimAnimator.setDuration(entering ? 300L : 250L);
        scrimAnimator.setInterpolator(CoordinatorBuilder.of(entering, interpolator));
        scrimAnimator.addUpdateListener(new ViewsUpdateListener(new ConsentFailureHandler(14), new View[]{this.switchView}));
        ClipBoundsState boundsState = (ClipBoundsState) this.transitionState;
        Rect expanded = boundsState.expandedBounds;
        Rect collapsed = boundsState.collapsedBounds;
        SearchView searchView = (SearchView) this.searchView;
        // Falls back to the search view's own frame when no expanded bounds were stored, and below
        // to the bar's bounds relative to the clippable layout when no collapsed bounds were
        // stored.
        Rect endBounds = expanded == null ? new Rect(searchView.getLeft(), searchView.getTop(), searchView.getRight(), searchView.getBottom()) : expanded;
        ClippableRoundedCornerLayout clippableRoundedCornerLayout = (ClippableRoundedCornerLayout) this.clippableLayout;
        Rect startBounds = collapsed == null ? ToolbarHelper.getRelativeBounds(clippableRoundedCornerLayout, (SearchBar) this.searchBar) : collapsed;
        // A copy handed to both RectTypeEvaluator and LayoutJob, so they share one rectangle
        // separate from startBounds.
        Rect currentBounds = new Rect(startBounds);
        float cornerSize = ((SearchBar) this.searchBar).getCornerSize();
        float max = Math.max(clippableRoundedCornerLayout.getCornerRadius(), boundsState.getCornerRadius());
        ValueAnimator boundsAnimator = ValueAnimator.ofObject(new RectTypeEvaluator(currentBounds), startBounds, endBounds);
        boundsAnimator.addUpdateListener(new LayoutJob(this, cornerSize, max, currentBounds));
        boundsAnimator.setDuration(entering ? 300L : 250L);
        boundsAnimator.setInterpolator(CoordinatorBuilder.of(entering, standard));
        ValueAnimator backButtonAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Back button fade: entering, it waits 250 ms and runs 50 ms, so it finishes at 300 ms
        // with the bounds animation; leaving, it runs 42 ms with no delay.
        backButtonAnimator.setDuration(entering ? 50L : 42L);
        backButtonAnimator.setStartDelay(entering ? 250L : 0L);
        backButtonAnimator.setInterpolator(CoordinatorBuilder.of(entering, linear));
        backButtonAnimator.addUpdateListener(new ViewsUpdateListener(new ConsentFailureHandler(14), new View[]{(ImageButton) this.backButton}));
        AnimatorSet contentAnimatorSet = new AnimatorSet();
        ValueAnimator contentFadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Content fade: entering, a 75 ms delay plus 150 ms ends at 225 ms; leaving, it runs 83 ms
        // from the start.
        contentFadeAnimator.setDuration(entering ? 150L : 83L);
        contentFadeAnimator.setStartDelay(entering ? 75L : 0L);
        contentFadeAnimator.setInterpolator(CoordinatorBuilder.of(entering, linear));
        View view = this.trailingButtonView;
        TouchObserverFrameLayout touchObserverFrameLayout = (TouchObserverFrameLayout) this.resultsLayout;
        contentFadeAnimator.addUpdateListener(new ViewsUpdateListener(new ConsentFailureHandler(14), new View[]{view, touchObserverFrameLayout}));
        // 0.050000012f is 1 - 0.95f in float, so the shift is half the 5 percent shrink of the
        // scale below. Example: height 800 gives 800 × 0.05 / 2 = 20 px, animated to 0.
        ValueAnimator contentShiftAnimator = ValueAnimator.ofFloat((touchObserverFrameLayout.getHeight() * 0.050000012f) / 2.0f, 0.0f);
        contentShiftAnimator.setDuration(entering ? 300L : 250L);
        contentShiftAnimator.setInterpolator(CoordinatorBuilder.of(entering, standard));
        contentShiftAnimator.addUpdateListener(ViewsUpdateListener.forTranslationY(view));
        ValueAnimator contentScaleAnimator = ValueAnimator.ofFloat(0.95f, 1.0f);
        contentScaleAnimator.setDuration(entering ? 300L : 250L);
        contentScaleAnimator.setInterpolator(CoordinatorBuilder.of(entering, standard));
        contentScaleAnimator.addUpdateListener(new ViewsUpdateListener(new ConsentFailureHandler(13), new View[]{touchObserverFrameLayout}));
        contentAnimatorSet.playTogether(contentFadeAnimator, contentShiftAnimator, contentScaleAnimator);
        // Container and toolbar slide from end-side offsets, while the two query views at the end
        // use start-side offsets.
        AnimatorSet containerAnimatorSet = createViewAnimator(entering, false, (FrameLayout) this.containerLayout);
        Toolbar toolbar = (Toolbar) this.toolbar;
        AnimatorSet toolbarAnimatorSet = createViewAnimator(entering, false, toolbar);
        ValueAnimator menuAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        menuAnimator.setDuration(entering ? 300L : 250L);
        menuAnimator.setInterpolator(CoordinatorBuilder.of(entering, standard));
        // Only when the M flag is set does the menu animator get a listener syncing the toolbar's
        // action menu with the search toolbar's; otherwise it runs with no effect.
        if (searchView.M) {
            ActionMenuView menuView = ToolbarHelper.getActionMenuView(toolbar);
            MaterialToolbar materialToolbar = (MaterialToolbar) this.searchToolbar;
            menuAnimator.addUpdateListener(new ActionMenuSyncListener(menuView, ToolbarHelper.getActionMenuView(materialToolbar)));
        }
        animatorSet.playTogether(scrimAnimator, boundsAnimator, backButtonAnimator, contentAnimatorSet, containerAnimatorSet, toolbarAnimatorSet, menuAnimator, createViewAnimator(entering, true, (EditText) this.queryEditText), createViewAnimator(entering, true, this.queryTextView));
        animatorSet.addListener(new PrintState(this, entering));
        return animatorSet;
    }

    /**
     * Horizontal distance from the bar's end edge, adjusted by the view's end margin. Example left
     * to right: bar right 1000, search view width 1080, margin 16 gives 1000 - 1080 + 16 = -64. In
     * right to left layouts it is bar left minus margin.
     */
    public int getEndTranslation(View view) {
        int marginEnd = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).getMarginEnd();
        return ToolbarHelper.isLayoutRtl((SearchBar) this.searchBar) ? ((SearchBar) this.searchBar).getLeft() - marginEnd : (((SearchBar) this.searchBar).getRight() - ((SearchView) this.searchView).getWidth()) + marginEnd;
    }

    /**
     * Start-side counterpart using the view's start margin and the bar's start padding. Example
     * left to right: bar left 24, margin 8, padding 16 gives 24 - 8 + 16 = 32; right to left uses
     * bar width minus bar right instead of bar left.
     */
    public int getStartTranslation(View view) {
        int marginStart = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).getMarginStart();
        ViewGroup viewGroup = this.searchBar;
        WeakHashMap stateMap = ViewStateCache.stateMap;
        int paddingStart = ((SearchBar) viewGroup).getPaddingStart();
        return ToolbarHelper.isLayoutRtl((SearchBar) this.searchBar) ? (((SearchBar) this.searchBar).getWidth() - ((SearchBar) this.searchBar).getRight()) + marginStart - paddingStart : (((SearchBar) this.searchBar).getLeft() - marginStart) + paddingStart;
    }

    /**
     * Vertical distance from the center view's midpoint to the bar's midpoint, using integer
     * division. Example: bar top 100 and bottom 156 give 128, center view top 0 and bottom 64 give
     * 32, so the offset is 96.
     */
    public int getVerticalOffset() {
        View view = (FrameLayout) this.centerView;
        int top = view.getTop();
        int viewCenter = (view.getBottom() + top) / 2;
        int searchBarTop = ((SearchBar) this.searchBar).getTop();
        return (((SearchBar) this.searchBar).getBottom() + searchBarTop) / 2 - viewCenter;
    }

    /**
     * Slide for when there is no bar to morph from: the clippable layout moves from one full
     * height below to its resting place, with the icon animations added to the same set.
     */
    public AnimatorSet createHideAnimator(boolean entering) {
        AnimatorSet animatorSet = new AnimatorSet();
        ClippableRoundedCornerLayout clippableRoundedCornerLayout = (ClippableRoundedCornerLayout) this.clippableLayout;
        ValueAnimator slideAnimator = ValueAnimator.ofFloat(clippableRoundedCornerLayout.getHeight(), 0.0f);
        slideAnimator.addUpdateListener(ViewsUpdateListener.forTranslationY(clippableRoundedCornerLayout));
        animatorSet.playTogether(slideAnimator);
        addIconAnimations(animatorSet);
        animatorSet.setInterpolator(CoordinatorBuilder.of(entering, Interpolators.standard));
        // Set last, so the 350 ms or 300 ms here overrides every child's duration, including the
        // icon animators that addIconAnimations added.
        animatorSet.setDuration(entering ? 350L : 300L);
        return animatorSet;
    }

    /**
     * fromStart selects the start-side offset, otherwise the end-side one; both axes then animate
     * to zero with the shared 300 or 250 ms timing.
     */
    public AnimatorSet createViewAnimator(boolean entering, boolean fromStart, View view) {
        ValueAnimator horizontalAnimator = ValueAnimator.ofFloat(fromStart ? getStartTranslation(view) : getEndTranslation(view), 0.0f);
        horizontalAnimator.addUpdateListener(new ViewsUpdateListener(new ConsentFailureHandler(11), new View[]{view}));
        ValueAnimator verticalAnimator = ValueAnimator.ofFloat(getVerticalOffset(), 0.0f);
        verticalAnimator.addUpdateListener(ViewsUpdateListener.forTranslationY(view));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(horizontalAnimator, verticalAnimator);
        animatorSet.setDuration(entering ? 300L : 250L);
        animatorSet.setInterpolator(CoordinatorBuilder.of(entering, Interpolators.standard));
        return animatorSet;
    }

    /**
     * Both paths build the leaving variant (entering false), call f() first when the view's g()
     * reports true, and start the set before returning it, so callers get a running set.
     */
    public AnimatorSet hide() {
        SearchBar searchBar = (SearchBar) this.searchBar;
        SearchView searchView = (SearchView) this.searchView;
        if (searchBar == null) {
            if (searchView.g()) {
                searchView.f();
            }
            AnimatorSet hideAnimator = createHideAnimator(false);
            // The listener is added before start() so it does not miss the start event.
            hideAnimator.addListener(new PrintPreviewHelper(this, 3));
            hideAnimator.start();
            return hideAnimator;
        }
        if (searchView.g()) {
            searchView.f();
        }
        AnimatorSet showAnimator = createShowAnimator(false);
        showAnimator.addListener(new PrintPreviewHelper(this, 1));
        showAnimator.start();
        return showAnimator;
    }
}
