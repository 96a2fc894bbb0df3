/*
 * Settings screen for one calendar widget. It hands the upgrade button and billing results to a
 * BillingManager that this class never creates, so every billing call first checks for null;
 * CalendarWidgetSettingsActivityImpl creates it in its onCreate. Calendar loading opens either a
 * holidays picker or a visible-calendars picker as a dialog fragment, reusing one found under the
 * same tag. Saving passes the widget id on to WidgetSizeTrackActivity and closes this screen.
 */
package com.jalvivex.vera.calendarwidgets.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.android.calendar.selectcalendars.VisibleCalendarsFragment;
import com.android.vending.billing.util.InAppPurchaseHelper;
import com.jalvivex.calendar.common.util.CalendarUtils;
import com.jalvivex.calendar.common.widget.activities.CalendarWidgetSettingsActivityBase;
import com.jalvivex.vera.calendarwidgets.R;

import holidays.calendar.picker.fragment.HolidaysFragment;
import billing.inapp.purchase.manager.BillingManager;

public class CalendarWidgetSettingsActivity extends CalendarWidgetSettingsActivityBase
        implements BillingManager.PurchaseCallbacks, HolidaysFragment.SettingsCallbacks {
    private VisibleCalendarsFragment visibleCalendarsFragment = null;

    /**
     * Null unless a subclass assigns it; each use in this class is guarded, so with no manager the
     * purchase, result, resume and destroy steps do nothing.
     */
    protected BillingManager billingManager;
    @Override
    public void refreshBilling() {
        // Starts the same purchase flow as the upgrade button; the consent form in
        // CalendarWidgetSettingsActivityImpl calls this when the user chooses the ad-free option.
        if (billingManager != null)
            billingManager.startPurchase();
    }

    private HolidaysFragment holidaysFragment = null;


    @Override
    protected void onSaveAndConfigure() {
        Intent clockSettingsIntent = new Intent(CalendarWidgetSettingsActivity.this,
                WidgetSizeTrackActivity.class);
        // The widget id travels under "appWidgetId" so the next screen configures the same widget;
        // finish() means Back from there does not return here.
        clockSettingsIntent.putExtra("appWidgetId", appWidgetId);
        startActivity(clockSettingsIntent);
        finish();
    }

    @Override
    public void onPurchaseResult(boolean success) {
    }

    @Override
    protected void onUpgradeClicked() {
        if (billingManager != null)
            billingManager.startPurchase();
    }

    @Override
    public void showRewardAd() {
    }

    @Override
    public void onAdsStateChanged(boolean removeAds) {
        // Shows the upgrade option whatever removeAds says; the subclass overrides this to pass
        // the flag through.
        setUpgradeVisible(true);
    }

    @Override
    public void onInitialSetupDone(boolean success) {
        // The permission check and calendar load run only after billing setup succeeds; on failure
        // nothing is loaded from this callback.
        if (success)
            checkPermissionAndLoad();
    }

    @Override
    protected void requestCalendarLoad() {
        if (CalendarUtils.hasCalendarPermission(this)) {
            FragmentManager fm = getSupportFragmentManager();

            // Looking up the tag first reuses a fragment that is already registered, for example
            // after the activity is recreated, instead of stacking a second dialog.
            holidaysFragment = (HolidaysFragment) fm
                    .findFragmentByTag("holidaysCalendarFragment");
            if (holidaysFragment == null) {
                holidaysFragment = new HolidaysFragment(R.layout.edit_segment);
            }

            // The listener is set on every call, whether the fragment is new or reused, so it
            // reports to this activity instance.
            holidaysFragment.setListener(this);

            // Need to commit pending transactions before show() will create a
            // new fragment
            fm.executePendingTransactions();

            // isAdded() stops show() from adding a fragment that the pending transactions just
            // attached.
            if (holidaysFragment != null && !holidaysFragment.isAdded()) {
                holidaysFragment.show(fm, "holidaysCalendarFragment");
            }
        }
    }

    @Override
    protected void requestCalendarLoadWithPermission() {
        if (CalendarUtils.hasCalendarPermission(this)) {
            FragmentManager fm = getSupportFragmentManager();

            visibleCalendarsFragment = (VisibleCalendarsFragment) fm
                    .findFragmentByTag("visibleCalendarFragment");
            if (visibleCalendarsFragment == null) {
                visibleCalendarsFragment = new VisibleCalendarsFragment(
                        R.layout.select_calendar_adapter_layout, true);
            }

            // Need to commit pending transactions before show() will create a
            // new fragment
            fm.executePendingTransactions();

            if (visibleCalendarsFragment != null && !visibleCalendarsFragment.isAdded()) {
                // The widget's current calendar selection is handed over before show(), so the
                // dialog opens with those calendars marked.
                visibleCalendarsFragment.setCalendarsToDisplay(widgetSettings.calendarsToDisplay);
                visibleCalendarsFragment.show(fm, "visibleCalendarFragment");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager sees each result before the base class does.
        if (billingManager != null)
            billingManager.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set up billing
        InAppPurchaseHelper.registerInAppPurchaseActivity(this);

        // Registration with the purchase helper happens before super.onCreate, so it is in place
        // for anything the base class's setup triggers.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The billing manager is released after the base class's own teardown.
        if (billingManager != null)
            billingManager.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (billingManager != null)
            billingManager.resume();
    }
}
