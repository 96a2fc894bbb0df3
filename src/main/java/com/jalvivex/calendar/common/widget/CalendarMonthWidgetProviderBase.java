/*
 * Chooses the RemoteViews layout for a calendar grid widget from per-instance preferences, and
 * supplies plain defaults for the remaining provider hooks. createRemoteViews reads a widget type
 * and three display flags from prefs, using keys built from the widget id. It then walks a fixed
 * decision tree: the type picks the grid family, the LTR flag or the LTR-arrows flag picks the
 * header variant, and the double-line flag picks the header height. The shown subclasses reuse
 * this selection and override only their component name, their default type and where their
 * broadcasts are sent.
 */
package com.jalvivex.calendar.common.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.utils.CalendarUtils;
import com.jalvivex.calendar.common.utils.EventCursorUtils;

public abstract class CalendarMonthWidgetProviderBase extends
    CalendarMonthWidgetProviderAbstract {
  /**
   * This hook does nothing here. The layout is chosen per widget each time createRemoteViews runs.
   */
  @Override
  protected void updateLayoutForConfig(Context context) {
  }

  @Override
  protected RemoteViews createRemoteViews(int appWidgetId) {
    // Every preference key embeds the widget id. For example, widget 42 reads
    // "appwidget42_use_ltr_arrows", so each placed instance keeps its own settings.
    String useLtrArrowsKey = String.format("appwidget%d_use_ltr_arrows",
        appWidgetId);

    // When isUseLtr is true it takes precedence, and the arrows flag is never consulted in that
    // branch.
    boolean isUseLtr = isUseLtr(appWidgetId);
    boolean isUseLtrArrows = prefs.getBoolean(useLtrArrowsKey, false);

    String type = String.format("appwidget%d_type", appWidgetId);
    // Types 0, 1, 2 and 3 select the 1-, 2-, 3- and 4-week grids, and type 4 selects the month
    // grid. The -1 default sends an unset type to the full month layouts.
    int type_int = prefs.getInt(type, -1);

    String useDoubleLineHeaderKey = String.format(
        "appwidget%d_use_double_line_header", appWidgetId);
    boolean isUseDoubleLineHeader = prefs.getBoolean(useDoubleLineHeaderKey,
        false);

    // Every integer value of type_int reaches one branch below, and every sub-branch assigns rv,
    // so the method never returns null.
    RemoteViews rv = null;
    String packageName = mContext.getPackageName();
    // Unset or unknown types fall back to the full month layout
    if ((type_int < 0) || (type_int > 4)) {
      // Each type offers six layouts: LTR, LTR-header when the arrows flag is set, or the default.
      // Each of these has a single-line or a double-line header variant.
      if (isUseLtr) {
        if (isUseDoubleLineHeader) {
          rv = new RemoteViews(packageName,
              R.layout.calendar_month_widget_ltr_double_line);
        } else {
          rv = new RemoteViews(packageName,
              R.layout.calendar_month_widget_ltr);
        }
      } else {
        if (isUseLtrArrows) {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_widget_ltr_header_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_widget_ltr_header);
          }
        } else {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_widget_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_widget);
          }
        }
      }
    } else if (type_int == 4) {
      // Type 4 doubles the choice. If isNextWeekSameMonth is true it reuses the full month
      // layouts; otherwise it uses the 5-week variants. For example, with LTR and a double-line
      // header, true gives calendar_month_widget_ltr_double_line and false gives
      // calendar_month_5_week_widget_ltr_double_line.
      boolean isNextWeekSame = isNextWeekSameMonth(appWidgetId);
      if (isUseLtr) {
        if (isUseDoubleLineHeader) {
          if (isNextWeekSame) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_widget_ltr_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_5_week_widget_ltr_double_line);
          }
        } else {
          if (isNextWeekSame) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_widget_ltr);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_month_5_week_widget_ltr);
          }
        }
      } else {
        // Without LTR, the arrows flag switches to the ltr_header layouts; the next-week check
        // still picks month versus 5-week within each.
        if (isUseLtrArrows) {
          if (isUseDoubleLineHeader) {
            if (isNextWeekSame) {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_widget_ltr_header_double_line);
            } else {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_5_week_widget_ltr_header_double_line);
            }
          } else {
            if (isNextWeekSame) {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_widget_ltr_header);
            } else {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_5_week_widget_ltr_header);
            }
          }
        } else {
          if (isUseDoubleLineHeader) {
            if (isNextWeekSame) {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_widget_double_line);
            } else {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_5_week_widget_double_line);
            }
          } else {
            if (isNextWeekSame) {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_widget);
            } else {
              rv = new RemoteViews(packageName,
                  R.layout.calendar_month_5_week_widget);
            }
          }
        }
      }
    } else if (type_int == 3) {
      // Type 3 uses the 4-week layouts, following the same three-way header and double-line choice
      // as the other types.
      if (isUseLtr) {
        if (isUseDoubleLineHeader) {
          rv = new RemoteViews(packageName,
              R.layout.calendar_4_week_widget_ltr_double_line);
        } else {
          rv = new RemoteViews(packageName,
              R.layout.calendar_4_week_widget_ltr);
        }
      } else {
        if (isUseLtrArrows) {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_4_week_widget_ltr_header_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_4_week_widget_ltr_header);
          }
        } else {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_4_week_widget_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_4_week_widget);
          }
        }
      }
    } else if (type_int == 2) {
      // Type 2 maps to the 3-week layouts.
      if (isUseLtr) {
        if (isUseDoubleLineHeader) {
          rv = new RemoteViews(packageName,
              R.layout.calendar_3_week_widget_ltr_double_line);
        } else {
          rv = new RemoteViews(packageName,
              R.layout.calendar_3_week_widget_ltr);
        }
      } else {
        if (isUseLtrArrows) {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_3_week_widget_ltr_header_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_3_week_widget_ltr_header);
          }
        } else {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_3_week_widget_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_3_week_widget);
          }
        }
      }
    } else if (type_int == 1) {
      // Type 1 maps to the 2-week layouts.
      if (isUseLtr) {
        if (isUseDoubleLineHeader) {
          rv = new RemoteViews(packageName,
              R.layout.calendar_2_week_widget_ltr_double_line);
        } else {
          rv = new RemoteViews(packageName,
              R.layout.calendar_2_week_widget_ltr);
        }
      } else {
        if (isUseLtrArrows) {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_2_week_widget_ltr_header_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_2_week_widget_ltr_header);
          }
        } else {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_2_week_widget_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_2_week_widget);
          }
        }
      }
    } else if (type_int == 0) {
      // Type 0 maps to the 1-week layouts.
      if (isUseLtr) {
        if (isUseDoubleLineHeader) {
          rv = new RemoteViews(packageName,
              R.layout.calendar_1_week_widget_ltr_double_line);
        } else {
          rv = new RemoteViews(packageName,
              R.layout.calendar_1_week_widget_ltr);
        }
      } else {
        if (isUseLtrArrows) {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_1_week_widget_ltr_header_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_1_week_widget_ltr_header);
          }
        } else {
          if (isUseDoubleLineHeader) {
            rv = new RemoteViews(packageName,
                R.layout.calendar_1_week_widget_double_line);
          } else {
            rv = new RemoteViews(packageName,
                R.layout.calendar_1_week_widget);
          }
        }
      }
    }
    return rv;

  }

  @Override
  protected Intent getConfigIntent(Context context, int widgetId) {
    // The base provides no configuration intent, and likewise no create-event intent below.
    return null;
  }

  @Override
  protected Intent getCreateEventIntent(Context context, int widgetId) {
    return null;
  }

  @Override
  protected Intent createMainIntent(Context context) {
    // A bare ACTION_VIEW intent with no data or target component is the main intent.
    return new Intent(Intent.ACTION_VIEW);
  }

  @Override
  protected Intent createLaunchIntent() {
    // The launch intent is empty, with no action, data or component.
    return new Intent();
  }

  @Override
  protected PendingIntent createUpdatePendingIntent(Context context) {
    // The update intent targets the base class itself with request code 0. Each subclass overrides
    // this so its own class receives the broadcast.
    Intent intent = new Intent(CalendarUtils.getWidgetUpdateAction(context));
    intent.setDataAndType(EventCursorUtils.getUpdateDataUri(),
        "vnd.android.data/update");
    intent.setClass(context, CalendarMonthWidgetProviderBase.class);

    return getBroadcastIntent(context, 0, intent);
  }

  @Override
  protected ComponentName getComponentName(Context context) {
    // The component refers to the base class; each concrete provider supplies its own class here.
    return new ComponentName(context, CalendarMonthWidgetProviderBase.class);
  }

  @Override
  protected int getDefaultWidgetType() {
    // This is the same default type that every shown subclass returns.
    return 6;
  }
}
