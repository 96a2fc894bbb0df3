package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.widget.settings2.ServiceLookupFunction
import com.jalvivex.core.presentation.designsystem.R
import common.AppPreferences
import k.j_2
import kotlinx.coroutines.launch
import java.util.Calendar

@SuppressLint("DefaultLocale")
class PopupEventListActivity : AppCompatActivity() {

    var dialog: j_2? = null

    val preferences by lazy { AppPreferences.getSharedPreferences(this) }
    val titleView by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 0))
    val dateView by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 1))
    val eventListView by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 2))
    val emptyView by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 3))
    val loadingView by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 4))
    val closeButton by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ServiceLookupFunction(this, 5))
    val calendar by lazy { Calendar.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 means no palette was saved. Indices 0..15 pick a palette dialog theme, and any other
        // value falls back to the default dynamic-colors dialog theme.
        val index =
            AppPreferences.getSharedPreferences(this)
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
            // The theme is set before any of the lazy views are looked up, so they are created
            // with the chosen dialog style.
            setTheme(theme)
        } else {
            setTheme(R.style.AppTheme_DynamicColors_Default_Dialog)
        }

        // A missing selectedTime extra leaves the calendar at 0, the start of the epoch, rather
        // than today.
        calendar.timeInMillis = intent.getLongExtra("selectedTime", 0)

        // The dialog is built in lifecycleScope, so the coroutine is cancelled if the activity is
        // destroyed before load() finishes.
        lifecycleScope.launch {
            dialog =
                PopupEventListDialog(
                        this@PopupEventListActivity,
                        titleView,
                        dateView,
                        eventListView,
                        emptyView,
                        loadingView,
                        closeButton,
                        calendar
                    )
                    .load()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        dialog?.let {
            if (it.isShowing) {
                // The dismiss listener is cleared first, so dismissing during destroy does not run
                // its action.
                it.setOnDismissListener(null)
                it.dismiss()
                dialog = null
            }
        }
    }
}
