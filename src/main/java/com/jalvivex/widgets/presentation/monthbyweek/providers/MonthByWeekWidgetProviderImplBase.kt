/*
 * Builds RemoteViews for a month-by-week widget whose shape is stored per widget as an integer
 * type. Type 4 is a month view that drops to a five-week layout when hasSixthWeek is false. Types
 * 0 to 3 reuse the 1-, 2-, 3- and 4-week layouts. A missing or unrecognised type falls through to
 * the six-week month layouts. Within each shape, the same three flags (LTR, LTR arrows,
 * double-line header) pick the variant, with LTR taking precedence over arrows. The default week
 * count is fixed at 6.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.content.Context
import android.widget.RemoteViews
import com.jalvivex.widgets.presentation.R

open class MonthByWeekWidgetProviderImplBase : MonthByWeekWidgetProviderKoinBase() {
	/**
	 * Final, so subclasses keep six weeks as the default even though the chosen layout may show
	 * fewer.
	 */
	final override fun getDefaultWeekCount(): Int {
		return 6
	}

	final override fun createRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
		val arrowMode: String = String.format("appwidget%d_use_ltr_arrows", appWidgetId)
		val useLtr: Boolean = isUseLtr(appWidgetId)
		val useLtrArrows: Boolean = prefs.getBoolean(arrowMode, false)
		val widgetTypeProp: String = String.format("appwidget%d_type", appWidgetId)
		// A value of -1 means no type has been stored for this widget id. The default lets that
		// case skip every typed branch.
		val widgetType: Int = prefs.getInt(widgetTypeProp, -1)
		val useDoubleLineModeProp: String = String.format("appwidget%d_use_double_line_header", appWidgetId)
		val useDoubleLineMode: Boolean = prefs.getBoolean(useDoubleLineModeProp, false)

		val packageName = context.packageName
		var rv: RemoteViews
		// Any stored value other than 0 to 4, such as 7, also matches no branch and reaches the
		// month layouts after this block, just as -1 does.
		if (widgetType != -1) {
			if (widgetType == 4) {
				// Only type 4 asks about a sixth week. Example: type 4, hasSixthWeek false, LTR
				// off, arrows off and double-line on gives
				// calendar_month_5_week_widget_double_line.
				val includeSixthWeek: Boolean = hasSixthWeek(appWidgetId)
				if (useLtr) {
					if (useDoubleLineMode) {
						if (includeSixthWeek) {
							rv =
								RemoteViews(packageName, R.layout.calendar_month_widget_ltr_double_line)
						} else {
							rv =
								RemoteViews(packageName, R.layout.calendar_month_5_week_widget_ltr_double_line)
						}
					} else {
						if (includeSixthWeek) {
							rv = RemoteViews(packageName, R.layout.calendar_month_widget_ltr)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_month_5_week_widget_ltr)
						}
					}
				} else {
					if (useLtrArrows) {
						if (useDoubleLineMode) {
							if (includeSixthWeek) {
								rv = RemoteViews(
									packageName,
									R.layout.calendar_month_widget_ltr_header_double_line
								)
							} else {
								rv = RemoteViews(
									packageName,
									R.layout.calendar_month_5_week_widget_ltr_header_double_line
								)
							}
						} else {
							if (includeSixthWeek) {
								rv = RemoteViews(packageName, R.layout.calendar_month_widget_ltr_header)
							} else {
								rv = RemoteViews(
									packageName,
									R.layout.calendar_month_5_week_widget_ltr_header
								)
							}
						}
					} else {
						if (useDoubleLineMode) {
							if (includeSixthWeek) {
								rv = RemoteViews(packageName, R.layout.calendar_month_widget_double_line)
							} else {
								rv = RemoteViews(
									packageName,
									R.layout.calendar_month_5_week_widget_double_line
								)
							}
						} else {
							if (includeSixthWeek) {
								rv = RemoteViews(packageName, R.layout.calendar_month_widget)
							} else {
								rv = RemoteViews(packageName, R.layout.calendar_month_5_week_widget)
							}
						}
					}
				}
				// Each typed branch returns at once, so the fallback month selection below never
				// replaces a layout already chosen.
				return rv
			}

			// Types map to row counts as 0 to one week, 1 to two, 2 to three and 3 to four. Each
			// uses the same six-way flag choice as the dedicated week providers.
			if (widgetType == 0) {
				if (useLtr) {
					if (useDoubleLineMode) {
						rv = RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_double_line)
					} else {
						rv = RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr)
					}
				} else {
					if (useLtrArrows) {
						if (useDoubleLineMode) {
							rv = RemoteViews(
								packageName,
								R.layout.calendar_1_week_widget_ltr_header_double_line
							)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_header)
						}
					} else {
						if (useDoubleLineMode) {
							rv = RemoteViews(packageName, R.layout.calendar_1_week_widget_double_line)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_1_week_widget)
						}
					}
				}
				return rv
			}

			if (widgetType == 1) {
				if (useLtr) {
					if (useDoubleLineMode) {
						rv = RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_double_line)
					} else {
						rv = RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr)
					}
				} else {
					if (useLtrArrows) {
						if (useDoubleLineMode) {
							rv = RemoteViews(
								packageName,
								R.layout.calendar_2_week_widget_ltr_header_double_line
							)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_header)
						}
					} else {
						if (useDoubleLineMode) {
							rv = RemoteViews(packageName, R.layout.calendar_2_week_widget_double_line)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_2_week_widget)
						}
					}
				}
				return rv
			}

			if (widgetType == 2) {
				if (useLtr) {
					if (useDoubleLineMode) {
						rv = RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_double_line)
					} else {
						rv = RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr)
					}
				} else {
					if (useLtrArrows) {
						if (useDoubleLineMode) {
							rv = RemoteViews(
								packageName,
								R.layout.calendar_3_week_widget_ltr_header_double_line
							)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_header)
						}
					} else {
						if (useDoubleLineMode) {
							rv = RemoteViews(packageName, R.layout.calendar_3_week_widget_double_line)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_3_week_widget)
						}
					}
				}

				return rv
			}

			// Type 3 is the only path that reaches the four-week layouts.
			if (widgetType == 3) {
				if (useLtr) {
					if (useDoubleLineMode) {
						rv = RemoteViews(packageName, R.layout.calendar_4_week_widget_ltr_double_line)
					} else {
						rv = RemoteViews(packageName, R.layout.calendar_4_week_widget_ltr)
					}
				} else {
					if (useLtrArrows) {
						if (useDoubleLineMode) {
							rv = RemoteViews(
								packageName,
								R.layout.calendar_4_week_widget_ltr_header_double_line
							)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_4_week_widget_ltr_header)
						}
					} else {
						if (useDoubleLineMode) {
							rv = RemoteViews(packageName, R.layout.calendar_4_week_widget_double_line)
						} else {
							rv = RemoteViews(packageName, R.layout.calendar_4_week_widget)
						}
					}
				}
				return rv
			}
		}
		// Fallback for an unset or unknown type. It always uses the six-week month layouts and
		// never calls hasSixthWeek, unlike type 4. With every flag false, calendar_month_widget is
		// returned.
		if (useLtr) {
			if (useDoubleLineMode) {
				rv = RemoteViews(packageName, R.layout.calendar_month_widget_ltr_double_line)
			} else {
				rv = RemoteViews(packageName, R.layout.calendar_month_widget_ltr)
			}
		} else {
			if (useLtrArrows) {
				if (useDoubleLineMode) {
					rv = RemoteViews(
						packageName,
						R.layout.calendar_month_widget_ltr_header_double_line
					)
				} else {
					rv = RemoteViews(packageName, R.layout.calendar_month_widget_ltr_header)
				}
			} else {
				if (useDoubleLineMode) {
					rv = RemoteViews(packageName, R.layout.calendar_month_widget_double_line)
				} else {
					rv = RemoteViews(packageName, R.layout.calendar_month_widget)
				}
			}
		}
		return rv
	}
}
