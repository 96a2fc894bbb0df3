/*
 * Configures the Today widget. onCreate binds the layout, reads the widget id from the intent and
 * finishes if that id is INVALID_APPWIDGET_ID. It then restores the saved scale, bubble scale,
 * alpha and vertical offset for that id into the seek bars and current, and loads the rest of
 * today's events once calendar permission is present. updatePreview draws the preview from events,
 * current and one shared TodayIconDrawer; scaleInitialized lets only its first run set the offset
 * bar. Leaving from the close icon or the back button goes through a discard dialog.
 */
package com.jalvivex.widgets.presentation.activities

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewbinding.ViewBindings
import app.layout.WidgetConfig
import app.permissions.PermissionResultListener
import app.ui.TodaySettingsBinding
import app.widget.settings2.ClickActionHandler
import app.widget.settings2.FinishActivityClickListener
import app.widget.settings2.OnBackPressedHandler
import app.widget.settings2.TodayWidgetDependencyFactory
import app.widget.settings2.TodayWidgetSeekBarListener
import app.widget.settings2.TodayWidgetValueSupplier
import com.jalvivex.widgets.presentation.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import util.DeviceCheck
import app.calendar.CalendarUtils
import app.today.TodayIconDrawer
import injection.QualifiedLookup
import org.koin.core.qualifier.named
import app.calendar.TodayThemeVO
import app.color.PaletteUtils
import app.actions.ResultCallback
import app.calendar.viewmodel.CalendarViewModel
import widgetsize.WidgetColorUtils
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.ceil

class TodayWidgetSettingsActivity : AppCompatActivity(), PermissionResultListener {
    /**
     * The factory lazies differ only in the number passed with this activity; onCreate casts
     * sharedPreferences to SharedPreferences at each read.
     */
    val sharedPreferences by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED, TodayWidgetDependencyFactory(this, 0))
    val timeZoneSource by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED, TodayWidgetDependencyFactory(this, 1))
    val bubbleScaleLabel by
        lazy(LazyThreadSafetyMode.SYNCHRONIZED, TodayWidgetDependencyFactory(this, 2))
    val widgetProvider by
        lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            QualifiedLookup(this, named("todayWidgetProvider"), 1)
        )

    /**
     * ViewModelLazy takes the store, factory and creation-extras providers in that order. The
     * casts fit the factory objects to those function types, and the model is created on first
     * read in loadTodayEvents.
     */
    val viewModel by
        ViewModelLazy(
            CalendarViewModel::class,
            TodayWidgetDependencyFactory(this, 4) as () -> ViewModelStore,
            TodayWidgetDependencyFactory(this, 3) as () -> ViewModelProvider.Factory,
            TodayWidgetDependencyFactory(this, 5) as () -> CreationExtras
        )

    /**
     * Set in onCreate and cleared in onDestroy; any binding!! after that throws
     * NullPointerException.
     */
    var binding: TodaySettingsBinding? = null

    /**
     * Today's events; updatePreview counts null as zero.
     */
    var events: ArrayList<*>? = null
    var appWidgetId = -1

    /**
     * Holds the values restored from preferences in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var current: TodayThemeVO

    /**
     * Read as a Number and turned into an Int colour to tint the toolbar and menu icons.
     */
    val iconTintColor by lazy(TodayWidgetValueSupplier(this, 0))

    /**
     * One renderer serves every preview, so updatePreview can read its height, scaledIconHeight
     * and bubbleRadius after drawing.
     */
    val previewRendererLazy = lazy { TodayIconDrawer() }

    fun getPreviewRenderer(): TodayIconDrawer = previewRendererLazy.value as TodayIconDrawer

    /**
     * Time zone id string used for today's end bound and for the day of month.
     */
    val timeZoneId by lazy(TodayWidgetValueSupplier(this, 1))

    var backPressedCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PaletteUtils.applyWallpaperTheme(this)

        val inflater = layoutInflater

        // Inflated without a parent; root is this same view cast to LinearLayout.
        val inflatedView = inflater.inflate(R.layout.activity_today_widget_settings, null, false)
        val root = inflatedView as LinearLayout
        binding = run {
            // Finds a required child of the inflated layout or fails with its resource name
            fun <T : View> requireChild(id: Int): T =
                ViewBindings.findChildViewById<T>(inflatedView, id)
                    ?: throw NullPointerException(
                        "Missing required view with ID: " +
                            inflatedView.resources.getResourceName(id)
                    )

            val alphaSeekBar = requireChild<AppCompatSeekBar>(R.id.alphaSeekBar)
            val alphaValue = requireChild<TextView>(R.id.alphaValue)
            val appbar = WidgetConfig.bind(requireChild<View>(R.id.appbar))
            val bottomContainer = requireChild<LinearLayout>(R.id.bottom_container)
            val bubbleSeekBar = requireChild<AppCompatSeekBar>(R.id.bubbleSeekBar)
            // These views are only checked for presence; TodaySettingsBinding does not take them.
            requireChild<TextView>(R.id.bubleScaleValue)
            requireChild<LinearLayout>(R.id.preview_scale_group)
            requireChild<TextView>(R.id.scaleLabel)
            val scaleSeekBar = requireChild<AppCompatSeekBar>(R.id.scaleSeekBar)
            requireChild<TextView>(R.id.scaleValue)
            val todayWidgetPreview = requireChild<ImageView>(R.id.today_widget_preview)
            val ySeekBar = requireChild<AppCompatSeekBar>(R.id.ySeekBar)
            TodaySettingsBinding(
                root,
                alphaSeekBar,
                alphaValue,
                appbar,
                bottomContainer,
                bubbleSeekBar,
                scaleSeekBar,
                todayWidgetPreview,
                ySeekBar
            )
        }
        setContentView(root)

        // set up event backPressedCallback for the device back button
        if (Build.VERSION.SDK_INT >= 33) {
            // The configure action means the widget host launched this screen to set up a new
            // widget.
            val isConfigure =
                TextUtils.equals(
                    intent?.action,
                    AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
                )

            backPressedCallback = OnBackPressedHandler(this, isConfigure, 3)

            // add the backPressedCallback for Android 13+
            onBackPressedDispatcher.addCallback(backPressedCallback as OnBackPressedCallback)
        }

        val toolbar = binding!!.appbar.toolbar

        // tinted close icon as navigation icon
        val nav = AppCompatResources.getDrawable(toolbar.context, R.drawable.outline_close_24)

        // The colour filter goes on before the drawable becomes the navigation icon.
        nav?.setColorFilter((iconTintColor as Number).toInt(), PorterDuff.Mode.SRC_ATOP)
        toolbar.navigationIcon = nav
        setSupportActionBar(binding!!.appbar.toolbar)

        title = ""

        val intent = intent
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                appWidgetId =
                    extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID
                    )
                // Writes the resolved id back into the intent, so later readers of it see the same
                // value.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
        }

        // finish() does not return from onCreate, so the method returns here to skip the rest
        // with the invalid id.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        findViewById<Button>(R.id.save_button)?.apply {
            setOnClickListener(ClickActionHandler(this@TodayWidgetSettingsActivity, 0))
        }

        // Listener kinds 0 to 3 go to the scale, bubble, y offset and alpha bars. They are
        // attached before progress is restored below, so those assignments reach them (with
        // fromUser false) whenever the value changes.
        binding!!.scaleSeekBar.setOnSeekBarChangeListener(TodayWidgetSeekBarListener(this, 0))

        binding!!.bubbleSeekBar.setOnSeekBarChangeListener(TodayWidgetSeekBarListener(this, 1))

        binding!!.ySeekBar.setOnSeekBarChangeListener(TodayWidgetSeekBarListener(this, 2))

        binding!!.alphaSeekBar.setOnSeekBarChangeListener(TodayWidgetSeekBarListener(this, 3))

        // Keys are per widget: id 42 gives appwidget42_today_scale.
        val scaleKey = String.format("appwidget%d_today_scale", appWidgetId)
        val bubbleScaleKey = String.format("appwidget%d_today_bubble_scale", appWidgetId)
        val alphaKey = String.format("appwidget%d_today_widget_alpha", appWidgetId)

        // Defaults when nothing is saved: scale 80, bubble scale 80, alpha 0, y offset 0.
        val scale = (sharedPreferences as SharedPreferences).getInt(scaleKey, 80)
        val bubbleScale = (sharedPreferences as SharedPreferences).getInt(bubbleScaleKey, 80)
        val alpha = (sharedPreferences as SharedPreferences).getInt(alphaKey, 0)
        val yOffset = (sharedPreferences as SharedPreferences).getInt(String.format("appwidget%d_today_y_offset", appWidgetId), 0)

        // Alpha is stored as 0 to 255 but shown as a percentage rounded up: 128 gives ceil(50.2) =
        // 51, and 255 gives 100.
        val alphaVal = ceil((alpha * 100.0) / 255.0).toInt()

        // Keeps the raw 0–255 alpha, not the percentage. The y offset reaches its bar in
        // updatePreview, not here.
        current = TodayThemeVO(alpha, yOffset, scale, bubbleScale)

        binding!!.scaleSeekBar.progress = scale
        binding!!.bubbleSeekBar.progress = bubbleScale
        binding!!.alphaSeekBar.progress = alphaVal

        // Check permission before loading
        if (DeviceCheck.hasCalendarPermission()) {
            loadTodayEvents()
        } else if (!DeviceCheck.hasCalendarPermission()) {
            ActivityCompat.requestPermissions(this, calendarPermissions, 100)
        }

        val appBarLayout = binding!!.appbar.appBar
        PaletteUtils.applyAppBarColor(this, appBarLayout, SurfaceColors.SURFACE_2.getColor(this))

        val appBarLayout2 = binding!!.appbar.appBar
        val bottomContainer = binding!!.bottomContainer
        PaletteUtils.applyEdgeToEdge(this, appBarLayout2, bottomContainer)
    }

    /**
     * Loads events from now until the start of tomorrow in the configured time zone. Results
     * arrive through ResultCallback.
     */
    fun loadTodayEvents() {
        val model = viewModel
        val startMillis = System.currentTimeMillis()
        // Day bounds use the configured zone, so the end falls at that zone's midnight, not the
        // device's.
        val instance = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId as String))
        CalendarUtils.toStartOfDay(instance)
        CalendarUtils.addDay(instance)
        val endMillis = instance.timeInMillis

        model.loadEvents(null, false, startMillis, endMillis, ResultCallback(this, 3))
    }

    fun updatePreview() {
        // Bitmap.createBitmap throws IllegalArgumentException if either size is zero or less.
        val width = WidgetColorUtils.getWidgetWidth(this, null, appWidgetId)
        val height = WidgetColorUtils.getWidgetHeight(this, null, appWidgetId)

        // ARGB_8888 with a transparent fill keeps the area around the drawn icon see-through.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT)

        val count = events?.count() ?: 0

        val instance = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId as String))
        instance.timeInMillis = System.currentTimeMillis()

        // The day comes from the configured zone, so near midnight it can differ from the device's
        // date.
        val day = instance[Calendar.DAY_OF_MONTH]
        getPreviewRenderer().drawBorder = true

        getPreviewRenderer().draw(this, canvas, width, height, count, day)

        binding!!.todayWidgetPreview.setImageBitmap(bitmap)

        // Read after draw so the renderer's sizes are current: height 200, icon 100 and radius 20
        // give a maximum of 80.
        val maxY =
            getPreviewRenderer().height -
                    getPreviewRenderer().scaledIconHeight -
                    getPreviewRenderer().bubbleRadius
        val heightVal: Int

        // Only the first preview places the icon, at the centre plus the saved offset (60 and
        // offset 0 give 30). Later redraws keep the user's
        // position and only update the maximum.
        binding!!.ySeekBar.max = maxY
        if (!scaleInitialized) {
            heightVal = maxY / 2 + current.yOffset
            binding!!.ySeekBar.progress = heightVal
            scaleInitialized = true
        }
    }

    /**
     * False until the first updatePreview sets the y bar from the saved offset.
     */
    var scaleInitialized = false

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.widget_settings_menu, menu)

        // Every menu icon gets the same tint. mutate() gives each drawable its own state, so the
        // filter does not reach other users of the same resource.
        for (i in 0 until menu.size()) {
            val item: MenuItem = menu.getItem(i)
            val drawable = item.icon
            if (drawable != null) {
                drawable.mutate()
                drawable.setColorFilter((iconTintColor as Number).toInt(), PorterDuff.Mode.SRC_ATOP)
            }
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // home is the toolbar's close icon. Its dialog always uses the new-widget title, while
        // showDiscardDialog picks the title by launch action.
        if (id == android.R.id.home) {
            val title = R.string.discard_widget_title
            val neutralText = R.string.keep_editing
            val negativeText = R.string.discard

            MaterialAlertDialogBuilder(this).apply {
                setTitle(title)
                // Keep editing has no listener, so it only closes the dialog; discard goes to
                // FinishActivityClickListener with kind 1.
                setPositiveButton(
                    neutralText,
                    null
                )

                setNegativeButton(
                    negativeText,
                    FinishActivityClickListener(this@TodayWidgetSettingsActivity, 1)
                )
            }
                .show()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * On API 33 and above, back presses also reach the callback that onCreate registers with
     * onBackPressedDispatcher.
     */
    override fun onBackPressed() {
        showDiscardDialog()
    }

    fun showDiscardDialog() {
        val isConfigure =
            TextUtils.equals(
                intent?.action,
                AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
            )

        // The configure flow asks about discarding the widget; an edit of an existing one asks
        // about discarding changes.
        val title =
            if (isConfigure) {
                R.string.discard_widget_title
            } else {
                R.string.discard_widget_changes_title
            }
        val neutralText = R.string.keep_editing
        val negativeText = R.string.discard

        MaterialAlertDialogBuilder(this).apply {
            setTitle(title)
            setPositiveButton(
                neutralText,
                null
            )

            setNegativeButton(
                negativeText,
                FinishActivityClickListener(this@TodayWidgetSettingsActivity, 0)
            )
        }
            .show()
    }

    /**
     * Initialized at construction, so it is ready before onCreate requests it.
     */
    val calendarPermissions =
        arrayOf(
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        )

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // A cancelled request gives empty arrays, which isNotEmpty covers. Only the first result,
        // READ_CALENDAR, is checked; 0 is PackageManager.PERMISSION_GRANTED.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == 0) {
            loadTodayEvents()
        }
    }

    override fun onPermissionsDenied(perms: List<String?>) {
    }

    override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String?>) {
    }
}
