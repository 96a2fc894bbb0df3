/*
 * Shows a list preference's choices in a Material single-choice dialog. The dialog checks the
 * entry matching the stored value. A tap passes that entry's value to the change listener, stores
 * it only if the listener accepts, and closes the dialog. Cancel or back closes it with the value
 * unchanged.
 */
package com.jalvivex.core.presentation.designsystem.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MaterialListPreference : ListPreference {

    private val context: Context

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context
    }

    /** Marks the entry at [index] chosen (the name ButtonClickHandler's kind 7 calls it by). */
    fun setSelectedIndex(index: Int) = setValueIndex(index)

    override fun onClick() {
        MaterialAlertDialogBuilder(context).apply {
            setCancelable(true)
            setTitle(dialogTitle)

            val currentValue = getValue()
            // findIndexOfValue gives -1 for a null or unknown value, so the dialog then opens with
            // nothing checked.
            val index = findIndexOfValue(currentValue)
            val labels = entries

            setSingleChoiceItems(
                labels,
                index
            ) { dialog, which ->
                val value = entryValues[which].toString()
                if (callChangeListener(value)) {
                    setValue(value)
                }
                dialog.dismiss()
            }
            // Inside apply a bare context would be the builder's own, so the label picks the
            // preference's context for the Cancel text.
            setNegativeButton(
                this@MaterialListPreference.context.getString(android.R.string.cancel)
            ) { dialog, _ -> dialog.dismiss() }

            show()
        }
    }
}
