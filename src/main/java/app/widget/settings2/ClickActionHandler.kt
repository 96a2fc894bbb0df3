package app.widget.settings2

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.widget.AppCompatSeekBar
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity
// Imports of the parked branches below:
// import android.text.method.PasswordTransformationMethod
// import com.google.android.material.datepicker.m_2
// import textfield.EditTextClearHandler
// import textfield.PasswordToggleHandler
// import textfield.SearchFieldController

/**
 * Click listener whose work is chosen by [actionIndex]:
 *   0 — saves the today-widget settings, broadcasts a widget update and finishes
 *   1 — forwards to the date picker target
 *   2 — clears the text field
 *   3 — clears the search field
 *   else — toggles password visibility, keeping the cursor position
 */
class ClickActionHandler(
    private val target: Any,
    private val actionIndex: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionIndex) {
            0 -> {
                with(target as TodayWidgetSettingsActivity) {
                    val settingsResult = Intent().apply {
                        putExtra("appWidgetId", appWidgetId)
                    }
                    // The result carries the widget id, as a widget configuration result expects.
                    setResult(Activity.RESULT_OK, settingsResult)

                    val selectedScale = (binding!!.scaleSeekBar as AppCompatSeekBar).progress
                    val selectedBubbleScale = (binding!!.bubbleSeekBar as AppCompatSeekBar).progress
                    // Maps 0–100 progress to 0–255 alpha; the integer division runs before ceil,
                    // so it truncates, e.g. 50 gives 127.
                    val selectedAlpha =
                        Math.ceil(((binding!!.alphaSeekBar as AppCompatSeekBar).progress * 255 / 100).toDouble()).toInt()
                    val selectedYOffsetStep = (binding!!.ySeekBar as AppCompatSeekBar).progress
                    // Shifts the bar so its midpoint means zero offset, e.g. max 100 and progress
                    // 30 give -20.
                    val centeredYOffset =
                        selectedYOffsetStep - (binding!!.ySeekBar as AppCompatSeekBar).max / 2

                    // current is updated first because the preference writes below read from it.
                    current = current.copy(
                        alpha = selectedAlpha,
                        yOffset = centeredYOffset,
                        scale = selectedScale,
                        bubbleScale = selectedBubbleScale,
                    )

                    val scaleKey = String.format("appwidget%d_today_scale", appWidgetId)
                    val bubbleScaleKey = String.format("appwidget%d_today_bubble_scale", appWidgetId)
                    val alphaKey = String.format("appwidget%d_today_widget_alpha", appWidgetId)
                    val yOffsetKey = String.format("appwidget%d_today_y_offset", appWidgetId)

                    val editor = (sharedPreferences as SharedPreferences).edit()
                    editor.putInt(scaleKey, current.scale)
                    editor.putInt(bubbleScaleKey, current.bubbleScale)
                    editor.putInt(alphaKey, current.alpha)
                    editor.putInt(yOffsetKey, current.yOffset)
                    // apply() updates the in-memory preferences at once and persists them
                    // asynchronously, so the receiver of the broadcast below already sees the new
                    // values.
                    editor.apply()

                    val updateIntent = Intent().apply {
                        // The receiver class is loaded by name from widgetProvider, making this an
                        // explicit broadcast to that class only.
                        setClass(this@with, Class.forName(widgetProvider as String))
                        action = "com.android.calendar.APPWIDGET_UPDATE"
                        putExtra("appWidgetId", appWidgetId)
                    }
                    sendBroadcast(updateIntent)

                    finish()
                }
            }
            // Parked: the other kinds are the material library's date picker and text field
            // helpers merged into this class; nothing in the app builds them (the library has its
            // own).
            /*
            1 -> (target as m_2).q()
            2 -> {
                val helper = target as EditTextClearHandler
                // Nothing happens when the helper has no edit text; otherwise the clear control is
                // refreshed after the text is emptied.
                helper.editText?.let { editText ->
                    editText.text?.clear()
                    helper.updateClearVisibility()
                }
            }
            3 -> (target as SearchFieldController).clearSearch()
            else -> {
                val helper = target as PasswordToggleHandler
                helper.textView?.let { textView ->
                    val start = textView.selectionEnd
                    if (textView.transformationMethod is PasswordTransformationMethod) {
                        textView.transformationMethod = null
                    } else {
                        textView.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (start >= 0) {
                        textView.setSelection(start)
                    }
                    helper.updateToggleState()
                }
            }
            */
        }
    }
}
