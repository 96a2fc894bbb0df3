/*
 * Groups the app's colour helpers: fixed palette tables, theme-attribute colour lookup with
 * resource fallbacks, system bar styling, and choosing a numbered activity theme from a stored
 * preference. getPrimaryColor, applyPaletteTheme and applyWallpaperTheme all read the integer
 * preference "preferences_app_palette_theme", where -1 means no palette theme is chosen. The two
 * apply methods switch the activity theme, and colour lookups then resolve through
 * resolveThemeColor against whichever theme the given context carries. applyEdgeToEdge sets the
 * light or dark bar appearance through applyLightStatusBars before it attaches an insets listener,
 * while applyAppBarColor paints the app bar and the status bar with one colour.
 */
package app.color

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import app.calendar.theme.ThemeColors
import app.preferences.AppBarInsetsListener
import colors.ResourceColors
import com.google.android.material.appbar.AppBarLayout
import com.jalvivex.core.presentation.designsystem.R
import com.jalvivex.core.presentation.designsystem.R.style
import insets.ViewInsets
import insets.WindowInsetsHelper
import settings.AppPreferences

object PaletteUtils {
    // The day-and-week widget's default colours and helpers, as its view reads them
    val todayColors get() = ThemeColors.todayColors
    val headerTextColors get() = ThemeColors.headerTextColors
    val gridColors get() = ThemeColors.gridColors
    val backgroundColors get() = ThemeColors.backgroundColors
    /**
     * Forwards to measureTextBounds, so the whole string is measured and bounds is overwritten in
     * place.
     */
    fun getTextBounds(paint: Paint, text: String, bounds: Rect) = measureTextBounds(paint, text, bounds)
    /**
     * Follows getPrimaryColor, so the line colour depends on the palette preference and on whether
     * the context is an Activity.
     */
    fun defaultNowLineColor(context: Context) = getPrimaryColor(context)

    @JvmField
    val blackWhiteColors = intArrayOf(-16777216, -1)

    @JvmField
    val paletteAccentColors = intArrayOf(-16777216, -1, -16777216, -1, -16777216, -1, -16777216, -1, -1, -16777216, -16777216, -1, -16777216, -16777216, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -16777216, -16777216, -1, -16777216, -16777216, -16777216, -16777216, -1, -16777216, -16777216, -16777216, -1, -1, -16777216, -1, -1, -1, -16777216, -16777216, -1, -1, -16777216, -16777216, -16777216, -1, -1, -16777216, -16777216, -16777216)

    @JvmField
    val paletteColors = intArrayOf(-10453621, -10453621, -13211507, -5815990, -16497473, -10197595, -10994130, -15126949, -16511986, -4269819, -5987137, -6072211, -8344105, -945381, -14221055, -16513521, -9100493, -14739903, -9671820, -10927290, -11391371, -15001308, -2815149, -4008998, -8951036, -14930856, -4515548, -16761485, -10732218, -11150912, -9270109, -16318450, -4374907, -8681161, -2663578, -10999264, -16514292, -6077347, -14412530, -15728628, -965541, -3826469, -16773847, -1774606, -15453604, -7416844, -10837118, -2037520, -2499368, -4310203, -4292000, -11633753)

    @JvmField
    val paletteContainerColors = intArrayOf(-1, -14606047, -799483, -14145754, -1183143, -9865818, -925482, -16747457, -4288413, -7100410, -857363, -10728846, -16073312, -7376549, -9306089, -16566978, -16500573, -16703118, -13750210, -14606297, -16644081, -9152195, -723980, -920590, -730733, -12494535, -8946520, -1191568, -10713459, -3672340, -9191180, -1127283, -2778323, -9735114, -14470052, -4296622, -3487785, -15923954, -12637667, -11445423, -2505807, -2109199, -15627125, -11373765, -11298599, -1774606, -8857940, -11427111, -6576313, -1017451, -2641771, -2978021)

    @JvmField
    val paletteContrastColors = intArrayOf(-16777216, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -1, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -16777216, -1, -1, -16777216, -1, -16777216, -1, -1, -1, -16777216, -16777216, -16777216, -1, -1, -16777216, -16777216, -16777216, -1, -1, -1, -1, -16777216, -1, -1, -16777216, -1, -16777216)

    @JvmField
    val paletteOnColors = intArrayOf(-1, -13619152, -947964, -9794942, -16415502, -1025993, -10922123, -14850650, -11379882, -2192144, -15326374, -751797, -2827095, -4181171, -2511830, -16608091, -16436594, -16480552, -11245681, -905464, -11380449, -2303546, -8237913, -8281177, -9419772, -724303, -1151871, -16222044, -6701142, -15699888, -1642509, -2665468, -15589568, -2674943, -935352, -868221, -725647, -2802628, -7445944, -1071289, -7035821, -5866748, -963255, -8084396, -5948869, -13464150, -4348120, -11288336, -2789328, -5927289, -14336165, -4869186)

    @JvmField
    val paletteOutlineColors = intArrayOf(-1118482, -12434878, -745723, -6063065, -16076815, -882128, -5527873, -9264448, -15523290, -2448678, -14011305, -806822, -1314070, -2727537, -2566781, -5792621, -16499316, -16405293, -7235138, -7524573, -6064547, -4865612, -5733695, -10986922, -12436991, -790582, -1011035, -14757930, -3615030, -16637156, -793402, -1012941, -15194537, -1007988, -4355516, -925999, -7698940, -7525034, -7572382, -7572153, -10128565, -790826, -887701, -8287633, -2528500, -7698813, -9420025, -4594189, -877237, -790029, -11570546, -2895654)

    @JvmField
    val paletteSurfaceColors = intArrayOf(-1, -13290187, -4039419, -11126728, -5794188, -792213, -4220785, -876284, -5990514, -2378534, -7828410, -759218, -4219526, -797536, -9027838, -4112323, -7447523, -4472939, -14604764, -11133416, -9351619, -12635598, -4602874, -14212060, -856863, -7709351, -5260580, -4172224, -1575458, -11674707, -7385338, -7721982, -7515106, -730687, -4214880, -7038554, -13094592, -13952706, -857111, -2439508, -1034715, -9430267, -4415091, -9347506, -728143, -10859188, -544392, -7728114, -7657441, -4313045, -9158357, -5795713)

    @JvmField
    val paletteSwatchColors = intArrayOf(-16777216, -1, -1, -1, -1, -16777216, -16777216, -16777216, -1, -16777216, -1, -1, -16777216, -16777216, -1, -1, -1, -16777216, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -16777216, -1, -16777216, -16777216, -1, -1, -1, -16777216, -1, -1, -1, -1, -16777216, -16777216, -1, -1, -16777216, -1, -16777216, -1, -16777216, -1, -1, -1, -1, -1)

    @JvmField
    val paletteTextColors = intArrayOf(-1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -16777216, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -16777216, -1, -1, -1, -1, -1, -16777216, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -16777216, -16777216, -16777216, -16777216, -1, -16777216, -1)

    @JvmStatic
    fun applyEdgeToEdge(activity: Activity, appbar: AppBarLayout, bottomContainer: ViewGroup) {
        try {
            val window = activity.window
            val decorView = window.decorView
            // Bar appearance is set first, so a failure while installing the listener still leaves
            // the light or dark bars in place.
            applyLightStatusBars(activity, window, decorView)
            if (Build.VERSION.SDK_INT >= 27) {
                ViewInsets.setInsetsListener(
                    decorView,
                    AppBarInsetsListener(appbar, bottomContainer, 7),
                )
            }
        } catch (e: Exception) {
            // Window styling is best effort; failures are ignored.
        }
    }

    @JvmStatic
    fun getPrimaryColor(context: Context): Int {
        val prefs = AppPreferences.getPreferences(context)
        // -1 is both the default when the key is missing and the "no palette theme" marker.
        val theme = prefs.getInt("preferences_app_palette_theme", -1)
        if (theme == -1) {
            // An Activity carries its own applied theme, so its colorPrimary is used directly.
            if (context is Activity) {
                return resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary)
            }
            // Compares the dark resource flag with whether colorOnError resolves to one exact
            // value; when the two agree colorPrimary is used, otherwise colorPrimaryInverse.
            if (context.resources.getBoolean(R.bool.dark) == (resolveThemeColor(context, com.google.android.material.R.attr.colorOnError) == -10480624)) {
                return resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary)
            }
            return resolveThemeColor(context, com.google.android.material.R.attr.colorPrimaryInverse)
        }
        // Any stored palette index, valid or not, takes the theme's colorPrimary.
        return resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary)
    }

    @JvmStatic
    fun measureTextBounds(paint: Paint, text: String, bounds: Rect) {
        // Measures from index 0 to the full length into bounds.
        paint.getTextBounds(text.toString(), 0, text.length, bounds)
    }

    @JvmStatic
    fun resolveThemeColor(context: Context, attr: Int): Int {
        val outValue = TypedValue()
        // Passing true makes resolveAttribute follow references, so a colour resource ends up in
        // resourceId.
        context.theme.resolveAttribute(attr, outValue, true)
        // A zero resourceId means the attribute held no resource reference, or did not resolve at
        // all.
        if (outValue.resourceId != 0) {
            return ResourceColors.getColor(context, outValue.resourceId)
        }
        // Types 28 to 31 are TypedValue's colour-int types (TYPE_FIRST_COLOR_INT to
        // TYPE_LAST_COLOR_INT), and for them data already holds the colour.
        if (outValue.type in 28..31) {
            return outValue.data
        }

        val resources = context.resources
        // Reached when the theme lacks the attribute; only the listed attributes get a colour
        // resource.
        return when (attr) {
            com.google.android.material.R.attr.colorPrimary -> resources.getColor(R.color.colorPrimary_2)
            com.google.android.material.R.attr.colorPrimaryInverse -> resources.getColor(R.color.colorPrimaryInverse_2)
            com.google.android.material.R.attr.colorSecondary -> resources.getColor(R.color.colorSecondary_2)
            com.google.android.material.R.attr.colorTertiary -> resources.getColor(R.color.colorTertiary_2)
            com.google.android.material.R.attr.colorOnSurface -> resources.getColor(R.color.colorOnSurface_2)
            // This -1 is the value getPrimaryColor's colorOnError comparison sees when the theme
            // does not define colorOnError.
            com.google.android.material.R.attr.colorOnError -> -1
            com.google.android.material.R.attr.colorPrimaryContainer -> resources.getColor(R.color.colorPrimaryContainer_2)
            com.google.android.material.R.attr.colorOnPrimaryContainer -> resources.getColor(R.color.colorOnPrimaryContainer_2)
            com.google.android.material.R.attr.colorSecondaryContainer -> resources.getColor(R.color.colorSecondaryContainer_2)
            com.google.android.material.R.attr.colorOnSecondaryContainer -> resources.getColor(R.color.colorOnSecondaryContainer_2)
            com.google.android.material.R.attr.colorTertiaryContainer -> resources.getColor(R.color.colorTertiaryContainer_2)
            com.google.android.material.R.attr.colorOnTertiaryContainer -> resources.getColor(R.color.colorOnTertiaryContainer_2)
            else -> -1
        }
    }

    @JvmStatic
    fun applyAppBarColor(activity: Activity, appbar: AppBarLayout, backgroundColor: Int) {
        appbar.setBackgroundColor(backgroundColor)
        val sdkInt = Build.VERSION.SDK_INT
        // Both branches inside give the status bar the same colour as the app bar, so any API
        // level of 23 or above matches it.
        if (sdkInt >= 23) {
            if (sdkInt >= 23 && sdkInt < 27) {
                activity.window.setStatusBarColor(backgroundColor)
            } else if (sdkInt >= 27) {
                activity.window.setStatusBarColor(backgroundColor)
            }
        } else {
            // Below API 23 the status bar colour is set to 0 instead of the app bar colour.
            activity.window.setStatusBarColor(0)
        }
    }

    @JvmStatic
    fun applyLightStatusBars(context: Activity, window: Window, decorView: View) {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 23) {
            val insetsHelper = WindowInsetsHelper(window, decorView)
            val lightMode = context.resources.getBoolean(R.bool.light)
            val compatController: WindowInsetsControllerCompat = insetsHelper.controller
            compatController.isAppearanceLightStatusBars = lightMode
            // Status bars apply from API 23, navigation bars only from API 27, and below 23 nothing changes. lightMode
            // comes from R.bool.light, so it follows the resource qualifiers of the current
            // configuration.
            if (sdkInt >= 27) {
                compatController.isAppearanceLightNavigationBars = lightMode
            }
        }
    }

    @JvmStatic
    fun applyPaletteTheme(context: AppCompatActivity) {
        val prefs = AppPreferences.getPreferences(context)
        val theme = prefs.getInt("preferences_app_palette_theme", -1)
        // With no stored palette index the activity keeps the theme from its manifest or an
        // earlier call.
        if (theme != -1) {
            // Indices 0 to 15 pick the matching numbered style; any other stored value, such as 16
            // or -2, falls back to the unnumbered AppTheme_NoActionBar.
            val themeResource = when (theme) {
                0 -> style.AppTheme_NoActionBar0
                1 -> style.AppTheme_NoActionBar1
                2 -> style.AppTheme_NoActionBar2
                3 -> style.AppTheme_NoActionBar3
                4 -> style.AppTheme_NoActionBar4
                5 -> style.AppTheme_NoActionBar5
                6 -> style.AppTheme_NoActionBar6
                7 -> style.AppTheme_NoActionBar7
                8 -> style.AppTheme_NoActionBar8
                9 -> style.AppTheme_NoActionBar9
                10 -> style.AppTheme_NoActionBar10
                11 -> style.AppTheme_NoActionBar11
                12 -> style.AppTheme_NoActionBar12
                13 -> style.AppTheme_NoActionBar13
                14 -> style.AppTheme_NoActionBar14
                15 -> style.AppTheme_NoActionBar15
                else -> style.AppTheme_NoActionBar
            }
            context.setTheme(themeResource)
        }
    }

    @JvmStatic
    fun applyWallpaperTheme(context: AppCompatActivity) {
        val prefs = AppPreferences.getPreferences(context)
        val theme = prefs.getInt("preferences_app_palette_theme", -1)
        // A missing or -1 preference leaves the current theme untouched, as in applyPaletteTheme.
        if (theme != -1) {
            // Values outside 0 to 15, other than -1, fall through to the unnumbered wallpaper
            // style.
            val themeResource = when (theme) {
                0 -> style.AppTheme_NoActionBar_WallPaper0
                1 -> style.AppTheme_NoActionBar_WallPaper1
                2 -> style.AppTheme_NoActionBar_WallPaper2
                3 -> style.AppTheme_NoActionBar_WallPaper3
                4 -> style.AppTheme_NoActionBar_WallPaper4
                5 -> style.AppTheme_NoActionBar_WallPaper5
                6 -> style.AppTheme_NoActionBar_WallPaper6
                7 -> style.AppTheme_NoActionBar_WallPaper7
                8 -> style.AppTheme_NoActionBar_WallPaper8
                9 -> style.AppTheme_NoActionBar_WallPaper9
                10 -> style.AppTheme_NoActionBar_WallPaper10
                11 -> style.AppTheme_NoActionBar_WallPaper11
                12 -> style.AppTheme_NoActionBar_WallPaper12
                13 -> style.AppTheme_NoActionBar_WallPaper13
                14 -> style.AppTheme_NoActionBar_WallPaper14
                15 -> style.AppTheme_NoActionBar_WallPaper15
                else -> style.AppTheme_NoActionBar_WallPaper
            }
            context.setTheme(themeResource)
        }
    }
}
