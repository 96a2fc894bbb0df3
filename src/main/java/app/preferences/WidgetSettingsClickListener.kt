/*
 * Handles a dialog button click for several widget settings screens, choosing a branch by caseId
 * and casting the three stored values to the types that branch expects. Case 0 passes checked and
 * unchecked component lists, plus a package manager, to a background toggle task. Cases 1 and 2
 * read the picked colour, paint the clicked swatch, save a copied theme through the screen's view
 * model and update the preview. Any other caseId goes to a static helper on the month-by-week
 * screen. The caller must pair caseId with matching argument types, because a wrong type makes a
 * cast throw ClassCastException at click time.
 */
package app.preferences

import android.content.ComponentName
import android.content.DialogInterface
import afzkl.development.colorpickerview.view.ColorPanelView
import androidx.fragment.app.Fragment
import colorpicker.ColorPickerDialogFragment
import com.jalvivex.colorpicker.ColorPickerFragment
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Dialog click listener shared by several settings screens; [caseId] selects which handler runs
 * and how [owner], [firstArg] and [secondArg] are interpreted.
 */
class WidgetSettingsClickListener(
    val owner: Fragment, val firstArg: Any?, val secondArg: Any?, val caseId: Int
) :
    DialogInterface.OnClickListener {

    /**
     * The which argument is never read, so every button that uses this listener runs the same
     * branch for the configured caseId.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (caseId) {
            0 -> {
                val fragment = owner as SettingsFragment
                // These casts to ArrayList<ComponentName> are unchecked: only the list type is
                // verified here, and the element types are checked when the elements are used.
                val checkedItems = firstArg as ArrayList<ComponentName>
                val unCheckedItems = secondArg as ArrayList<ComponentName>
                ComponentToggleTask().execute(
                    ComponentHolder().apply {
                        // activity is null when the fragment is not attached, so the holder can
                        // receive a null packageManager.
                        packageManager = fragment.activity?.packageManager
                        enabledComponents = checkedItems
                        disabledComponents = unCheckedItems
                    }
                )
            }
            1 -> {
                // This local dialog shadows the onClick parameter; the colour comes from the
                // picker fragment, not from the DialogInterface.
                val dialog = owner as ColorPickerDialogFragment
                val swatch1 = firstArg as ColorPanelView
                val context  = secondArg as CalendarListWidgetSettingsActivityBase
                val color: Int = dialog.colorPicker.color
                swatch1.setColor(color)
                // The swatch is compared with each binding panel in turn, and the first match
                // decides which theme field changes. binding!! throws NullPointerException if the
                // screen's binding has been cleared.
                if (swatch1 == context.binding!!.headerColorPanel) {
                    context.viewModel.setTheme(
                        context.currentTheme.copy(
                            headerColor = color
                        )
                    )
                    context.binding!!.preview.headerBg.setColorFilter(color)
                } else if (swatch1 == context.binding!!.dayOfWeekColorPanel) {
                    context.viewModel.setTheme(
                        context.currentTheme.copy(
                            dayOfWeekColor = color
                        )
                    )
                    context.binding!!.preview.dayOfWeek.setTextColor(color)
                } else if (swatch1 == context.binding!!.dateColorPanel) {
                    context.viewModel.setTheme(
                        context.currentTheme.copy(
                            dateColor = color
                        )
                    )
                    context.binding!!.preview.date.setTextColor(color)

                } else {
                    // The event colours have no direct preview view. Their rows are redrawn
                    // through the adapter below, which is also notified when the swatch matches
                    // none of these panels.
                    if (swatch1 == context.binding!!.eventTitleColorPanel) {
                        context.viewModel.setTheme(
                            context.currentTheme.copy(
                                eventTitleColor = color
                            )
                        )
                    } else if (swatch1 == context.binding!!.eventTimeColorPanel) {
                        context.viewModel.setTheme(
                            context.currentTheme.copy(
                                eventTimeColor = color
                            )
                        )
                    } else if (swatch1 == context.binding!!.eventLocationColorPanel) {
                        context.viewModel.setTheme(
                            context.currentTheme.copy(
                                eventLocationColor = color
                            )
                        )
                    }
                    // The adapter may not exist yet, so the refresh is skipped rather than forced.
                    if (context.eventsAdapter != null) {
                        context.eventsAdapter!!.notifyDataSetChanged()
                    }
                }
            }
            2 -> {
                val dialog = owner as app.colorpicker.ColorPickerFragment
                val swatch = firstArg as ColorPanelView
                val context = secondArg as DayAndWeekWidgetSettingsActivityBase
                val color: Int = dialog.colorPicker.color
                swatch.setColor(color)
                val panels = context.binding!!.colorPanels
                val theme = context.currentTheme
                // For an unknown swatch the branch falls back to the unchanged theme, so setTheme
                // still runs with the same values. For example, a click on linePanel with colour
                // 0xFF000000 produces a copy whose only change is lineColor.
                val newTheme = when (swatch) {
                    panels.headerColorPanel -> theme.copy(headerColor = color)
                    panels.headerTextColorPanel -> theme.copy(headerTextColor = color)
                    panels.dayOfWeekTextColorPanel -> theme.copy(dayOfWeekTextColor = color)
                    panels.dayOfWeekBgColorPanel -> theme.copy(dayOfWeekBgColor = color)
                    panels.todayColorPanel -> theme.copy(todayHighlightColor = color)
                    panels.eventColorPanel -> theme.copy(eventTextColor = color)
                    panels.hourTextColorPanel -> theme.copy(hourTextColor = color)
                    panels.sideColumnBgColorPanel -> theme.copy(sideColumnBgColor = color)
                    panels.primaryBgColorPanel -> theme.copy(primaryBgColor = color)
                    panels.secondaryBgColorPanel -> theme.copy(secondaryBgColor = color)
                    panels.linePanel -> theme.copy(lineColor = color)
                    else -> theme
                }
                context.calendarViewModel.setTheme(newTheme)
                // The header's colours show in the preview's header views.
                context.applyColorFilters()
                // The colour is already applied. Non-premium users keep it and also get the
                // upgrade hint and message for the premium-only colours.
                if (!context.isPremium() && (swatch == panels.headerColorPanel ||
                        swatch == panels.headerTextColorPanel || swatch == panels.eventColorPanel)
                ) {
                    DayAndWeekWidgetSettingsActivityBase.setPanelError(swatch, context.premiumVersionOnlyError)
                    context.showUpgradeDialog(R.string.want_to_upgrade)
                }
                // The preview is refreshed after the premium check, so the new colour shows
                // whether or not the upgrade dialog appears.
                context.refreshPreview()
            }
            else -> {
                // This branch handles every caseId other than 0, 1 and 2, including negative
                // values.
                MonthByWeekWidgetSettingsActivityBase.fragmentColorPicker(
                    owner as ColorPickerFragment,
                    firstArg as ColorPanelView,
                    secondArg as MonthByWeekWidgetSettingsActivityBase
                )
            }
        }
    }
}
