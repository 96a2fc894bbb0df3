/*
 * Handles clicks on the settings screen's preferences, and the constructor's kind number picks the
 * action. Kind 0 opens the system per-app language screen, 1 builds and shows the palette picker,
 * 2 posts a RunnableTask to the main looper, 3 shows the holiday filter dialog, and any other
 * value opens InfoActivity. Every branch returns true, so the click counts as handled. The
 * listener reads and writes two pieces of state on the fragment it is given: localeChangePending,
 * which the fragment checks when it resumes, and colorPickerDialog, which is built once and then
 * reused.
 */
package app.preferences

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.preference.Preference
import app.actions.ResultCallback
import app.holidays.filter.HolidaysFilterFragment
import app.palette.ColorPalette
import app.palette.ColorPaletteDialog
import app.util.CallbackAdapter
import com.jalvivex.core.presentation.designsystem.R
import com.jalvivex.vera.calendarwidgets.activities.InfoActivity
import com.jalvivex.widgets.presentation.R.string
import settings.AppPreferences

/**
 * Each preference gets its own instance, and kind stays fixed after construction, so one listener
 * always runs the same branch.
 */
class SettingsClickListener(
    private val fragment: SettingsFragment,
    private val kind: Int,
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean =
        when (kind) {
            0 -> {
                try {
                    // The package: URI points the system language screen at this app's own entry.
                    // SettingsFragment attaches kind 0 only on API 33 and up, where this settings
                    // action exists.
                    fragment.startActivity(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.parse("package:${fragment.requireActivity().packageName}")))
                    // The flag is set only after startActivity returns without throwing. If
                    // launching fails, the exception is swallowed and onResume does not refresh
                    // the language summary.
                    fragment.localeChangePending = true
                } catch (_: Exception) {}
                true
            }

            1 -> {
                val activity = fragment.requireActivity()
                val swatches = ArrayList<IntArray>()
                // Builds exactly 16 swatches, one for each of ColorPalette.ids at indexes 0 to 15.
                // Each swatch is a three-element array holding the primary, secondary and tertiary
                // colour in that order.
                for (i in 0 until 16) {
                    val id = ColorPalette.ids[i]
                    val themeColors = IntArray(3)
                    val res = activity.resources
                    // Ids 0 to 15 read the colour resources with the matching suffix, and any
                    // other id falls through to the else branch.
                    when (id) {
                        0 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_0)
                            themeColors[1] = res.getColor(R.color.colorSecondary_0)
                            themeColors[2] = res.getColor(R.color.colorTertiary_0)
                        }

                        1 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_1)
                            themeColors[1] = res.getColor(R.color.colorSecondary_1)
                            themeColors[2] = res.getColor(R.color.colorTertiary_1)
                        }

                        2 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_2)
                            themeColors[1] = res.getColor(R.color.colorSecondary_2)
                            themeColors[2] = res.getColor(R.color.colorTertiary_2)
                        }

                        3 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_3)
                            themeColors[1] = res.getColor(R.color.colorSecondary_3)
                            themeColors[2] = res.getColor(R.color.colorTertiary_3)
                        }

                        4 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_4)
                            themeColors[1] = res.getColor(R.color.colorSecondary_4)
                            themeColors[2] = res.getColor(R.color.colorTertiary_4)
                        }

                        5 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_5)
                            themeColors[1] = res.getColor(R.color.colorSecondary_5)
                            themeColors[2] = res.getColor(R.color.colorTertiary_5)
                        }

                        6 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_6)
                            themeColors[1] = res.getColor(R.color.colorSecondary_6)
                            themeColors[2] = res.getColor(R.color.colorTertiary_6)
                        }

                        7 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_7)
                            themeColors[1] = res.getColor(R.color.colorSecondary_7)
                            themeColors[2] = res.getColor(R.color.colorTertiary_7)
                        }

                        8 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_8)
                            themeColors[1] = res.getColor(R.color.colorSecondary_8)
                            themeColors[2] = res.getColor(R.color.colorTertiary_8)
                        }

                        9 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_9)
                            themeColors[1] = res.getColor(R.color.colorSecondary_9)
                            themeColors[2] = res.getColor(R.color.colorTertiary_9)
                        }

                        10 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_10)
                            themeColors[1] = res.getColor(R.color.colorSecondary_10)
                            themeColors[2] = res.getColor(R.color.colorTertiary_10)
                        }

                        11 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_11)
                            themeColors[1] = res.getColor(R.color.colorSecondary_11)
                            themeColors[2] = res.getColor(R.color.colorTertiary_11)
                        }

                        12 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_12)
                            themeColors[1] = res.getColor(R.color.colorSecondary_12)
                            themeColors[2] = res.getColor(R.color.colorTertiary_12)
                        }

                        13 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_13)
                            themeColors[1] = res.getColor(R.color.colorSecondary_13)
                            themeColors[2] = res.getColor(R.color.colorTertiary_13)
                        }

                        14 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_14)
                            themeColors[1] = res.getColor(R.color.colorSecondary_14)
                            themeColors[2] = res.getColor(R.color.colorTertiary_14)
                        }

                        15 -> {
                            themeColors[0] = res.getColor(R.color.colorPrimary_15)
                            themeColors[1] = res.getColor(R.color.colorSecondary_15)
                            themeColors[2] = res.getColor(R.color.colorTertiary_15)
                        }

                        else -> {
                            // On API 31 and up, the swatch follows the system dynamic accent
                            // palettes, so a device in dark mode gets accent1, accent2 and accent3
                            // at tone 200, and one in light mode gets tone 600. Older versions use
                            // the default colour resources instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                val isDark = res.getBoolean(R.bool.dark)
                                if (isDark) {
                                    themeColors[0] = res.getColor(
                                        android.R.color.system_accent1_200,
                                    )
                                    themeColors[1] = res.getColor(
                                        android.R.color.system_accent2_200,
                                    )
                                    themeColors[2] = res.getColor(
                                        android.R.color.system_accent3_200,
                                    )
                                } else {
                                    themeColors[0] = res.getColor(
                                        android.R.color.system_accent1_600,
                                    )
                                    themeColors[1] = res.getColor(
                                        android.R.color.system_accent2_600,
                                    )
                                    themeColors[2] = res.getColor(
                                        android.R.color.system_accent3_600,
                                    )
                                }
                            } else {
                                themeColors[0] = res.getColor(
                                    R.color.colorPrimary_default,
                                )
                                themeColors[1] = res.getColor(
                                    R.color.colorSecondary_default,
                                )
                                themeColors[2] = res.getColor(
                                    R.color.colorTertiary_default,
                                )
                            }
                        }
                    }
                    // Swatches are appended in ids order, so swatch i always corresponds to
                    // ColorPalette.ids[i].
                    swatches.add(themeColors)
                }

                // The dialog argument size below becomes 1 on tablet configurations and 2 on all
                // others.
                val isTablet =
                    fragment.resources.getBoolean(
                        com.jalvivex.core.shared.R.bool.tablet_config,
                    )

                // The dialog is created and configured only on the first click. Later clicks reuse
                // the same instance with the swatches, selection and listener it received then.
                if (fragment.colorPickerDialog == null) {
                    val prefs = AppPreferences.getPreferences(fragment.requireActivity())
                    // When no palette has been stored yet, the dialog receives -1 as its selected
                    // palette.
                    val selected = prefs.getInt("preferences_app_palette_theme", -1)
                    fragment.colorPickerDialog =
                        ColorPaletteDialog().apply {
                            themeColors = swatches
                            arguments =
                                Bundle().apply {
                                    putInt("title_id", string.theme_palette_title)
                                    // With 4 columns, the 16 swatches form a 4 by 4 grid.
                                    putInt("columns", 4)
                                    putInt("size", if (isTablet) 1 else 2)
                                }
                            // Flatten the swatches into a single array, three colors per swatch
                            themeColors?.let { colors ->
                                val size = colors.size
                                // With 16 swatches this array holds 48 ints. Swatch i fills
                                // indexes 3i to 3i+2, so swatch 2 fills indexes 6, 7 and 8.
                                colorValues = IntArray(size * 3)
                                var index = 0
                                for (i in 0 until size) {
                                    val swatch = themeColors!![i]
                                    for (j in 0 until 3) {
                                        colorValues!![index] = swatch[j]
                                        index++
                                    }
                                }
                            }
                            selectedPalette = selected
                        }
                    fragment.colorPickerDialog!!.listener =
                        CallbackAdapter(ResultCallback(fragment, 1))
                }
                val frag = fragment.requireActivity().supportFragmentManager
                // Runs any queued fragment transactions first, so isAdded reflects a show
                // committed by an earlier click. Without this, two quick clicks could both see the
                // dialog as not added.
                frag.executePendingTransactions()
                if (!fragment.colorPickerDialog!!.isAdded) {
                    fragment.colorPickerDialog!!.show(
                        frag,
                        "ColorPickerDialog",
                    )
                }
                true
            }

            2 -> {
                fragment.activity?.let {
                    // Posting runs RunnableTask after the current click dispatch finishes. If the
                    // fragment is no longer attached to an activity, nothing is posted.
                    Handler(Looper.getMainLooper()).post(RunnableTask(it, fragment, 0))
                }
                true
            }

            3 -> {
                val dialog = HolidaysFilterFragment()
                // Unlike the palette picker, a new filter dialog and callback are created on every
                // click.
                dialog.filterSettings = HolidayFilterCallback(fragment, dialog)
                dialog.show(
                    fragment.requireActivity().supportFragmentManager,
                    "HolidayFilterDialogFragment",
                )
                true
            }

            else -> {
                // Any kind not matched above, including the 4 that SettingsFragment uses for its
                // info preference, opens InfoActivity.
                fragment.startActivity(
                    Intent(
                        fragment.activity,
                        InfoActivity::class.java,
                    ),
                )
                true
            }
        }
}
