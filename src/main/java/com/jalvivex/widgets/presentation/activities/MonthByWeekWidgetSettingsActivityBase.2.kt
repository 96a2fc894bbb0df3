package com.jalvivex.widgets.presentation.activities

import afzkl.development.colorpickerview.view.ColorPanelView
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.q1_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import colorpicker.ColorPickerFragment
import com.google.android.material.divider.MaterialDivider
import com.jalvivex.widgets.presentation.R
import viewbinding.ActivityBinding
import databinding.ConfigBinding
import databinding.PreviewsBinding
import databinding.RemindersBinding
import databinding.SearchTransitionBinding
import coordinator.MonthByWeekModelCoordinator
import theme.ThemeVO
import app.color.PaletteUtils
import app.dialog.listeners.DismissClickListener
import app.preferences.WidgetSettingsClickListener
import app.widget.settings2.SettingsDialogClickListener
import util.DisplayUtils
import layout.ConstraintSetBuilder
import dialog.AlertDialogBuilder
import callbacks.WidgetSettingsCallbacks
import style.ColorStyle

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase :
    AppCompatActivity(), WidgetSettingsCallbacks {

    var binding: ActivityBinding? = null

    lateinit var monthByWeekModelCoordinator: MonthByWeekModelCoordinator
    var timezone: String? = null
    var savedThemeVO: ThemeVO? = null

    var currentPresetId: Int = -1
    var previewBitmap: Bitmap? = null
    var autoWeeks: Boolean = false

    /**
     * Applies the colors of the selected palette to the theme, then refreshes the style and preview.
     */
    fun applyWidgetStyle() {
        // The index is used against every palette array below, so it must be valid for all of
        // them. Header and drawable backgrounds both take the contrast color.
        val paletteIndex = themeVO.paletteIndex

        themeViewModel.setTheme(
            themeVO.copy(
                textColorPrimary = PaletteUtils.paletteSwatchColors[paletteIndex],
                widgetBackgroundColor = PaletteUtils.paletteSurfaceColors[paletteIndex],
                accentColor = PaletteUtils.paletteAccentColors[paletteIndex],
                colorPrimaryVariant = PaletteUtils.paletteContainerColors[paletteIndex],
                onAccentColor = PaletteUtils.paletteOnColors[paletteIndex],
                dividerColor = PaletteUtils.paletteOutlineColors[paletteIndex],
                headerBackgroundColor = PaletteUtils.paletteContrastColors[paletteIndex],
                drawableBackgroundColor = PaletteUtils.paletteContrastColors[paletteIndex],
                customHSVColor = PaletteUtils.paletteColors[paletteIndex],
                customHSVTextColor = PaletteUtils.paletteTextColors[paletteIndex],
            )
        )

        // The style is applied before the preview is redrawn, so the preview shows the new palette
        // under the current style.
        applyStyle(themeVO.styleId)
        updatePreview()
    }

    fun applyTransparency(frame: ImageView) {
        // The stored transparency is inverted into an alpha. For example, transparency 0 gives
        // alpha 255 (opaque) and transparency 64 gives 191.
        frame.imageAlpha = 255 - themeVO.transparency
    }

    // Lays out and styles the preview's widget header; transparencyOn selects the larger header
    // without the navigation icons
    fun updateHeaderLayout(transparencyOn: Boolean, sendBroadCast: Boolean = true) {
        // This throws if called before the binding is set.
        val calendarPreview = binding!!.previews as PreviewsBinding

        // Extract header views for clarity
        val header = calendarPreview.header as q1_2
        val headerLayout = header.w as ConstraintLayout
        val calendarTitle = header.s as TextView
        val logo = header.e as ImageView
        val shareIcon = header.t as ImageView
        val previousIcon = header.u as ImageView
        val nextIcon = header.v as ImageView

        // Update height of header layout
        headerLayout.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(this, if (transparencyOn) 48 else 32)
            )

        val textSize = if (transparencyOn) 20 else 14

        val iconVisibility = if (transparencyOn) View.GONE else View.VISIBLE

        // Title start margin and logo / share icon margins
        val titleStartMargin = DisplayUtils.dpToPx(this, 16)
        val titleLogoMargin = DisplayUtils.dpToPx(this, 8)

        // Cloning keeps every constraint this method does not touch, so only the anchors below
        // change.
        val headerConstraints = ConstraintSetBuilder()
        headerConstraints.clone(headerLayout)
        if (transparencyOn) {
            // The title's end anchor is dropped so it sits at the start instead of staying
            // centered between both edges.
            headerConstraints.clearAnchor(calendarTitle.id, ConstraintSet.END)
            headerConstraints.clearAnchor(logo.id, ConstraintSet.START)
            headerConstraints.connect(
                calendarTitle.id,
                ConstraintSet.START,
                headerLayout.id,
                ConstraintSet.START,
                titleStartMargin
            )
            // Position Logo at trailing
            headerConstraints.connect(
                logo.id,
                ConstraintSet.END,
                headerLayout.id,
                ConstraintSet.END,
                titleLogoMargin
            )
            // The share icon sits to the left of the logo, which is pinned to the trailing edge.
            headerConstraints.connect(
                shareIcon.id,
                ConstraintSet.END,
                logo.id,
                ConstraintSet.START,
                titleLogoMargin
            )
        } else {
            // This removes the trailing anchor the transparent branch adds, so the logo follows
            // the title again. Without it, toggling back would leave the logo pinned to the edge.
            headerConstraints.clearAnchor(logo.id, ConstraintSet.END)
            headerConstraints.connect(
                calendarTitle.id,
                ConstraintSet.START,
                headerLayout.id,
                ConstraintSet.START,
                0
            )
            // With both start and end tied to the parent at margin 0, the title is centered, and
            // the share icon and logo hang off its sides.
            headerConstraints.connect(
                calendarTitle.id,
                ConstraintSet.END,
                headerLayout.id,
                ConstraintSet.END,
                0
            )
            headerConstraints.connect(
                shareIcon.id,
                ConstraintSet.END,
                calendarTitle.id,
                ConstraintSet.START,
                0
            )
            headerConstraints.connect(
                logo.id,
                ConstraintSet.START,
                calendarTitle.id,
                ConstraintSet.END,
                0
            )
        }
        // None of the constraint changes above take effect until they are applied here.
        headerConstraints.applyTo(headerLayout)

        // Font Size changes
        calendarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())

        // Font Title View Style
        calendarTitle.setTypeface(null, if (transparencyOn) Typeface.NORMAL else Typeface.BOLD)

        previousIcon.visibility = iconVisibility
        nextIcon.visibility = iconVisibility

        // Styles 1 and 2 use a framed background picked by the color spinner
        val styleId = themeVO.styleId
        // Only styles 1 and 2 choose a drawable here. Style 0, styles above 2 and negative IDs all
        // end up with -1.
        val drawableId = if (styleId != 0 && styleId <= 2) {
            val selectedItemPosition =
                (binding!!.config as ConfigBinding).colorSpinner.selectedItemPosition
            if (styleId == 1) {
                // Spinner positions 0, 1 and 2 map to blue, green and pink. Any other position,
                // including -1 when nothing is selected, falls back to single-line blue.
                when (selectedItemPosition) {
                    0 -> if (themeVO.doubleLine) R.drawable.colorboard_blue_double_line else R.drawable.colorboard_blue
                    1 -> if (themeVO.doubleLine) R.drawable.colorboard_green_double_line else R.drawable.colorboard_green
                    2 -> if (themeVO.doubleLine) R.drawable.colorboard_pink_double_line else R.drawable.colorboard_pink
                    else -> R.drawable.colorboard_blue
                }
            } else if (themeVO.styleId == 2) {
                when (selectedItemPosition) {
                    0 -> if (themeVO.doubleLine) R.drawable.whiteframe_blue_double_line else R.drawable.whiteframe_blue
                    1 -> if (themeVO.doubleLine) R.drawable.whiteframe_green_double_line else R.drawable.whiteframe_green
                    2 -> if (themeVO.doubleLine) R.drawable.whiteframe_pink_double_line else R.drawable.whiteframe_pink
                    else -> R.drawable.whiteframe_blue
                }
            } else {
                -1
            }
        } else {
            -1
        }

        // -1 means no spinner-based frame was chosen, so the style's own frame is used.
        if (drawableId != -1) {
            ((binding!!.previews as PreviewsBinding).calendarFrame as ImageView).setImageResource(drawableId)
        } else {
            applyStyleFrame(themeVO.styleId)
        }

        // Passing false updates only the preview and leaves the placed widget as it is.
        if (sendBroadCast) refreshWidget()
    }

    open fun onSetupComplete() {
        // Override in subclasses if needed
    }

    // Sets the coordinator's style colors for the current widget style
    fun updateCoordinatorFromSettings() {
        // Styles 0 and 1 set only the background, so the foreground keeps whatever an earlier
        // style set. Unknown IDs change nothing.
        when (themeVO.styleId) {
            0 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
            }

            1 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
            }

            2 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleTwoForeground
            }

            3 -> {
                monthByWeekModelCoordinator.backgroundStyle = ColorStyle.styleThreeBackground
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleThreeForeground
            }

            4 -> {
                monthByWeekModelCoordinator.backgroundStyle = ColorStyle.styleFourBackground
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleFourForeground
            }

            5 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleFiveForeground
            }

            6 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleSixForeground
            }

            7 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleSevenForeground
            }

            8 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleEightForeground
            }

            else -> {}
        }
    }

    fun showColorPickerDialog(mColorPanelView: ColorPanelView?) {
        val fragmentManager = supportFragmentManager
        // Any dialog already shown under this tag is dismissed and removed, so only one picker is
        // open at a time.
        val myFragment = fragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
        myFragment?.let {
            it.dismiss()
            val ft = fragmentManager.beginTransaction()
            ft.remove(it)
            ft.commit()
        }
        // This throws on null even though the parameter is nullable.
        val color = mColorPanelView!!.color
        val colorPickerDialog = ColorPickerFragment()
        val args = Bundle()
        args.putInt("color", color)
        colorPickerDialog.arguments = args
        colorPickerDialog.title = R.string.select_color_label
        colorPickerDialog.onColorChangedListener =
            WidgetSettingsClickListener(
                colorPickerDialog,
                mColorPanelView,
                this,
                3
            )
        // The same code 3 is used for both the color-changed and the dismiss listener.
        colorPickerDialog.onDismissListener = DismissClickListener(3)
        // The panel is matched by equality against these four panels. Any other panel gets no text
        // and no button listener. Codes 2 to 5 tell the button handler which panel opened the
        // dialog.
        when (mColorPanelView) {
            (binding!!.config as ConfigBinding).scrollPanelThree -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 2)
            }
            (binding!!.config as ConfigBinding).hsvPanelTwo -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 3)
            }
            (binding!!.config as ConfigBinding).huePanel -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 4)
            }
            (binding!!.config as ConfigBinding).hsvPanelThree -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 5)
            }
        }

        colorPickerDialog.show(fragmentManager, "ColorPickerDialogFragment")
    }

    fun setActionButtonsVisibility(isConfigureIntent: Boolean) {
        // Make sure we've initialized the action buttons
        val currentBinding = binding ?: return
        val actionButton: View = currentBinding.actionButton as AppCompatButton

        // The action buttons are always hidden
        if (true) {
            actionButton.visibility = View.GONE
            (binding!!.actionDivider as MaterialDivider).visibility = View.GONE
        } else {
            actionButton.visibility = View.VISIBLE
            (binding!!.actionDivider as MaterialDivider).visibility = View.VISIBLE
        }
    }

    /**
     * Returns true if the reward is unlocked or the settings use only the default options.
     */
    fun checkConfig(): Boolean =
        isRewardUnlocked() || (
            themeVO.styleId < 3 &&
                !(binding!!.reminders as RemindersBinding).alarmSwitch.isChecked &&
                !(binding!!.config as ConfigBinding).gridSwitch.isChecked &&
                (binding!!.config as ConfigBinding).huePanel.color == Int.MIN_VALUE &&
                (binding!!.config as ConfigBinding).hsvPanelThree.color == Int.MIN_VALUE &&
                !(binding!!.config as ConfigBinding).hsvSwitchTwo.isChecked &&
                (binding!!.reminders as RemindersBinding).notifySwitch.isChecked &&
                (binding!!.reminders as RemindersBinding).soundSwitch.isChecked &&
                ((binding!!.searchTransition as SearchTransitionBinding).trailingButtonView as AppCompatSpinner)
                    .selectedItemPosition <= 0 &&
                ((binding!!.searchTransition as SearchTransitionBinding).backButton as AppCompatSpinner)
                    .selectedItemPosition <= 0
            )

    fun showDiscardDialog() {
        @StringRes val titleRes =
            if (isConfigureIntent) R.string.discard_widget_title // Adding a widget
            else R.string.discard_widget_changes_title // Changing configuration

        // Code 1 routes the negative button to the discard handling.
        val clickListener = SettingsDialogClickListener(this, 1)
        AlertDialogBuilder(this)
            .setTitle(titleRes)
            .setPositiveButton(R.string.keep_editing, null)
            .setNegativeButton(R.string.discard, clickListener)
            .show()
    }
}
