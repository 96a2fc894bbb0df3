/*
 * Hosts WidgetSettingsFragment in the content frame and tracks whether the premium upgrade is
 * owned. onCreate reads that state from CalendarUtils.isPremium, initializes PremiumUpgrade and
 * commits the fragment. Purchase results arrive through purchaseListener, onPurchaseStateChanged
 * and onActivityResult. A completed purchase is saved to the widget settings preferences and
 * broadcast, and onPremiumPurchased passes the new state to the fragment.
 */
package com.jalvivex.calendar.widget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.android.billing.iab.BillingResult;
import com.android.billing.iab.IabHelper;
import com.android.billing.iab.PremiumUpgrade;
import com.android.billing.iab.Purchase;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarwidgets.R;

public class SettingsActivity extends ActionBarActivity
        implements PremiumUpgrade.PremiumListener {

    protected Fragment contentFragment;
    protected boolean premiumPurchased;
    /**
     * Static, so every instance shares it, and it holds the value from the latest onCreate.
     */
    private static boolean tabletConfig;

    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            // A canceled purchase is only logged; otherwise the purchase counts only when its SKU
            // equals the premium upgrade id.
            if (result.isCanceled()) {
                CalendarUtils.logEvent("premium_upgrade_canceled");
            } else if (info.getSku().equals("com.example.calwidgets.premium_upgrade")) {
                markPremiumPurchased();
            }
        }
    };

    /**
     * Sets the field, commits premium_upgrade_purchased synchronously, then sends the broadcast
     * and logs completion. The broadcast is skipped when CalendarUtils.isPremium(this) returns
     * false at that point.
     */
    private void markPremiumPurchased() {
        premiumPurchased = true;
        SharedPreferences prefs = WidgetSettings
                .getPreferences(SettingsActivity.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("premium_upgrade_purchased", premiumPurchased)
                .commit();

        broadcastPremiumPurchased();
        CalendarUtils.logEvent("premium_upgrade_complete");
    }

    private void broadcastPremiumPurchased() {
        if (CalendarUtils.isPremium(this)) {
            Intent purchasedIntent = new Intent();
            purchasedIntent
                    .setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED");
            sendBroadcast(purchasedIntent);
        }

    }

    @Override
    public void onPremiumPurchased(boolean purchased) {
        premiumPurchased = purchased;
        refreshFragment();
    }

    @Override
    public void onPurchaseStateChanged(boolean purchased) {
        if (purchased) {
            markPremiumPurchased();
        }
    }

    /**
     * Needs onCreate to have created contentFragment, and the cast means any other fragment type
     * there would throw ClassCastException.
     */
    public void refreshFragment() {
        ((WidgetSettingsFragment) contentFragment)
                .onVisibilityChanged(premiumPurchased);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (PremiumUpgrade.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (tabletConfig) {
            if (contentFragment instanceof WidgetSettingsFragment) {

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabletConfig = CalendarUtils.getBooleanRes(SettingsActivity.this, R.bool.tablet_config);

        premiumPurchased = CalendarUtils.isPremium(this);

        PremiumUpgrade.initialize(this);

        a().a(14);
        setContentView(R.layout.content_frame);

        a().a(getResources()
                .getString(R.string.menu_preferences));

        // Every onCreate, including one after recreation, creates a new fragment that replaces
        // whatever sits in content_frame.
        contentFragment = new WidgetSettingsFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, contentFragment).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save the fragment's instance
        if (contentFragment != null) {
            getSupportFragmentManager().putFragment(outState, "mContent",
                    contentFragment);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        CalendarUtils.onStartup(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        CalendarUtils.onShutdown(this);
    }

}
