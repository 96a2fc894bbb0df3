/*
 * Turns each spinner selection on the day-and-week widget settings screen into a copy of the
 * current theme with one field changed, and hands that copy to a view model. Depending on the
 * field, it then refreshes the preview, calls applyChanges, or does both. The theme, color-scheme
 * and two tap-action spinners check the purchase: without one, a non-zero choice rebinds the
 * spinner with upgradeListener and shows the upgrade message; otherwise the spinner is rebound
 * with a null listener. Cases 2 and 4 read the theme back right after writing it, so their checks
 * need the write to be visible there at once.
 */
package app.widget.settings2

import android.os.Build
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import util.DeviceCheck
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase

/**
 * One listener serves several spinners, and eventType picks which theme field the selected
 * position writes. Any eventType outside 0 to 9 sets weekNumberStandard.
 */
class SettingsItemSelectedListener(
    private val settingsActivity: DayAndWeekWidgetSettingsActivityBase,
    private val eventType: Int,
) : AdapterView.OnItemSelectedListener {

    /**
     * Android spinners also report a selection when one is set in code, so a branch can run again
     * with the value that is already stored.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (eventType) {
            // Cases 0, 4 and 5 write through viewModel().updateTheme, and every other case writes
            // through calendarViewModel.setTheme.
            0 -> {
                // position indexes the week-start days, so the spinner entries must match that list's
                // order and length.
                settingsActivity.viewModel().updateTheme(
                    settingsActivity.currentTheme.copy(weekStartDay = (settingsActivity.weekStartDaysLazy.value as IntArray)[position])
                )
                settingsActivity.applyChanges()
            }
            // The highlight option is stored as the raw position, so the stored values follow the
            // spinner's entry order; only the preview is refreshed.
            1 -> {
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(eventColorHighlightOption = position))
                settingsActivity.updatePreview()
            }

            2 -> {
                // Positions are zero-based, so position 0 stores a numOfDays of 1.
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(numOfDays = position + 1))
                // The week-start row shows only for a whole week.
                if (settingsActivity.currentTheme().numOfDays < 7) {
                    // For example, position 2 stores 3 days and hides the group, while position 6
                    // stores 7 and the else branch shows it.
                    settingsActivity.binding!!.dayAndWeek.weekStartsGroup.visibility = View.GONE
                } else {
                    settingsActivity.binding!!.dayAndWeek.weekStartsGroup.visibility = View.VISIBLE
                }
                // Both calls run after the visibility change, with the preview refreshed before
                // applyChanges.
                settingsActivity.updatePreview()
                settingsActivity.applyChanges()
            }

            3 -> {
                // The line limit is the raw position, so entry 0 stores 0.
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(maximumAlldayEventLines = position))
                settingsActivity.updatePreview()
            }

            4 -> {
                // The chosen theme is stored first, and everything below reads it back through
                // currentTheme().
                settingsActivity.viewModel().updateTheme(settingsActivity.currentTheme().copy(theme = position))
                // Theme 0 leaves the scheme and the spinner's error mark untouched.
                if (settingsActivity.currentTheme().theme > 0) {
                    // Without a purchase, the spinner shows the premium-only error, but the chosen
                    // theme is already stored.
                    if (!settingsActivity.isPurchased()) {
                        DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                            settingsActivity,
                            settingsActivity.binding!!.colorPanels.themeSpinner,
                            settingsActivity.upgradeListener
                        )
                        settingsActivity.showMessage(R.string.want_to_upgrade)
                    } else {
                        DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                            settingsActivity,
                            settingsActivity.binding!!.colorPanels.themeSpinner,
                            null
                        )
                    }
                    // A non-default theme resets the color scheme
                    settingsActivity.viewModel().updateTheme(settingsActivity.currentTheme().copy(scheme = 0))
                    // This moves the color-scheme spinner to the reset scheme 0, which may report
                    // a selection to that spinner's own listener.
                    settingsActivity.binding!!.colorPanels.colorSchemeSpinner.setSelection(settingsActivity.currentTheme().scheme)
                }
                // These three calls run for every theme, including 0, and use the stored theme
                // value.
                settingsActivity.updateDependentViews()
                settingsActivity.applyViewLevel(settingsActivity.currentTheme.theme)
                settingsActivity.applyWidgetImage(settingsActivity.currentTheme.theme)

                // Themes 5 and 6 ask for storage permissions below TIRAMISU when
                // DeviceCheck.isSupported() is false; the activity receives the answer under
                // request code 200.
                if (
                    settingsActivity.currentTheme().theme == 5 ||
                    settingsActivity.currentTheme().theme == 6
                ) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                        !DeviceCheck.isSupported()
                    ) {
                        ActivityCompat.requestPermissions(
                            settingsActivity,
                            settingsActivity.storagePermissions,
                            200
                        )
                    }
                }
                // requestPermissions does not wait for the user, so the preview refreshes before
                // any answer arrives.
                settingsActivity.updatePreview()
            }

            5 -> {
                // Unlike case 4, the scheme is stored and the preview refreshed before the
                // purchase check, so an unpaid scheme still appears in the preview.
                settingsActivity.viewModel().updateTheme(settingsActivity.currentTheme().copy(scheme = position))
                settingsActivity.updateDependentViews()
                settingsActivity.updatePreview()

                // A position above 0 needs a purchase; position 0, or any position once purchased,
                // rebinds the spinner with a null listener.
                if (!settingsActivity.isPurchased() && position > 0) {
                    DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                        settingsActivity,
                        settingsActivity.binding!!.colorPanels.colorSchemeSpinner,
                        settingsActivity.upgradeListener
                    )
                    settingsActivity.showMessage(R.string.want_to_upgrade)
                } else {
                    DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                        settingsActivity,
                        settingsActivity.binding!!.colorPanels.colorSchemeSpinner,
                        null
                    )
                }
            }

            6 -> {
                // The condition is stored as the raw position, and only applyChanges follows.
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(timedEventAsAlldayCondition = position))
                settingsActivity.applyChanges()
            }

            7 -> {
                // Unlike case 5, the purchase check and error mark run before emptyCellTapAction is
                // stored, and the value is stored either way.
                if (!settingsActivity.isPurchased() && position > 0) {
                    // The cast needs the binding's emptyCellTapSpinner to be an AppCompatSpinner.
                    DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                        settingsActivity,
                        settingsActivity.binding!!.spinnerGroup.emptyCellTapSpinner as AppCompatSpinner,
                        settingsActivity.upgradeListener
                    )
                    settingsActivity.showMessage(R.string.want_to_upgrade)
                } else {
                    DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                        settingsActivity,
                        settingsActivity.binding!!.spinnerGroup.emptyCellTapSpinner as AppCompatSpinner,
                        null
                    )
                }
                // Nothing is refreshed after the tap action is stored.
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(emptyCellTapAction = position))
            }

            8 -> {
                // The order is: store the overlap mode, update the week-start state, give the
                // coordinator the new theme and sync it, then pass events back in.
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(overlappingEventsDisplay = position))
                settingsActivity.updateWeekStartState()
                settingsActivity.dayAndWeekModelCoordinator.settings = settingsActivity.currentTheme
                settingsActivity.dayAndWeekModelCoordinator.syncSettings()
                // When events are loaded, they go back to the coordinator and the preview
                // refreshes; when events is null, applyChanges runs instead.
                settingsActivity.events?.let {
                    settingsActivity.dayAndWeekModelCoordinator.setEvents(it)
                    settingsActivity.updatePreview()
                } ?: settingsActivity.applyChanges()
            }

            9 -> {
                // The guard is the same as in case 7, but for the event-day tap action; the value
                // is stored after the spinner is rebound, paid or not.
                if (!settingsActivity.isPurchased() && position > 0) {
                    DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                        settingsActivity,
                        settingsActivity.binding!!.spinnerGroup.tapSpinner as AppCompatSpinner,
                        settingsActivity.upgradeListener
                    )
                    settingsActivity.showMessage(R.string.want_to_upgrade)
                } else {
                    DayAndWeekWidgetSettingsActivityBase.bindSpinner(
                        settingsActivity,
                        settingsActivity.binding!!.spinnerGroup.tapSpinner as AppCompatSpinner,
                        null
                    )
                }
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(eventDayTapAction = position))
            }

            else -> {
                // The week-number standard is the raw position, and only the preview refreshes.
                settingsActivity.calendarViewModel.setTheme(settingsActivity.currentTheme.copy(weekNumberStandard = position))
                settingsActivity.updatePreview()
            }
        }
    }

    /**
     * An empty selection changes nothing, so the theme keeps its last value.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    private fun noopSelection1(view: AdapterView<*>) {
    }

    private fun noopSelection2(view: AdapterView<*>) {
    }

    private fun noopSelection3(view: AdapterView<*>) {
    }

    private fun noopSelection4(view: AdapterView<*>) {
    }

    private fun noopSelection5(view: AdapterView<*>) {
    }

    private fun noopSelection6(view: AdapterView<*>) {
    }

    private fun noopSelection7(view: AdapterView<*>) {
    }

    private fun noopSelection8(view: AdapterView<*>) {
    }

    private fun noopSelection9(view: AdapterView<*>) {
    }

}
