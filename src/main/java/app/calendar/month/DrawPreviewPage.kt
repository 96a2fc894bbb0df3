/*
 * Fills an already inflated print preview view for one month page. It sets the title, then renders
 * the calendar grid into an offscreen bitmap through a coordinator sized to the view. It then
 * chooses which background image views show, with their drawables, alpha and text colour, for each
 * theme style. Both constructors store the settings in an ObjectRef, so draw always reads them
 * through themeRef.element. The view must already be measured, as InflatePreviewView does, because
 * Bitmap.createBitmap throws when the measured width or height is zero.
 */
package app.calendar.month

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.calendar.WidgetSettingsFactory
import app.calendar.list.WidgetThemeLoader
import app.calendar.theme.ColorStyle
import util.DisplayUtils
import com.jalvivex.widgets.presentation.R
import kotlin.jvm.internal.Ref

class DrawPreviewPage(
	private val view: View,
	private val previewState: PrintState,
	private val themeRef: Ref.ObjectRef<WidgetSettingsFactory>,
	private val page: PdfDocument.Page,
	private val scale: Float,
)
{
	/** The print's call: the settings to print, handed on as the reference the page reads. */
	constructor(
		printView: View,
		host: PrintState,
		printViewSettings: WidgetSettingsFactory,
		page: PdfDocument.Page,
		scaleFactor: Float,
	) : this(printView, host, Ref.ObjectRef<WidgetSettingsFactory>().apply { element = printViewSettings }, page, scaleFactor)

	suspend fun draw()
	{
		val titleTextView = view.findViewById<TextView>(R.id.title)
		titleTextView.text = previewState.headerText

		val drawWidth = view.measuredWidth
		// Double-line themes subtract 48 dp from the measured height instead of 32 dp, after
		// DisplayUtils.dpToPx turns the value into pixels.
		val heightDiff = if (themeRef.element.doubleLine) 48 else 32
		val drawHeight: Int = view.measuredHeight - DisplayUtils.dpToPx(heightDiff)

		// The coordinator gets the reduced height, so the grid it draws matches the bitmap's size.
		// Holidays are assigned after build because the builder takes no holidays.
		val coordinator = CoordinatorBuilder().apply {
			context = previewState.context
			themeVO = themeRef.element
			width = drawWidth
			height = drawHeight
			settings = previewState.settings
			calendar = previewState.calendar
			weekCount = previewState.weekCount
		}.build().apply { holidays = previewState.holidays }

		// ARGB_8888 keeps per-pixel alpha, so areas the coordinator leaves unpainted do not cover
		// the background image views.
		val bitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)
		canvas.drawColor(Color.TRANSPARENT)
		coordinator.draw(canvas)

		val imageView = view.findViewById<ImageView>(R.id.image)
		val headerBg = view.findViewById<ImageView>(R.id.headerBg)
		val bg = view.findViewById<ImageView>(R.id.bg)
		val skin = view.findViewById<ImageView>(R.id.skin)
		// Each style shows its own mix of the three background views and hides the others. Styles
		// outside 0 to 8 leave visibility as the layout set it.
		when (themeRef.element.style) {
			0 -> {
				// header background only
				headerBg.visibility = View.VISIBLE
				bg.visibility = View.GONE
				skin.visibility = View.GONE
			}
			1,
			2,
			3,
			4,
			5,
			6,
			-> {
				// full background
				bg.visibility = View.VISIBLE
				headerBg.visibility = View.GONE
				skin.visibility = View.GONE
			}
			7,
			8,
			-> {
				// translucent theme
				bg.visibility = View.VISIBLE
				skin.visibility = View.VISIBLE
				headerBg.visibility = View.GONE
			}
			else -> {
			}
		}

		val themeVO = themeRef.element
		// Transparency is inverted into an image alpha. For example, transparency 55 gives alpha
		// 200, and 0 gives a fully opaque 255.
		val alpha = 255 - themeVO.transparency
		val theme = themeVO.style
		val sharedPrefs = previewState.sharedPreferences
		val appWidgetId = previewState.appWidgetId
		val isDoubleLine = themeVO.doubleLine
		val textColor = themeVO.textColor
		// This second pass over the same style assigns drawables, text colour and paddings to the
		// views the first pass made visible.
		when (theme) {
			0 -> {
				headerBg.setImageResource(WidgetThemeLoader.getHeaderRadiusDrawable(themeVO.headerRadius))

				coordinator.topPadding = 0
				coordinator.bottomPadding = 0
				titleTextView.setTextColor(textColor)
				headerBg.imageAlpha = alpha
			}

			1 -> {
				// The colour is stored per widget, so widget 12 reads appwidget12_header_resource.
				// A stored 2 picks pink and 1 picks green. Any other value, such as the drawable
				// id used as the default, picks blue. Double-line layouts take the matching
				// double-line drawable.
				val key = "appwidget%d_header_resource".format(appWidgetId)
				val res: Int = sharedPrefs.getInt(
					key,
					R.drawable.colorboard_blue
				)
				val resource = when (res) {
					2 -> {
						if (isDoubleLine) {
							R.drawable.colorboard_pink_double_line
						}
						else {
							R.drawable.colorboard_pink
						}
					}
					1 -> {
						if (isDoubleLine) {
							R.drawable.colorboard_green_double_line
						}
						else {
							R.drawable.colorboard_green
						}
					}
					else -> {
						if (isDoubleLine) {
							R.drawable.colorboard_blue_double_line
						}
						else {
							R.drawable.colorboard_blue
						}
					}
				}
				bg.setImageResource(resource)
				titleTextView.setTextColor(textColor)

				coordinator.topPadding = 0
				coordinator.bottomPadding = 0
				bg.imageAlpha = alpha
			}

			2 -> {
				// Uses the same per-widget key and colour choice as style 1, but with white-frame
				// drawables and a bottom padding taken from ColorStyle.
				val key = "appwidget%d_header_resource".format(appWidgetId)
				val res: Int = sharedPrefs.getInt(
					key,
					R.drawable.whiteframe_blue
				)

				val resource = when (res) {
					2 -> {
						if (isDoubleLine) {
							R.drawable.whiteframe_pink_double_line
						}
						else {
							R.drawable.whiteframe_pink
						}
					}
					1 -> {
						if (isDoubleLine) {
							R.drawable.whiteframe_green_double_line
						}
						else {
							R.drawable.whiteframe_green
						}
					}
					else -> {
						if (isDoubleLine) {
							R.drawable.whiteframe_blue_double_line
						}
						else {
							R.drawable.whiteframe_blue
						}
					}
				}

				bg.setImageResource(resource)
				titleTextView.setTextColor(textColor)

				coordinator.topPadding = 0
				coordinator.bottomPadding = ColorStyle.whiteframeBottomPadding
				bg.imageAlpha = alpha
			}

			// Styles 3 to 6 ignore the stored colour. Only the line count picks the drawable, and
			// each style takes its own paddings from ColorStyle.
			3 -> {
				val resource = if (isDoubleLine) {
					R.drawable.darkness_double_line
				}
				else {
					R.drawable.darkness
				}
				bg.setImageResource(resource)
				coordinator.topPadding = ColorStyle.darknessTopPadding
				coordinator.bottomPadding = ColorStyle.darknessBottomPadding
				titleTextView.setTextColor(textColor)
				bg.imageAlpha = alpha
			}

			4 -> {
				val resource = if (isDoubleLine) {
					R.drawable.brightness_double_line
				}
				else {
					R.drawable.brightness
				}
				bg.setImageResource(resource)
				titleTextView.setTextColor(textColor)
				coordinator.topPadding = ColorStyle.brightnessTopPadding
				coordinator.bottomPadding = ColorStyle.brightnessBottomPadding
				bg.imageAlpha = alpha
			}

			5 -> {
				val resource = if (isDoubleLine) {
					R.drawable.modern_double_line
				}
				else {
					R.drawable.modern
				}
				bg.setImageResource(resource)
				coordinator.topPadding = 0
				coordinator.bottomPadding = ColorStyle.modernBottomPadding
				titleTextView.setTextColor(textColor)
				bg.imageAlpha = alpha
			}

			6 -> {
				val resource = if (isDoubleLine) {
					R.drawable.classic_double_line
				}
				else {
					R.drawable.classic
				}
				bg.setImageResource(resource)
				coordinator.topPadding = 0
				coordinator.bottomPadding = ColorStyle.classicBottomPadding
				titleTextView.setTextColor(textColor)
				bg.imageAlpha = alpha
			}

			// Translucent styles put the drawable on the skin view and fade both bg and skin by
			// the same alpha.
			7 -> {
				val resource = if (isDoubleLine) {
					R.drawable.translucent_double_line
				}
				else {
					R.drawable.translucent
				}
				skin.setImageResource(resource)
				titleTextView.setTextColor(textColor)
				bg.imageAlpha = alpha
				skin.imageAlpha = alpha
				coordinator.topPadding = 0
				coordinator.bottomPadding = ColorStyle.translucentBottomPadding
			}

			8 -> {
				val resource = if (isDoubleLine) {
					R.drawable.translucent_dark_double_line
				}
				else {
					R.drawable.translucent_dark
				}
				skin.setImageResource(resource)
				titleTextView.setTextColor(textColor)
				bg.imageAlpha = alpha
				skin.imageAlpha = alpha
				coordinator.topPadding = 0
				coordinator.bottomPadding = ColorStyle.translucentDarkBottomPadding
			}

			else -> {
			}
		}

		// The header tint is applied for every style, even when headerBg is hidden.
		headerBg.setColorFilter(themeRef.element.colorFilter)
		imageView.setImageBitmap(bitmap)

		// Only drawing done on the page canvas after this call is scaled; a scale of 0.5, for
		// example, halves it. Nothing in this method draws onto the page.
		page.canvas.scale(scale, scale)
	}
}
