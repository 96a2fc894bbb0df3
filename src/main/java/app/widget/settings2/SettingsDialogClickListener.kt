package app.widget.settings2

import android.content.DialogInterface
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Handles a dialog button press according to kind; any kind above 5 saves the don't-show-again
 * flag for the header tap message.
 */
class SettingsDialogClickListener(
    val activity: MonthByWeekWidgetSettingsActivityBase,
    val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(
        di: DialogInterface,
        i: Int,
    ) {
        when (kind) {
            // Parked until the preset helpers (PresetStore) join the build (issue 8): deletes the
            // selected preset from the "*&_"-separated name and id lists of the preset prefs,
            // clears the selection and tells it in a toast.
            0 -> {}

            1 -> activity.finish()

            // 2 to 5: the colour picker's "Default" button puts the today, line, all-day and
            // non-all-day colours back to the theme's default (Int.MIN_VALUE).
            2 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        todayHighlightColor = Int.MIN_VALUE,
                    ),
                )
                activity.binding!!.theme.todayColorPanel.setColor(Int.MIN_VALUE)
                activity.refreshWidget()
            }

            3 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        lineColor = Int.MIN_VALUE,
                    ),
                )
                activity.binding!!.theme.lineColorPanel.setColor(Int.MIN_VALUE)
                activity.monthByWeekModelCoordinator.setGridColor(Int.MIN_VALUE)
                activity.refreshWidget()
            }

            4 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(alldayEventColor = Int.MIN_VALUE),
                )
                activity.binding!!.theme.alldayColorPanel.setColor(Int.MIN_VALUE)
                MonthByWeekWidgetSettingsActivityBase.setColorPanelError(activity.binding!!.theme.alldayColorPanel, null)
                activity.refreshWidget()
            }

            5 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(nonAlldayEventColor = Int.MIN_VALUE),
                )
                activity.binding!!.theme.nonAlldayColorPanel.setColor(Int.MIN_VALUE)
                MonthByWeekWidgetSettingsActivityBase.setColorPanelError(activity.binding!!.theme.nonAlldayColorPanel, null)
                activity.refreshWidget()
            }

            else -> {
                val prefs = activity.getWidgetPrefs()
                val editor = prefs.edit()
                editor.putBoolean("preferences_dont_show_header_tap_message", true)
                editor.apply()
            }
        }
    }
}
