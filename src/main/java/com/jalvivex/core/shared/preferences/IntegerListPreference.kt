package com.jalvivex.core.shared.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class IntegerListPreference : ListPreference {

    private val context: Context

    constructor(context: Context) : super(context, null) {
        this.context = context
    }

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

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        this.context = context
    }

    // The value is stored as an int and handed to ListPreference as a string
    override fun getPersistedString(defaultReturnValue: String?): String {
        // With a default, the stored int is read using that default. For example, default "3" with
        // nothing stored gives "3". A non-numeric default throws NumberFormatException.
        return if (defaultReturnValue != null) {
            this.getPersistedInt(defaultReturnValue.toInt()).toString()
        } else if (this.getPersistedInt(0) == this.getPersistedInt(1)) {
            this.getPersistedInt(0).toString()
        } else {
            throw IllegalArgumentException("Cannot get an int without a default return value")
        }
    }

    override fun onClick() {
        MaterialAlertDialogBuilder(context).apply {
            setCancelable(true)
            setTitle(dialogTitle)

            setSingleChoiceItems(
                entries,
                findIndexOfValue(value)
            ) { dialog, which ->
                // The change listener sees the pick first (it updates the summary) and can veto it.
                if (callChangeListener(entryValues[which].toString())) value = entryValues[which].toString()
                dialog.dismiss()
            }
            setNegativeButton(
                this@IntegerListPreference.context.getString(android.R.string.cancel)
            ) { dialog, _ -> dialog.dismiss() }

            show()
        }
    }

    override fun setValue(value: String) {
        // ListPreference keeps the value and notifies; its persistString lands in the override
        // below, so the value is stored as an int.
        super.setValue(value)
    }

    // A value that is not an integer string throws NumberFormatException.
    override fun persistString(value: String?): Boolean = this.persistInt(value!!.toInt())
}
