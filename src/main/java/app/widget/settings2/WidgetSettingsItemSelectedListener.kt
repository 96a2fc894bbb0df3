package app.widget.settings2

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * One listener class serves every spinner on the settings screen; kind picks which setting the
 * selected position is written to, so each spinner needs its own instance with a distinct kind:
 * 0 tap action, 1 empty-day tap action, 2 type (week count), 3 event duration, 4 first day of the
 * week, 5 day-of-week alignment, 6 theme, 7 event colour highlight, 8 today highlight type,
 * 9 colour scheme, 10 header frame colour, 11 word wrap; kinds above 11 write the week number
 * standard.
 */
class WidgetSettingsItemSelectedListener(
    val settingsActivity: MonthByWeekWidgetSettingsActivityBase,
    val kind: Int
) : AdapterView.OnItemSelectedListener {
    /**
     * Android also calls this for selections made in code and for the first layout of a spinner.
     * The spinners whose tag holds the applied position ignore a selection equal to it.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent?.tag == position) return
        val vo = settingsActivity.getThemeVO()
        // The last duration entry opens a picker for a custom duration; the spinner keeps the
        // position of the stored duration in its tag meanwhile.
        if (kind == 3 && (settingsActivity.calendarListLazy.value as ArrayList<Int>)[position] == Int.MAX_VALUE) {
            showDurationPicker(parent)
            return
        }
        parent?.tag = position
        val theme = when (kind) {
            0 -> vo.copy(eventDayTapAction = position)
            1 -> vo.copy(emptyDayTapAction = position)
            2 -> vo.copy(type = position)
            3 -> vo.copy(eventDuration = (settingsActivity.calendarListLazy.value as ArrayList<Int>)[position])
            4 -> vo.copy(startDayOfWeek = position + 1)
            5 -> vo.copy(dayOfWeekAlignment = position)
            6 -> vo.copy(theme = position)
            7 -> vo.copy(colorHighlightOption = position)
            8 -> vo.copy(todayHighlightType = position)
            9 -> {
                settingsActivity.applyWidgetStyle(position)
                return
            }
            10 -> vo.copy(headerResourceIndex = position)
            11 -> vo.copy(wordWrapOption = position)
            else -> vo.copy(weekNumberStandard = position)
        }
        settingsActivity.getThemeViewModel().setTheme(theme)
        when (kind) {
            // The week count changes the shown range, so the events are loaded again.
            2, 4 -> settingsActivity.scheduleAlarm()
            6 -> {
                settingsActivity.updateSaturationVisibility(position)
                settingsActivity.refreshSettingsViews()
            }
            10 -> settingsActivity.updateHeaderLayout(vo.useDoubleLineHeader, false)
        }
        // Outside the unlocked options, the premium-only choices (tap actions other than the
        // first, themes from 3 on) keep their value, marked, and offer the upgrade.
        val premiumOnly = (kind == 0 || kind == 1) && position > 0 || kind == 6 && position >= 3
        if (premiumOnly && !settingsActivity.isRewardUnlocked) {
            (parent as? AppCompatSpinner)?.let {
                settingsActivity.setSpinnerError(it, settingsActivity.getString(R.string.premium_version_only_error))
            }
            settingsActivity.onActivityReady(settingsActivity)
        }
        settingsActivity.refreshWidget()
    }

    /**
     * A custom duration is picked as hours and minutes; when the picker closes the spinner shows
     * the stored duration again (the new one once picked).
     */
    private fun showDurationPicker(parent: AdapterView<*>?) {
        val duration = settingsActivity.getThemeVO().eventDuration
        val builder: MaterialTimePicker.Builder = MaterialTimePicker.Builder()
        // The stored minutes are split for the picker, for example 90 gives hour 1
        // and minute 30.
        // The 24-hour clock has no hour 24, so a duration of 1440 minutes (24:00)
        // is opened as 00:00.
        builder.setHour(duration / 60 % 24)
        builder.setMinute(duration % 60)
        // 1 is the 24-hour clock format of MaterialTimePicker.
        builder.setTimeFormat(1)
        val build: MaterialTimePicker = builder.build()
        // The apply listener gets the built picker so it can read the chosen time.
        // The close listener only needs the activity.
        build.addOnPositiveButtonClickListener(WidgetClickListener(build, settingsActivity, 0))
        build.addOnDismissListener(SettingsDismissListener(settingsActivity, 0))
        // The fragment tag names the dialog in the activity's fragment manager.
        build.show(
            settingsActivity.supportFragmentManager,
            "EventDurationFrag"
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // A cleared selection leaves all settings as they are.
    }
}
