package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.jalvivex.widgets.presentation.R
import app.activity.ActivityBinding
import app.calendar.WidgetSettingsFactory
import app.calendar.list.WidgetThemeLoader
import app.widget.WidgetSettingsCallbacks
import app.widget.settings2.GlobalLayoutDispatcher
import app.widget.settings2.MonthByWeekFlowCollector
import app.widget.settings2.MonthByWeekSeekBarListener
import app.widget.settings2.MonthByWeekSwitchListener
import app.widget.settings2.SettingsClickListener
import app.widget.settings2.TabSelectedListener
import app.widget.settings2.WidgetSettingsItemSelectedListener
import kotlinx.coroutines.launch

/**
 * The suppression covers the locale-dependent String.format used for the migration key.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(),
    WidgetSettingsCallbacks {

    /**
     * Read when loading the theme and building the migration key, so it must be set before
     * setupViews.
     */
    var appWidgetId: Int = 0
    var isTablet: Boolean = false
    var isRtl = false
    var autoWeeks = false
    var hasChanges: Boolean = false
    val eventEntries: Lazy<ArrayList<Any>>
    var shouldRunOnStart = false
    /**
     * Guards the one-time refreshSettingsViews call at the end of setupViews.
     */
    var actionRan = false
    lateinit var originalConfig: WidgetSettingsFactory
    var binding: ActivityBinding? = null
    val eventIds: Lazy<Array<String>>
    val fontCache: Lazy<Array<String>>
    val headerViews: Lazy<Array<String>>
    val highlightEntries: Lazy<Array<String>>
    val alarmSchedulerLazy: Lazy<Array<String>>
    val keyboardState: Lazy<Array<String>>
    val colorEntries: Lazy<Array<String>>

    /**
     * Requires binding to be set, since every binding!! throws NullPointerException when it is
     * null. appWidgetId and isTablet must also be set first, because the saved theme and the
     * slider ranges are read from them here.
     */
    fun setupViews() {
        // Load the saved theme of this widget
        originalConfig =
            WidgetThemeLoader.loadWeekTheme(this, getWidgetPrefs(), appWidgetId)

        // Update ViewModel with a copy of the original theme
        getThemeViewModel().setTheme(getOriginalTheme().copy())

        // Collection is tied to lifecycleScope and is cancelled when the activity is destroyed. It
        // starts before the views are populated below.
        lifecycleScope.launch(block = MonthByWeekFlowCollector(this))

        binding!!.reminder.loadingView.visibility = View.VISIBLE

        // Initialize color picker
        binding!!.colorPicker.scrollPanel.visibility = View.GONE
        binding!!.search.searchView.visibility = View.GONE

        binding!!.tabLayout.addOnTabSelectedListener(TabSelectedListener(this, 1))

        binding!!.content.previewBinding.prevButton.visibility = View.VISIBLE
        binding!!.content.previewBinding.nextButton.visibility = View.VISIBLE
        binding!!.content.previewBinding.todayButton.visibility = View.GONE
        binding!!.content.headerRow.visibility = View.GONE

        // Update week view Views
        binding!!.content.previewBinding.titleView.visibility = View.VISIBLE
        binding!!.content.previewBinding.prevArrow.visibility = View.VISIBLE
        binding!!.content.previewBinding.nextArrow.visibility = View.VISIBLE
        binding!!.content.previewBinding.titleView.text = getDateRangeText()

        // Hidden on Android 12 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            binding!!.colorPicker.rgbRow.visibility = View.GONE
            binding!!.colorPicker.rgbSlider.visibility = View.GONE
        }

        // With the reward unlocked, visibility is delegated to setActionButtonsVisibility.
        // Otherwise the action button and divider are shown directly.
        if (isRewardUnlocked()) {
            setActionButtonsVisibility(true)
        } else {
            binding!!.actionButton.visibility = View.VISIBLE
            binding!!.divider.visibility = View.VISIBLE
        }

        // Auto weeks is not supported for Week single view
        if (getWidgetTypeName().contains("Week")) {
            autoWeeks = true
            binding!!.reminder.weekSection.visibility = View.GONE
        }

        // Initialize the layout listener
        binding!!.content.cachedViewModel.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutDispatcher(this, 2))

        // Initialize the search and handle android RTL
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true
            binding!!.search.cachedAnimatorSet.visibility = View.VISIBLE
            binding!!.search.searchBar.visibility = View.VISIBLE
        } else {
            binding!!.search.cachedAnimatorSet.visibility = View.GONE
            binding!!.search.searchBar.visibility = View.GONE
        }

        // Initialize spinners
        // Spinner Entries
        val integerKeyboardTypes = this.eventIds

        // Initialize base spinners
        val colorAdapter = binding!!.colorPicker.scrollSpinner

        val scrollAdapter =
            createSpinnerAdapter(integerKeyboardTypes.value)
        colorAdapter.adapter = scrollAdapter

        val colorSchemes = resources.getStringArray(R.array.color_schemes)
        val saturationAdapter =
            createSpinnerAdapter(colorSchemes)
        binding!!.colorPicker.saturationSpinner.adapter = saturationAdapter

        val colorAdapterTwo = binding!!.reminder.firstDaySpinner
        val colorAdapterThree =
            createSpinnerAdapter(this.colorEntries.value)
        colorAdapterTwo.adapter = colorAdapterThree

        // Today highlight types
        val itemAdapter = binding!!.colorPicker.bottomSpinner

        val backgroundEntries = resources.getStringArray(R.array.today_highlight_type)
        val backgroundAdapter =
            createSpinnerAdapter(backgroundEntries)
        itemAdapter.adapter = backgroundAdapter

        val daysAdapter = binding!!.colorPicker.bottomSpinnerTwo

        val dayAdapter =
            createSpinnerAdapter(this.keyboardState.value)
        daysAdapter.adapter = dayAdapter

        // Initialize Search
        val searchHighlightView = binding!!.search.trailingButtonView
        // A hard cast that throws ClassCastException if this view is not an AppCompatSpinner. The
        // same holds for backButton below.
        val highlightAdapter = searchHighlightView as AppCompatSpinner
        val highlightSpinnerAdapter =
            createSpinnerAdapter(this.highlightEntries.value)
        highlightAdapter.adapter = highlightSpinnerAdapter

        val searchColorView = binding!!.search.backButton
        val backButtonAdapter = searchColorView as AppCompatSpinner
        val backButtonSpinnerAdapter =
            createSpinnerAdapter(this.alarmSchedulerLazy.value)
        backButtonAdapter.adapter = backButtonSpinnerAdapter

        // isTablet must be set before this call. Tablets get a range of 0 to 40 on both sliders,
        // other devices 0 to 30.
        if (isTablet) {
            binding!!.colorPicker.scrollSlider.max = 40
            binding!!.colorPicker.hueSlider.max = 40
        } else {
            binding!!.colorPicker.scrollSlider.max = 30
            binding!!.colorPicker.hueSlider.max = 30
        }

        // Saturation runs from 0 to 50 and rgb from 0 to 7 on every device.
        binding!!.colorPicker.saturationSlider.max = 50
        binding!!.colorPicker.rgbSlider.max = 7

        // Initialize the layout widgets; without an explicit width only the first two entries are offered
        val layoutWidth =
            if (hasExplicitWidth()) this.headerViews.value else
                Array(2) { this.headerViews.value[it] }

        // The copy above needs headerViews to hold at least two entries, or it throws
        // ArrayIndexOutOfBoundsException; with an explicit width the whole array is offered.
        val layoutWidgets = binding!!.search.resultsLayout
        val layoutHeightAdapter = layoutWidgets
        val widthAdapter =
            createSpinnerAdapter(layoutWidth)
        layoutHeightAdapter.adapter = widthAdapter

        // Initialize Widget Tab
        val engineVersionSpinner = binding!!.reminder.fontSpinner
        val fontAdapter = createSpinnerAdapter(this.fontCache.value)
        engineVersionSpinner.adapter = fontAdapter

        val dayAlignmentSpinner = binding!!.reminder.dayAlignmentSpinner
        val weekStartAdapter =
            createSpinnerAdapter(resources.getStringArray(R.array.day_of_week_alignment))
        dayAlignmentSpinner.adapter = weekStartAdapter

        val weekNumberSpinner = binding!!.reminder.weekNumberSpinner
        val weekNumberOptions = resources.getStringArray(R.array.week_number_standard)
        val weekNumberAdapter = createSpinnerAdapter(weekNumberOptions)
        weekNumberSpinner.adapter = weekNumberAdapter
        weekNumberSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 12)

        // Setup dropdown view resource for spinners
        val dropdownLayout = android.R.layout.simple_spinner_dropdown_item

        // Unlike the other spinners, this one uses a raw ArrayAdapter over Any, so each row shows
        // the item's toString().
        val eventDisplayAdapter = ArrayAdapter<Any>(
            this, android.R.layout.simple_spinner_item, this.eventEntries.value
        ).also {
            it.setDropDownViewResource(dropdownLayout)
            binding!!.reminder.colorSpinner.adapter = it
        }

        // With no legacy colors set, mark the widget's colors as migrated
        val colorConfig = getThemeVO()
        // Int.MIN_VALUE marks a legacy color as unset. Both must be unset for the widget to be
        // marked migrated; one set color leaves the flag untouched.
        val noLegacyColors = (colorConfig.legacyPrimaryColor == Int.MIN_VALUE &&
                colorConfig.legacySecondaryColor == Int.MIN_VALUE)

        if (noLegacyColors) {
            // Builds the per-widget key with the default locale, e.g. widget id 42 gives
            // "appwidget42_color_migrated". The class-level lint suppression covers this call.
            val migrationKey = String.format("appwidget%d_color_migrated", appWidgetId)
            val prefs = getWidgetPrefs()
            // Writes only when the flag is not already true. The KTX edit block applies
            // asynchronously by default.
            if (!prefs.getBoolean(migrationKey, false)) {
                prefs.edit { putBoolean(migrationKey, true) }
            }
        }

        // Restored values are applied before the listeners below are attached, so switches set
        // here do not run their change handlers. The week-number spinner's listener is attached
        // earlier and is already in place for this call.
        populateFromTheme(getOriginalTheme())

        // Initialize button listeners
        findViewById<Button>(R.id.save_button)?.setOnClickListener(SettingsClickListener(this, 0))
        // Each listener class numbers its own controls, and the numbers are distinct within a
        // class in this method. The same number can recur across classes, e.g. 23 is used by both
        // SettingsClickListener and MonthByWeekSwitchListener.
        binding!!.actionButton.setOnClickListener(SettingsClickListener(this, 1))

        binding!!.reminder.firstDaySpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 2)
        binding!!.reminder.colorSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 3)

        binding!!.reminder.fontSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 4)
        binding!!.reminder.dayAlignmentSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 5)
        binding!!.reminder.weekSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 22))
        binding!!.reminder.showWeekNumbersSwitch.setOnCheckedChangeListener(
            MonthByWeekSwitchListener(
                this,
                23
            )
        )
        binding!!.reminder.highlightWeekendsSwitch.setOnCheckedChangeListener(
            MonthByWeekSwitchListener(
                this,
                24
            )
        )
        binding!!.reminder.reminderSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 25))
        binding!!.reminder.notificationSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 26))
        // vibrationSwitch is handled by a click listener, not a checked-change listener.
        binding!!.reminder.vibrationSwitch.setOnClickListener(SettingsClickListener(this, 23))
        binding!!.search.switchView.setOnClickListener(SettingsClickListener(this, 24))
        binding!!.search.centerView.setOnClickListener(SettingsClickListener(this, 25))
        binding!!.colorPicker.hueButton.setOnClickListener(SettingsClickListener(this, 26))
        binding!!.colorPicker.scrollSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 27))
        binding!!.colorPicker.scrollSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 6)
        binding!!.colorPicker.saturationSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 9)
        binding!!.colorPicker.rgbSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 10)

        binding!!.colorPicker.newPanel.setOnClickListener(SettingsClickListener(this, 2))
        binding!!.colorPicker.presetPanelTwo.setOnClickListener(SettingsClickListener(this, 12))
        binding!!.colorPicker.presetPanelOne.setOnClickListener(SettingsClickListener(this, 13))
        binding!!.colorPicker.hexPanel.setOnClickListener(SettingsClickListener(this, 14))
        binding!!.colorPicker.hsvPanel.setOnClickListener(SettingsClickListener(this, 15))
        binding!!.colorPicker.oldPanel.setOnClickListener(SettingsClickListener(this, 16))
        binding!!.colorPicker.alphaPanel.setOnClickListener(SettingsClickListener(this, 17))
        binding!!.colorPicker.bottomPanelTwo.setOnClickListener(SettingsClickListener(this, 18))
        binding!!.colorPicker.bottomPanelOne.setOnClickListener(SettingsClickListener(this, 19))
        binding!!.colorPicker.footerPanelOne.setOnClickListener(SettingsClickListener(this, 20))

        // Button Listeners
        binding!!.colorPicker.scrollPanelFour.setOnClickListener(SettingsClickListener(this, 3))
        binding!!.colorPicker.bottomPanelThree.setOnClickListener(SettingsClickListener(this, 4))
        binding!!.colorPicker.footerPanelTwo.setOnClickListener(SettingsClickListener(this, 5))
        binding!!.colorPicker.scrollPanelTwo.setOnClickListener(SettingsClickListener(this, 6))
        binding!!.colorPicker.hsvPanelOne.setOnClickListener(SettingsClickListener(this, 7))
        binding!!.colorPicker.huePanel.setOnClickListener(SettingsClickListener(this, 8))
        binding!!.colorPicker.hsvPanelThree.setOnClickListener(SettingsClickListener(this, 9))
        binding!!.colorPicker.hsvPanelTwo.setOnClickListener(SettingsClickListener(this, 10))
        binding!!.colorPicker.formatSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 7)
        binding!!.colorPicker.bottomSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 8)
        binding!!.colorPicker.scrollPanelThree.setOnClickListener(SettingsClickListener(this, 11))

        binding!!.colorPicker.rgbSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 0))
        binding!!.colorPicker.valueSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 1))
        binding!!.colorPicker.saturationSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 2))
        binding!!.colorPicker.scrollSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 3))
        binding!!.colorPicker.hueSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 4))

        binding!!.colorPicker.lockSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 0))
        binding!!.colorPicker.bottomSwitchThree.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 1))
        binding!!.colorPicker.hexSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 2))
        binding!!.colorPicker.scrollSwitchTwo.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 3))
        binding!!.colorPicker.hueSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 4))
        binding!!.colorPicker.previewSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 5))
        binding!!.colorPicker.gridSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 6))
        binding!!.colorPicker.hsvSwitchFive.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 7))
        binding!!.colorPicker.hsvSwitchThree.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 8))
        binding!!.colorPicker.hsvSwitchFour.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 9))
        binding!!.colorPicker.hsvSwitchOne.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 10))

        // Widget Setting Listeners
        binding!!.reminder.optionSwitchOne.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 11))
        binding!!.reminder.optionSwitchTwo.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 12))
        binding!!.reminder.toggleSectionSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 13))

        binding!!.colorPicker.hsvSwitchTwo.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 14))
        binding!!.colorPicker.bottomSwitchOne.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 15))
        binding!!.colorPicker.bottomSwitchFour.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 16))

        binding!!.colorPicker.bottomSpinnerTwo.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 11)

        // Search Listeners
        binding!!.search.backButton.setOnItemSelectedListener(WidgetSettingsItemSelectedListener(this, 1))
        binding!!.search.centerSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 20))
        binding!!.search.clippableLayout.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 21))
        binding!!.search.primarySwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 17))
        binding!!.search.dateSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 18))
        binding!!.search.eventSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 19))
        binding!!.search.toolbar.setOnClickListener(SettingsClickListener(this, 21))
        binding!!.search.queryTextView.setOnClickListener(SettingsClickListener(this, 22))
        binding!!.search.trailingButtonView.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 0)

        // Runs at most once per instance: actionRan is set before refreshSettingsViews, so a
        // second setupViews skips it even if the first call threw partway.
        if (shouldRunOnStart && !actionRan) {
            actionRan = true
            refreshSettingsViews()
        }
    }

}
