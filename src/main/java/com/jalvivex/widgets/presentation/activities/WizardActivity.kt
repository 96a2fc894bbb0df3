/*
 * Runs a setup wizard screen that previews the month-by-week widget. onCreate builds preview
 * drawing settings from the default week theme, fills in unset colors and hands them to
 * DrawingViewModel. It then places WizardPreviewFragment in main_frame and copies every
 * coordinator the view model emits into the preview view. Events for a two-week window are
 * requested on resume when calendar permission is present, and after a grant with request code
 * 100. The "launchSource" extra, treated as fromPreferencesScreen when absent, picks the dialog
 * texts and whether leaving asks first or finishes at once.
 */
package com.jalvivex.widgets.presentation.activities

import android.Manifest
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import app.calendar.WidgetSettingsFactory
import app.calendar.list.WidgetThemeLoader
import app.data.TimeZoneSource
import app.locator.ServiceLocator
import app.permissions.PermissionResultListener
import app.permissions.util.PermissionHelper
import app.time.DateFormatHolder
import colors.MaterialColorViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import databinding.WizardPreviewBinding
import domain.DrawingQueryParams
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pub.devrel.easypermissions.EasyPermissions
import settings.AppPreferences
import theme.MaterialColorProvider
import util.DeviceCheck
import utils.CalendarUtils
import viewmodel.DrawingViewModel
import viewmodel.WizardViewModel
import wizard.WizardPreviewFragment

class WizardActivity : AppCompatActivity(), PermissionResultListener {
    private var binding: WizardPreviewBinding? = null
    private var hasShownRationale = false
    /**
     * Resolved from the service locator on first use and only supplies the time zone id that
     * reloadEvents passes to the week-start calculation.
     */
    private val weekStartHelper: TimeZoneSource by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServiceLocator.dataStore().get<TimeZoneSource>()
    }
    /**
     * Set only by the done button; onOptionsItemSelected reads it to decide whether the home
     * button asks before closing.
     */
    private var isSetupComplete = false
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    /**
     * A separate copy of the settings first handed to the view model, so later changes to the view
     * model's settings do not alter it.
     */
    lateinit var defaultDrawingSettings: WidgetSettingsFactory
    /**
     * Back callback; it is enabled only when launchSource is exactly fromLaunchSettings, and then
     * back closes the screen directly.
     */
    lateinit var navigator: OnBackPressedCallback
    private val wizardViewModel: WizardViewModel by viewModels()
    private val drawingViewModel: DrawingViewModel by viewModels()
    private val materialColorViewModel: MaterialColorViewModel by viewModels()

    // The default month-by-week theme: no widget's settings are stored under the invalid id.
    private val drawingSettings: WidgetSettingsFactory by lazy {
        WidgetThemeLoader.loadWeekTheme(this, null, AppWidgetManager.INVALID_APPWIDGET_ID)
    }

    /**
     * Read from the view model on every access, so reloadEvents always uses the current start day
     * of week.
     */
    private val settings: WidgetSettingsFactory
        get() = drawingViewModel.currentSettings

    /**
     * The neutral button has no listener, so it only dismisses the dialog and keeps the wizard
     * open; the negative button finishes. Its label is "exit" when launchSource is missing or
     * fromPreferencesScreen, and "skip" for any other value.
     */
    private fun showExitDialog(title: Int) {
        val listener = DialogInterface.OnClickListener { _, _ -> finish() }

        val contId = com.jalvivex.core.presentation.ui.R.string.continue_setup
        val completeId =
            if (intent.getStringExtra("launchSource") ?: "fromPreferencesScreen" == "fromPreferencesScreen") {
                com.jalvivex.core.presentation.ui.R.string.exit
            } else {
                com.jalvivex.core.presentation.ui.R.string.skip
            }

        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setNeutralButton(contId, null)
            .setNegativeButton(completeId, listener)
            .show()
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Touching the preview asks before leaving, titled for exiting or skipping by the same
        // launchSource test.
        wizardViewModel.onWizardPreviewTouched = {
            showExitDialog(
                if (intent.getStringExtra("launchSource") ?: "fromPreferencesScreen" == "fromPreferencesScreen") {
                    com.jalvivex.core.presentation.ui.R.string.exit_setup_wizard
                } else com.jalvivex.core.presentation.ui.R.string.skip_setup
            )
        }

        navigator = onBackPressedDispatcher.addCallback(
            this,
            intent.getStringExtra("launchSource") ?: "fromPreferencesScreen" == "fromLaunchSettings"
        ) {
            finish()
        }

        val materialColorProvider = MaterialColorProvider(this)
        // Must run before the preview settings are built below, because an unset background color
        // is taken from this state's value.
        materialColorViewModel.materialColorState.update { materialColorProvider }

        CalendarUtils.setupWindow(this)

        binding = WizardPreviewBinding.inflate(layoutInflater)
        setSupportActionBar(binding!!.appbar.toolbar)

        binding!!.appbar.toolbar.setNavigationIcon(
            com.jalvivex.widgets.presentation.R.drawable.outline_close_24
        )

        supportActionBar?.let {
            it.title = getString(com.jalvivex.core.presentation.ui.R.string.setup_wizard_title)
        }

        CalendarUtils.setAppBarColor(
            this,
            binding!!.appbar.appBar,
            SurfaceColors.SURFACE_2.getColor(this)
        )

        CalendarUtils.applyWindowInsets(this, binding!!.appbar.appBar, binding!!.mainFrame)
        setContentView(binding!!.root)

        binding!!.doneButton.setOnClickListener { // Mark that setup is complete
            isSetupComplete = true
            finish()
        }

        // Ask notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Only on API 33 and later, only while the permission is missing, and only if the user
            // has not been recorded as denying it. The request uses code 101, which
            // onPermissionsGranted ignores.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !AppPreferences.getPreferences(this).getBoolean(
                        "preferences_post_notification_permission_denied",
                        false,
                    )
                ) {
                    EasyPermissions.requestPermissions(
                        this,
                        getString(com.jalvivex.core.shared.R.string.notification_permission_rationale),
                        101,
                        Manifest.permission.POST_NOTIFICATIONS,
                    )
                }
            }
        }
        // End ask

        val previewWizardSettings = drawingSettings.copy(
            primaryMonthBackgroundColor = if ((drawingSettings.primaryMonthBackgroundColor != Int.MIN_VALUE)) {
                // Int.MIN_VALUE marks a color the theme left unset. The background then falls back
                // to the material background color, and Saturday and Sunday fall back to the
                // design-system colors.
                drawingSettings.primaryMonthBackgroundColor
            } else {
                materialColorViewModel.materialColorState.value!!.backgroundColor
            },
            saturdayColor = if (drawingSettings.saturdayColor == Int.MIN_VALUE) {
                resources.getColor(com.jalvivex.core.presentation.designsystem.R.color.saturday_color)
            } else drawingSettings.saturdayColor,
            sundayColor = if (drawingSettings.sundayColor == Int.MIN_VALUE) {
                resources.getColor(com.jalvivex.core.presentation.designsystem.R.color.sunday_color)
            } else drawingSettings.sundayColor,
        )
        this.defaultDrawingSettings = previewWizardSettings.copy()
        drawingViewModel.setDrawingSettings(previewWizardSettings)


        // Fires on every layout pass and is never removed, so each relayout republishes the
        // preview's current size as a width-to-height pair.
        binding!!.preview.viewTreeObserver.addOnGlobalLayoutListener {
            // Get the width and height of the preview
            previewWidth = binding!!.preview.width
            previewHeight = binding!!.preview.height
            drawingViewModel.previewSize.value = previewWidth to previewHeight
        }

        val fragment = WizardPreviewFragment()

        // Create a Bundle for parameters
        val args = Bundle()
        // The activity shows its own done button, so the fragment's button is turned off.
        args.putBoolean("showDoneButton", false)
        fragment.arguments = args

        // Runs on every onCreate, including after recreation, so a restored fragment is replaced
        // by a new one.
        supportFragmentManager.commit {
            replace(com.jalvivex.widgets.presentation.R.id.main_frame, fragment)
        }

        // The collection lasts until the activity is destroyed; the safe calls cover emissions
        // after onDestroy has cleared binding.
        lifecycleScope.launch {
            drawingViewModel.coordinator.collect { coordinator ->
                binding?.preview?.coordinator = coordinator
                binding?.preview?.redrawBitmap()
            }
        }
    }

    private fun reloadEvents() {
        val now = System.currentTimeMillis()
        val startMillis = DateFormatHolder.getWeekViewStart(
            settings.startDayOfWeek,
            now,
            weekStartHelper.getTimeZoneId(null),
        )
        val viewModel = drawingViewModel
        // The window starts at the week start and spans 1209600000 ms, which is 14 days, minus one
        // second. For a week start of 0 the end is 1209599000, the last second before the third
        // week begins.
        val queryParams = DrawingQueryParams(
            startDay = startMillis,
            endDayOverride = startMillis + 1209600000 - 1000,
        )
        viewModel.queryParams.update { queryParams }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Always returns true, so other menu items are also reported as handled.
        if (item.itemId == android.R.id.home) {

            val exitMessage =
                if (intent.getStringExtra("launchSource") ?: "fromPreferencesScreen" == "fromPreferencesScreen") {
                    com.jalvivex.core.presentation.ui.R.string.exit_setup_wizard
                } else com.jalvivex.core.presentation.ui.R.string.skip_setup

            // Asks first once setup is complete or when launched from fromLaunchSettings;
            // otherwise it closes at once. In the fromLaunchSettings case the title is the skip
            // text.
            if (isSetupComplete || (intent.getStringExtra("launchSource") ?: "fromPreferencesScreen") == "fromLaunchSettings") {
                showExitDialog(exitMessage)
            } else {
                finish()
                return true
            }

        }
        return true
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        val exitMessage =
            if (intent.getStringExtra("launchSource") ?: "fromPreferencesScreen" == "fromPreferencesScreen") {
                com.jalvivex.core.presentation.ui.R.string.exit_setup_wizard
            } else com.jalvivex.core.presentation.ui.R.string.skip_setup

        showExitDialog(exitMessage)
    }

    override fun onResume() {
        super.onResume()

        // Also runs when returning from a permission dialog, so a newly granted calendar
        // permission triggers the query.
        if (DeviceCheck.hasCalendarPermission()) {
            reloadEvents()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the view hierarchy is not held after destruction; later callbacks use safe
        // calls on binding.
        binding = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result on with this activity as the listener that receives the grant and
        // denial callbacks.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String?>) {
        // Only request code 100 reloads events; the notification request's code 101 has no effect
        // here.
        if (requestCode == 100) {
            reloadEvents()
        }
    }

    override fun onPermissionsDenied(perms: List<String?>) {

    }

    companion object {
        const val DEFAULT_CODE = 0
    }
}
