package app.ui.sort

import android.content.Context

import com.jalvivex.core.presentation.ui.R

import sorting.BillingService

import storage.DataStore

import locator.ServiceLocator

import app.calendar.render.KoinResolver

import config.AdConfigProvider

/** Provides the labels for the generic sort criteria. */
object SortCriteriaLabels : BillingService, AdConfigProvider {
  /**
   * The Context is looked up on the first getLabel call, not when the object is created.
   */
  private val appContext = lazy(LazyThreadSafetyMode.SYNCHRONIZED, KoinResolver(this, 2))

  /**
   * Only criteria 0 to 3 are valid; anything else throws IllegalArgumentException.
   */
  fun getLabel(criteria: Int): String {
    return when (criteria) {
      0 -> (appContext.value as Context).resources.getString(R.string.start_time)
      1 -> (appContext.value as Context).resources.getString(R.string.end_time)
      2 -> (appContext.value as Context).resources.getString(R.string.title)
      3 -> (appContext.value as Context).resources.getString(R.string.duration)
      else -> throw IllegalArgumentException("criteria is not valid")
    }
  }

  override val dependencies: DataStore
    get() = ServiceLocator.current()
}
