/*
 * Shows a screen-sized blank bitmap in a CropImageView, with a save button whose
 * WidgetClickListener receives the crop view and this activity. appWidgetId and the injected
 * ContextProvider are lazy, so each is resolved only on first read.
 */
package com.jalvivex.widgets.presentation.activities

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.core.ContextProvider
import app.widget.settings2.WidgetClickListener
import com.google.android.material.button.MaterialButton
import com.jalvivex.widgets.presentation.R
import com.soundcloud.android.crop.CropImageView
import org.koin.android.ext.android.inject

class WidgetSizeTrackActivity : AppCompatActivity() {

    /**
     * Resolved from Koin on first read, synchronized.
     */
    val widgetProviderRepository by inject<ContextProvider>(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    /**
     * Falls back to 0, which is AppWidgetManager.INVALID_APPWIDGET_ID, when the extra is missing.
     */
    val appWidgetId by lazy { intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cropview_layout)

        // Blank bitmap with the size of the screen
        val widgetBitmap =
            Bitmap.createBitmap(
                resources.displayMetrics.widthPixels,
                resources.displayMetrics.heightPixels,
                Bitmap.Config.ARGB_8888
            )

        val cropImageView: CropImageView = findViewById(R.id.cropImageView)
        cropImageView.setImageBitmap(widgetBitmap)

        val saveButton = findViewById<MaterialButton>(R.id.save_button)
        // The label is set in code, replacing whatever text the layout gives.
        saveButton.text = resources.getText(R.string.save)
        saveButton.setOnClickListener(WidgetClickListener(cropImageView, this, 1))
    }
}
