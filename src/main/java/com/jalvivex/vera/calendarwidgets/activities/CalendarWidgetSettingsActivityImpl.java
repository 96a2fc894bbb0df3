/*
 * Concrete widget settings screen that adds ad consent, rewarded ads, in-app upgrade and a store
 * review prompt to the base settings activity. onCreate installs build constants, creates the
 * BillingManager, then checks consent. Stored preferences either settle consent at once and start
 * ads, or trigger a consent-info request, which opens the consent form for users in or possibly in
 * the EEA whose status is unknown. Closing the form either starts the purchase flow for the
 * ad-free choice or saves the ad choice and loads a rewarded ad. A failed purchase offers that ad
 * through a confirmation dialog; earning its reward sets a flag for this widget, while a
 * successful purchase sets the premium flag.
 */
package com.jalvivex.vera.calendarwidgets.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.vending.billing.util.InAppPurchaseHelper;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.jalvivex.calendar.common.debug.DebugLog;
import com.jalvivex.calendar.common.util.CalendarUtils;
import com.jalvivex.calendar.common.util.ColorSchemeHelper;
import com.jalvivex.calendar.common.util.DeviceUtils;
import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.calendarwidgets.config.CalendarAppBuildConstantsImpl;

import billing.inapp.purchase.manager.BillingManager;

import java.net.MalformedURLException;
import java.net.URL;

public class CalendarWidgetSettingsActivityImpl extends CalendarWidgetSettingsActivity {
    /**
     * True while the reward dialog is on screen, so repeated triggers do not stack dialogs; the
     * dialog's dismiss listener clears it.
     */
    private boolean rewardDialogShowing = false;
    /**
     * Non-null only while a loaded ad has not yet been shown; it is cleared when the ad is
     * dismissed or fails to load, and isRewardAdLoaded reads exactly that.
     */
    private RewardedAd rewardedAd;
    private boolean consentFormDismissed;
    private ConsentForm consentForm;

    /**
     * Called only in debug builds; it registers these devices as test devices and forces the EEA
     * debug geography, so the consent path runs on them as it would for an EEA user.
     */
    private void setupTestDevices() {
        ConsentInformation.getInstance(this).addTestDevice("CA97ADA484F3BD7089EC0479831AA0A0");
        ConsentInformation.getInstance(this).addTestDevice("F39B27B6E0CA7EA7124F1062D7876FF2");
        ConsentInformation.getInstance(this).addTestDevice("EF3452BA49ECE752E5C8D64A3196071E");
        ConsentInformation.getInstance(this).addTestDevice("39C3D1CDB10E0295AA3FB582ABD510A8");
        ConsentInformation.getInstance(this).addTestDevice("119C1F2BAE8DF991020A87FF111B951F");

        ConsentInformation.getInstance(this).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
    }

    // CONSENT
    private void loadConsentForm() {
        // If parsing throws, privacyUrl stays null and is passed to the builder as it is.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.iubenda.com/privacy-policy/POLICY_ID");
        } catch (MalformedURLException e) {
        }

        try {
            consentForm = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            try {
                                // The form is shown from its load callback, because it can only be
                                // shown once loading has finished.
                                consentForm.show();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onConsentFormOpened() {
                        }

                        @Override
                        public void onConsentFormClosed(
                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            SharedPreferences.Editor editor =
                                    CalendarUtils.getSharedPreferences(CalendarWidgetSettingsActivityImpl.this).edit();

                            // Choosing ad-free stores consent as not provided, so for an EEA user
                            // the next checkConsentStatus finds no settled consent and asks again,
                            // unless the user has become premium; refreshBilling then starts the
                            // purchase.
                            if (userPrefersAdFree) {
                                editor.putBoolean("preferences_ads_consent_provided", false);
                                editor.commit();

                                consentFormDismissed = true;
                                refreshBilling();
                            } else {
                                editor.putBoolean("preferences_ads_consent_provided", true);

                                ConsentInformation.getInstance(CalendarWidgetSettingsActivityImpl.this)
                                        .setConsentStatus(consentStatus);
                                // PERSONALIZED stores tailored ads as true and NON_PERSONALIZED as
                                // false. Any other status returns before commit(), which drops the
                                // pending consent-provided flag and skips ad initialization.
                                if (consentStatus == ConsentStatus.PERSONALIZED) {
                                    editor.putBoolean("preferences_tailored_ads", true);
                                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                    editor.putBoolean("preferences_tailored_ads", false);
                                } else {
                                    return;
                                }

                                editor.commit();

                                initializeAds();
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .build();
            consentForm.load();
        } catch (Exception e) {
        }

    }

    /**
     * Uses the same rule as the early exit in checkConsentStatus. For example, EEA with consent
     * stored gives true, non-EEA with the region confirmed gives true, and a first launch, where
     * every key reads its default of false, gives false.
     */
    private boolean isAdsConsentSettled() {
        SharedPreferences sp = CalendarUtils.getSharedPreferences(this);
        boolean isEea = sp.getBoolean("preferences_is_eea", false);
        return (isEea && sp.getBoolean("preferences_ads_consent_provided", false))
                || (!isEea && sp.getBoolean("preferences_is_eea_confirmed", false));
    }

    private boolean isRewardAdLoaded() {
        boolean loaded = false;

        if (rewardedAd != null)
            loaded = true;

        return loaded;
    }

    private void checkConsentStatus() {
        // Premium users skip consent entirely, except in debug builds, where the flow can still be
        // exercised.
        if (CalendarUtils.isPremiumUser(this) && !DebugLog.isDebug())
            return;

        // UPDATING USER CONSENT
        SharedPreferences sp = CalendarUtils.getSharedPreferences(this);
        boolean isEea = sp.getBoolean("preferences_is_eea", false);
        boolean isEeaConfirmed = sp.getBoolean("preferences_is_eea_confirmed", false);
        boolean consentProvided = sp.getBoolean("preferences_ads_consent_provided", false);

        // Consent is already settled, so the network request is skipped and ads start directly.
        if ((isEea && consentProvided) || (!isEea && isEeaConfirmed)) {
            // We have consent already
            initializeAds();
            return;
        }

        String publisherId = "";

        try {
            ConsentInformation consentInformation =
                    ConsentInformation.getInstance(
                            CalendarWidgetSettingsActivityImpl.this);
            String[] publisherIds = {publisherId};

            if (DebugLog.isDebug())
                setupTestDevices();

            consentInformation.requestConsentInfoUpdate(publisherIds,
                    new ConsentInfoUpdateListener() {
                        @Override
                        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                            // The SDK reports whether the request location is in the EEA or
                            // unknown. The result is stored with confirmed set to true, so a
                            // non-EEA user counts as settled from the next check on.
                            boolean isEea = ConsentInformation.getInstance(
                                    CalendarWidgetSettingsActivityImpl.this)
                                    .isRequestLocationInEeaOrUnknown();

                            SharedPreferences.Editor editor =
                                    CalendarUtils.getSharedPreferences(CalendarWidgetSettingsActivityImpl.this)
                                            .edit();
                            editor.putBoolean("preferences_is_eea", isEea);
                            editor.putBoolean("preferences_is_eea_confirmed", true);
                            editor.commit();

                            // The form opens only for EEA-or-unknown users whose status is
                            // UNKNOWN. An EEA user with a known status leaves consent-provided
                            // false, so the check runs again on the next launch.
                            if (isEea && consentStatus == ConsentStatus.UNKNOWN) {
                                loadConsentForm();
                            }
                        }

                        @Override
                        public void onFailedToUpdateConsentInfo(String errorDescription) {
                        }
                    });
        } catch (Exception e) {
        }
    }

    @SuppressLint("MissingPermission")
    private void initializeAds() {
        // Returns early while an unshown ad is held, so a loaded ad is not replaced; a new load
        // happens only after dismissal or failure.
        if (rewardedAd != null)
            return;

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                if (DebugLog.isDebug()) {
                }

                // Loading reward ad
                AdRequest adRequest = new AdRequest.Builder().build();

                // The ad is requested inside the initialization callback, so loading starts only
                // after the SDK has initialized.
                RewardedAd.load(CalendarWidgetSettingsActivityImpl.this, "",
                        adRequest, new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull RewardedAd ad) {
                                rewardedAd = ad;
                                DebugLog.log("rewarded Ad loaded");
                                // The content callback is attached as soon as the ad arrives, so
                                // dismissing it always triggers the reload below.
                                rewardedAd.setFullScreenContentCallback(
                                        new FullScreenContentCallback() {
                                            @Override
                                            public void onAdShowedFullScreenContent() {
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(
                                                    AdError adError) {
                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                // A rewarded ad shows only once; load a new one.
                                                rewardedAd = null;
                                                initializeAds();
                                            }
                                        });
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // No retry is scheduled here; until something calls initializeAds
                                // again, isRewardAdLoaded is false and showRewardDialog does
                                // nothing.
                                rewardedAd = null;
                                DebugLog.log("rewarded Ad failed to load");
                            }
                        });
            }
        });
    }

    /**
     * Persists the premium flag with commit() before telling the user, then shows the upgrade
     * state.
     */
    private void applyUpgrade() {
        SharedPreferences.Editor editor = CalendarUtils.getSharedPreferences(this).edit();
        editor.putBoolean("premium_upgrade_purchased", true);
        editor.commit();

        Toast.makeText(this, R.string.upgrade_message,
                Toast.LENGTH_LONG).show();

        setUpgradeVisible(true);
    }

    private void showRewardDialog() {
        if (rewardDialogShowing)
            return;

        // The dialog appears only when reward ads are enabled, an ad is loaded and the activity is
        // not closing, since a dialog on a finishing activity cannot be shown properly.
        if (!CalendarUtils.isRewardAdsEnabled(this) || !isRewardAdLoaded() || isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reward_ads_title);

        builder.setMessage(R.string.reward_ads_prompt)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                // The ad opens after the confirmation dialog is dismissed; the
                                // reward callback below runs only if the user earns the reward.
                                rewardedAd.show(CalendarWidgetSettingsActivityImpl.this,
                                        new OnUserEarnedRewardListener() {
                                            @Override
                                            public void onUserEarnedReward(@NonNull RewardItem reward) {
                                                // The key is per widget: appWidgetId 42 gives
                                                // "appwidget42_reward_ads_qualified", written to the
                                                // inherited preferences.
                                                String key = String.format("appwidget" + "%d_reward_ads_qualified",
                                                        appWidgetId);

                                                SharedPreferences.Editor editor =
                                                        preferences.edit();
                                                editor.putBoolean(key, true);
                                                editor.commit();
                                            }
                                        });
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        // Both buttons close the dialog, and setCancelable(false) blocks Back, so this listener is
        // the single place the showing flag is cleared.
        alert.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        rewardDialogShowing = false;
                    }
                });

        alert.show();
        // The flag is set only after show() succeeds; the early returns above never set it.
        rewardDialogShowing = true;
    }

    @Override
    protected void showUpgradeDialog(Activity activity, boolean showTitle) {
        InAppPurchaseHelper
                .initiateInAppPurchase(activity, showTitle, R.string.want_to_upgrade);
    }

    @Override
    protected void showUpgradePrompt(Activity activity, boolean showAd, int messageResId) {
        InAppPurchaseHelper.initiateInAppPurchase(activity, showAd, messageResId);
    }


    @Override
    public void onPurchaseResult(boolean success) {
        if (success) {
            applyUpgrade();
        } else {
            showRewardDialog();
        }
    }

    @Override
    protected void onUpgradeClicked() {
        // Unlike the base class, the upgrade button goes through the purchase helper rather than
        // billingManager.startPurchase().
        InAppPurchaseHelper.initiateInAppPurchase(this);
    }

    @Override
    public void showRewardAd() {
        showRewardDialog();
    }

    @Override
    public void onAdsStateChanged(boolean removeAds) {
        // Passes the flag through, unlike the base class, which always shows the upgrade option.
        setUpgradeVisible(removeAds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Build constants are installed first, and the billing manager is created before
        // super.onCreate, so the base class's null-guarded billing calls find it from then on.
        CalendarUtils.setBuildConstants(new CalendarAppBuildConstantsImpl());
        billingManager = new BillingManager(this, this);

        if (q() != null) {
            q().k();
        }

        if (DeviceUtils.isColorSchemeSupported()) {
            ColorSchemeHelper.applyColorScheme(this);
        }

        // Consent is checked before the base setup runs, and the ads check below reads whatever
        // preferences are stored at that point.
        checkConsentStatus();
        super.onCreate(savedInstanceState);

        // Once consent is settled, ads are preloaded while reward ads are enabled and this widget
        // has not yet earned its reward, and always in debug builds.
        if (isAdsConsentSettled() && ((CalendarUtils.isRewardAdsEnabled(this) && !isRewardAdsQualified()) || DebugLog
                .isDebug())) {
            initializeAds();
        }

        CalendarUtils.trackAppLaunch(this);
        // Runs last, after launch tracking.
        requestReview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Launches the review flow only when task.g() returns true and task.e() yields a non-null
     * ReviewInfo, attaching ReviewFlowCompleteListener to what reviewManager.a returns.
     */
    public void onReviewInfoReady(com.google.android.play.core.review.b reviewManager, g.c.a.a.a.d.e_2 task) {

        if (task.g()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.e();

            if (reviewInfo != null) {
                reviewManager.a(this, reviewInfo).a(new ReviewFlowCompleteListener(this));
            }
        }
    }

    protected void requestReview() {
        // The review request is made only when CalendarUtils.shouldRequestReview allows it; the
        // listener gets both this activity and the manager.
        if (CalendarUtils.shouldRequestReview(this, 5, 5)) {
            com.google.android.play.core.review.b reviewManager = com.google.android.play.core.review.c.a(this);
            g.c.a.a.a.d.e_2 request = reviewManager.b();
            request.a(new ReviewInfoCompleteListener(this, reviewManager));
        }
    }
}
