/*
 * Shows a themed popup for one day's events. onCreate picks a dialog theme from the saved palette
 * index and sets the shared Calendar to the time passed in the intent. It then starts a loader
 * coroutine tied to the activity's lifecycle. The view and value fields are lazy, so each lookup
 * runs only when something first reads it. onDestroy tears down whatever dialog is held in dialog.
 */
package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.widget.settings2.PopupLazyValue
import app.widget.settings2.PopupLoadCoroutine
import app.widget.settings2.ServiceLookupFunction
import com.jalvivex.core.presentation.designsystem.R
import settings.AppPreferences
import kotlinx.coroutines.launch
import java.util.Calendar

@SuppressLint("DefaultLocale")
class PopupEventListActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can dismiss it; stays null until a dialog is assigned.
     */
    var dialog: AlertDialog? = null

    val preferences by lazy { AppPreferences.getPreferences(this) }
    /**
     * Each view lazy is SYNCHRONIZED, so first reads from the coroutine and from the main thread
     * run the lookup once. The six view lazies differ only in the number passed with this
     * activity.
     */
    val titleView = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 0))
    val dateView = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 1))
    val eventListView = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 2))
    val emptyView = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 3))
    val loadingView = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 4))
    val closeButton = lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 5))
    /**
     * These use the default lazy mode, which is also synchronized. onCreate reads calendar as a
     * Calendar.
     */
    val appWidgetId = lazy(PopupLazyValue(this, 0))
    val calendar = lazy(PopupLazyValue(this, 1))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Palette indexes 0 to 15 pick PaletteTheme_Dialog0 to PaletteTheme_Dialog15. -1 (nothing
        // saved) and any other value fall back to the default dynamic-colors dialog theme: 7 gives
        // PaletteTheme_Dialog7, and 20 gives the default.
        val index =
            AppPreferences.getPreferences(this)
                .getInt("preferences_app_palette_theme", -1)
        if (index != -1) {
            val theme = when (index) {
                0 -> R.style.PaletteTheme_Dialog0
                1 -> R.style.PaletteTheme_Dialog1
                2 -> R.style.PaletteTheme_Dialog2
                3 -> R.style.PaletteTheme_Dialog3
                4 -> R.style.PaletteTheme_Dialog4
                5 -> R.style.PaletteTheme_Dialog5
                6 -> R.style.PaletteTheme_Dialog6
                7 -> R.style.PaletteTheme_Dialog7
                8 -> R.style.PaletteTheme_Dialog8
                9 -> R.style.PaletteTheme_Dialog9
                10 -> R.style.PaletteTheme_Dialog10
                11 -> R.style.PaletteTheme_Dialog11
                12 -> R.style.PaletteTheme_Dialog12
                13 -> R.style.PaletteTheme_Dialog13
                14 -> R.style.PaletteTheme_Dialog14
                15 -> R.style.PaletteTheme_Dialog15
                else -> R.style.AppTheme_DynamicColors_Default_Dialog
            }
            // setTheme has to run before any views are inflated for them to pick up its
            // attributes.
            setTheme(theme)
        } else {
            setTheme(R.style.AppTheme_DynamicColors_Default_Dialog)
        }

        (calendar.value as Calendar).timeInMillis = intent.getLongExtra("selectedTime", 0)

        // The day's events are loaded in lifecycleScope, so the coroutine is cancelled if the
        // activity is destroyed before load() finishes; the dialog they are shown in is set to
        // [dialog] (RunnableTask, kind 2).
        lifecycleScope.launch {
            PopupLoadCoroutine(this@PopupEventListActivity).load()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only a showing dialog is dismissed. Removing its dismiss listener first keeps that
        // listener from running during teardown, and dismissing avoids leaking the dialog's window
        // past the activity.
        dialog?.let {
            if (it.isShowing) {
                it.setOnDismissListener(null)
                it.dismiss()
                dialog = null
            }
        }
    }

    /**
     * DEFAULT_THEME_INDEX holds the same -1 that onCreate uses as the getInt default and as the
     * check for an unset palette.
     */
    companion object {
        /** The palette index that stands for "none saved": the default dialog theme. */
        const val DEFAULT_THEME_INDEX = -1
    }
}
