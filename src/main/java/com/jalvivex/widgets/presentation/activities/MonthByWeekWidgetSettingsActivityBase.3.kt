package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.q1_2
import callbacks.WidgetSettingsCallbacks
import com.google.android.material.timepicker.h_2
import com.google.android.material.timepicker.i_2
import com.jalvivex.widgets.presentation.R
import app.widget.settings2.TimePickerClickListener
import app.ui.ColorPickerMainViews
import app.ui.WidgetViewHolder
import viewbinding.ActivityBinding

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(), WidgetSettingsCallbacks {

    /**
     * Stays null until a subclass assigns it; every method below dereferences it with !!, so
     * calling any of them earlier throws NullPointerException.
     */
    var binding: ActivityBinding? = null

    fun applyPreviewColors() {
        // The header background is only tinted in theme mode 0; icons and title always take the accent.
        if (themeVO.themeMode == 0) {
            (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).c as ImageView).setColorFilter(themeVO.colorPrimary)
        }
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).e as ImageView).setColorFilter(themeVO.colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).t as ImageView).setColorFilter(themeVO.colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).v as ImageView).setColorFilter(themeVO.colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).u as ImageView).setColorFilter(themeVO.colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).s as TextView).setTextColor(themeVO.colorAccent)
    }

    abstract fun prepareSettings()

    fun updatePreviewStyle(style: Int) {
        // Styles 3 to 6 swap a static drawable; values outside 3 to 8 leave the preview untouched.
        // Each style uses its double-line drawable when useDoubleLine is set.
        when (style) {
            3 -> if (themeVO.useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(
                    R.drawable.darkness_double_line
                )
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.darkness)
            }

            4 -> if (themeVO.useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.brightness_double_line)
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.brightness)
            }

            5 -> if (themeVO.useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.modern_double_line)
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.modern)
            }

            6 -> if (themeVO.useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.classic_double_line)
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.classic)
            }

            // Translucent styles draw their overlay above the preview bitmap.
            7 -> {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageBitmap(previewBitmap)
                // The overlay goes into storeSource so the bitmap in source stays visible beneath
                // it.
                if (themeVO.useDoubleLine) {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent_double_line)
                } else {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent)
                }
            }

            8 -> {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageBitmap(previewBitmap)
                if (themeVO.useDoubleLine) {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent_dark_double_line)
                } else {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent_dark)
                }
            }
        }
    }

    fun showTimePicker(start: Boolean) {
        // The start picker opens at timeUtc and the end picker at timeInstance, so each reopens at
        // its own last value.
        val hourOfDay = if (start) timeUtc.hour else timeInstance.hour
        val minute = if (start) timeUtc.minute else timeInstance.minute
        // Separate tags keep the start and end pickers apart in the fragment manager.
        val tag = if (start) "startHourFrag" else "endHourFrag"
        // Follows the device's 12/24-hour setting, not the locale default.
        val is24Hour = DateFormat.is24HourFormat(this)
        val builder = h_2()
        builder.b(hourOfDay)
        builder.c(minute)
        // 1 selects the 24-hour clock, 0 the 12-hour clock.
        builder.d(if (is24Hour) 1 else 0)
        builder.b = 0
        val picker: i_2 = builder.a()
        // One listener class serves both pickers; the start flag tells it which time to write
        // back. It is registered before show so no click is missed.
        picker.c.add(TimePickerClickListener(start, this, picker, 1))
        picker.show(supportFragmentManager, tag)
    }

    fun applyColorPickerColors(styleMode: Int) {
        // Mode 0 alone drives the primary-colour panel; the accent, old and shared bottom and
        // footer panels are refreshed in every mode.
        if (styleMode == 0) {
            (binding!!.colorPickerViews as ColorPickerMainViews).hexPanel.setColor(themeVO.colorPrimary)
        }
        (binding!!.colorPickerViews as ColorPickerMainViews).hsvPanel.setColor(themeVO.colorAccent)
        (binding!!.colorPickerViews as ColorPickerMainViews).oldPanel.setColor(themeVO.oldColor)
        (binding!!.colorPickerViews as ColorPickerMainViews).bottomPanelTwo.setColor(themeVO.bottomColorTwo)
        // Alpha, first bottom and footer, and scroll panels exist only for mode 0.
        if (styleMode == 0) {
            (binding!!.colorPickerViews as ColorPickerMainViews).alphaPanel.setColor(themeVO.alphaColor)
            (binding!!.colorPickerViews as ColorPickerMainViews).bottomPanelOne.setColor(themeVO.bottomColorOne)
            (binding!!.colorPickerViews as ColorPickerMainViews).footerPanelOne.setColor(themeVO.footerColorOne)
            (binding!!.colorPickerViews as ColorPickerMainViews).scrollPanel.setColor(themeVO.scrollColor)
        }
        (binding!!.colorPickerViews as ColorPickerMainViews).bottomPanelThree.setColor(themeVO.bottomColorThree)
        (binding!!.colorPickerViews as ColorPickerMainViews).footerPanelTwo.setColor(themeVO.footerColorTwo)
    }

    fun updateSaturationVisibility(style: Int) {
        // Only styles 7 and up, the translucent ones drawn over the preview bitmap, show the
        // saturation controls; styles 3 to 6 hide them.
        if (style >= 7) {
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationRow.visibility = View.VISIBLE
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationSlider.visibility = View.VISIBLE
            (binding!!.colorPickerViews as ColorPickerMainViews).bottomRowTwo.visibility = View.VISIBLE
        } else {
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationRow.visibility = View.GONE
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationSlider.visibility = View.GONE
            (binding!!.colorPickerViews as ColorPickerMainViews).bottomRowTwo.visibility = View.GONE
        }
        // Runs for every style, after the saturation rows are set, whichever branch was taken.
        updateSpinnerVisibility(style)
    }

}
