/*
 * Turns an integer sort criterion into a localized label, reading resources through a Context
 * fetched once, on first use, from the DataStore that getAdConfig returns.
 */
package app.ui.sort

import android.content.Context

import com.jalvivex.core.presentation.ui.R

import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.sort.BillingService
import app.store.DataStore

/** Provides the labels for the generic sort criteria. */
object SortCriteriaLabels : BillingService, AdConfigProvider {
  private val appContext = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<Context>() }

  /**
   * Only 0 to 3 are accepted: 0 start time, 1 end time, 2 title and 3 duration; any other value
   * throws IllegalArgumentException.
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

  override fun getAdConfig(): DataStore = ServiceLocator.dataStore()
}
