/*
 * Applies the calendar list settings spinners, chosen by kind, to the theme and the preview. Each
 * selection saves a copy of currentTheme with one field replaced through the view model, then
 * refreshes what depends on it. The theme choice also checks the premium gate and rebuilds the
 * header options and preview. The header choice swaps the header and body images, the type reloads
 * events, and the highlight option rebinds event rows.
 */
package app.widget.settings2

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * kind 0 is theme, 1 is header, 2 is type, and any other value is the event highlight option.
 */
class CalendarSpinnerListener(
    val activity: CalendarListWidgetSettingsActivityBase,
    val kind: Int,
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val currentActivity = activity

        when (kind) {
            0 -> {
                // The theme is saved before the premium check, so a locked theme stays selected
                // and previewed while the error and the upgrade prompt are shown.
                currentActivity.viewModel.setTheme(
                    currentActivity.currentTheme.copy(
                        theme = position
                    )
                )

                if (!currentActivity.isSettingsEnabled() &&
                    currentActivity.currentTheme.theme >= 5
                ) {
                    val spinner = currentActivity.binding!!.themeSpinner
                    val message: String = currentActivity.getString(R.string.premium_version_only_error)
                    // The spinner's selected view may be null, and then only the upgrade prompt
                    // appears.
                    val selectedView = spinner.selectedView as TextView?
                    if (selectedView != null) {
                        selectedView.error = message
                    }

                    currentActivity.onTypeSelected(R.string.want_to_upgrade)
                }

                currentActivity.setupHeaderOptions(
                    currentActivity.currentTheme.theme
                )
                currentActivity.updatePreview(
                    currentActivity.currentTheme.theme,
                    255 - currentActivity.currentTheme.alpha
                )
            }

            1 -> {
                val NO_SELECTION = CalendarListWidgetSettingsActivityBase.NO_SELECTION

                var headerResource = NO_SELECTION

                // Only theme 1 has headers per position (0 blue, 1 green, 2 pink, any other
                // position blue); every other theme uses the default header.
                if (currentActivity.currentTheme.theme == 1) {
                    headerResource = when (position) {
                        0 -> R.drawable.list_colorboard_blue_header
                        1 -> R.drawable.list_colorboard_green_header
                        2 -> R.drawable.list_colorboard_pink_header
                        else -> R.drawable.list_colorboard_blue_header
                    }
                } else {
                    headerResource = R.drawable.widget_header_default
                }

                // The raw position is stored whatever the theme, even when the default header
                // ignores it.
                currentActivity.viewModel.setTheme(
                    currentActivity.currentTheme.copy(
                        headerResourceIndex = position
                    )
                )

                currentActivity.binding!!.preview.headerBg.setImageResource(headerResource)

                // The body follows the header colour, and the default header falls through to the
                // blue body.
                if (headerResource == R.drawable.list_colorboard_green_header) {
                    currentActivity.binding!!.preview.body.setImageResource(R.drawable.list_colorboard_green_body)
                } else if (headerResource == R.drawable.list_colorboard_pink_header) {
                    currentActivity.binding!!.preview.body.setImageResource(R.drawable.list_colorboard_pink_body)
                } else {
                    currentActivity.binding!!.preview.body.setImageResource(R.drawable.list_colorboard_blue_body)
                }
            }

            2 -> {
                currentActivity.viewModel.setTheme(
                    currentActivity.currentTheme.copy(
                        type = position
                    )
                )
                // Unlike the other options, a type change reloads the events instead of only
                // rebinding rows.
                currentActivity.loadEvents()
            }

            else -> {
                currentActivity.viewModel.setTheme(
                    currentActivity.currentTheme.copy(
                        eventColorHighlightOption = position
                    )
                )
                // Rows are rebound only once an adapter exists.
                val adapter = currentActivity.eventsAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
