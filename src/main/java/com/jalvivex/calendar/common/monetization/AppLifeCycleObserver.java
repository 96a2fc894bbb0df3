/*
 * Tracks the app's current activity and forwards one lifecycle event. The constructor registers
 * the object for activity callbacks on the application and passes it to the lifecycle from
 * w_2.m(). onActivityStarted and onActivityResumed store the activity that getCurrentActivity
 * returns, and h() calls the AppStateCallback once one has been set.
 */
package com.jalvivex.calendar.common.monetization;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.d_2;
import androidx.lifecycle.n_2;
import androidx.lifecycle.o_2;
import androidx.lifecycle.w_2;

import com.jalvivex.calendar.common.application.BaseDexApplication;

import appstate.AppStateCallback;

/**
 * Observes the lifecycle of the app
 */
public class AppLifeCycleObserver implements n_2,
    Application.ActivityLifecycleCallbacks, d_2 {
  private final BaseDexApplication application;
  private AppStateCallback callback;

  /**
   * Null until the first start, then holds the last started or resumed activity. The stop and
   * destroy callbacks leave it set.
   */
  private Activity currentActivity;
  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public AppLifeCycleObserver(BaseDexApplication application) {
    this.application = application;
    this.application.registerActivityLifecycleCallbacks(this);

    w_2.m().getLifecycle().a(this);
  }

  @Override
  public void b(@NonNull o_2 owner) {

  }

  @Override
  public void c(@NonNull o_2 owner) {

  }

  @Override
  public void d(@NonNull o_2 owner) {

  }

  @Override
  public void g(@NonNull o_2 owner) {

  }

  @Override
  public void h(@NonNull o_2 owner) {
    // Does nothing until setCallback has supplied a non-null callback.
    if (callback != null) {
      callback.onAppStateChanged();
    }
  }

  @Override
  public void k(@NonNull o_2 owner) {

  }

  public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {

  }

  public void onActivityStarted(@NonNull Activity activity) {
    currentActivity = activity;
  }

  public void onActivityResumed(@NonNull Activity activity) {
    currentActivity = activity;
  }

  public void onActivityPaused(@NonNull Activity activity) {

  }

  public void onActivityStopped(@NonNull Activity activity) {

  }

  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

  }

  public void onActivityDestroyed(@NonNull Activity activity) {

  }

  public void setCallback(AppStateCallback callback) {
    this.callback = callback;
  }
}
