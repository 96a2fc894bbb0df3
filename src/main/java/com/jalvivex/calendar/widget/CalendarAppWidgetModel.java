/*
 * Builds the data for a seven-day agenda widget. The constructor fixes the displayed range of
 * Julian days from the current time in a given zone. loadEvents reads event rows from a cursor
 * into eventInfos and sorts them into per-day Span lists. It then flattens those lists into
 * rowItems, an ordered list whose index values point into eventInfos or dayHeaders. The formatting
 * builder, formatter and timezone are created lazily for the first event and reused for later
 * ones.
 */
package com.jalvivex.calendar.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;

import com.android.calendar.ConfigUtils;
import com.jalvivex.vera.calendarwidgets.R;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class CalendarAppWidgetModel {

  private static final String TAG = CalendarAppWidgetModel.class.getSimpleName();

  private String timeZoneName;
  private boolean timezoneDiffers;
  private String timezone = null;
  private StringBuilder stringBuilder = null;
  private java.util.Formatter formatter = null;
  /**
   * Captured once at construction, so both startDay and the ended-event filter in loadEvents
   * measure against this instant, even if loading happens later.
   */
  final long now = System.currentTimeMillis();
  final int startDay;
  final int endDay;
  final List<EventInfo> eventInfos;
  final List<Span> rowItems;
  final List<DayHeader> dayHeaders;
  final Context context;
  public CalendarAppWidgetModel(Context context, String tz) {
    Time time = new Time(tz);
    time.setToNow();
    this.startDay = Time.getJulianDay(now, time.gmtoff);
    // The range is inclusive and seven days long, e.g. startDay 100 gives endDay 106; loadEvents
    // builds exactly seven day lists to match.
    this.endDay = startDay + 7 - 1;
    this.eventInfos = new ArrayList<EventInfo>(50);
    this.rowItems = new ArrayList<Span>(50);
    this.dayHeaders = new ArrayList<DayHeader>(8);
    this.context = context;
  }

  /**
   * Creates a DayHeader for the specified day.
   *
   * @param currentJulianDay Current day
   * @param time The Time object used to compute the millis since epoch.
   * @return a DayHeader for the specified day
   */
  private DayHeader createDayHeader(int currentJulianDay,
      Time time) {
    long millis = time.setJulianDay(currentJulianDay);
    String label;
    // Only the day right after startDay gets the "tomorrow" string, with a date but no weekday;
    // other days show weekday and date.
    if (currentJulianDay == startDay + 1) {
      label = context.getString(R.string.agenda_tomorrow, ConfigUtils
          .formatDate(context, millis, millis,
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH).toString());
    } else {
      label = ConfigUtils.formatDate(context, millis, millis,
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
              | DateUtils.FORMAT_ABBREV_MONTH);
    }
    return new DayHeader(currentJulianDay, label);
  }

  // Builds the display data for a single event row
  private EventInfo createEventInfo(long eventId, boolean allDay,
      long startTime, long endTime, int startDay,
      int endDay, String title, String location, int color, int selfAttendeeStatus) {
    EventInfo eventInfo = new EventInfo();

    if (stringBuilder == null) {
      stringBuilder = new StringBuilder(50);
    }
    if (formatter == null) {
      formatter = new Formatter(stringBuilder, Locale.getDefault());
    }
    if (timezone == null) {
      timezone = ConfigUtils.getTimezone(context, null);
    }
    StringBuilder date = new StringBuilder();
    stringBuilder.setLength(0);

    if (allDay) {
      date.append(DateUtils.formatDateRange(context, formatter,
          startTime, endTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH, timezone));
    } else {
      int flags;
      if (WidgetPreferences.useShortFormat(context)) {
        flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME;
      } else {
        flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME;
      }
      // Here startDay and endDay are the event's own Julian days (the parameters hide the fields),
      // so an event running from day 100 to 101 also shows its date.
      if (endDay > startDay) {
        // Show the date as well for events spanning several days
        flags |= DateUtils.FORMAT_SHOW_DATE;
      }
      date.append(DateUtils.formatDateRange(context, formatter,
          startTime, endTime, flags, timezone).toString().toUpperCase());

      // Show the time zone name if it differs from the device's
      if (timezoneDiffers) {
        date.append(" ").append(timeZoneName);
      }
    }
    eventInfo.id = eventId;
    eventInfo.startTime = startTime;
    eventInfo.endTime = endTime;
    eventInfo.allDay = allDay;
    eventInfo.when = date.toString();
    eventInfo.visibWhen = View.VISIBLE;
    eventInfo.color = color;
    eventInfo.selfAttendeeStatus = selfAttendeeStatus;

    if (TextUtils.isEmpty(title)) {
      eventInfo.title = context.getString(R.string.no_title_label);
    } else {
      eventInfo.title = title;
    }
    eventInfo.visibTitle = View.VISIBLE;

    if (!TextUtils.isEmpty(location)) {
      eventInfo.visibWhere = View.VISIBLE;
      eventInfo.where = location;
    } else {
      eventInfo.visibWhere = View.GONE;
    }

    return eventInfo;
  }

  public void loadEvents(Cursor cursor, String tz) {
    Time time = new Time(tz);
    ArrayList<LinkedList<Span>> days = new ArrayList<LinkedList<Span>>(7);
    for (int ii = 0; ii < 7; ii++) {
      days.add(new LinkedList<Span>());
    }
    time.setToNow();
    // Compares the requested zone with the device zone; the short name uses the current DST flag
    // of time.
    timezoneDiffers = !TextUtils.equals(tz, Time.getCurrentTimezone());
    if (timezoneDiffers) {
      final TimeZone zone = TimeZone.getTimeZone(tz);
      timeZoneName = zone.getDisplayName(time.isDst != 0, TimeZone.SHORT);
    }

    int count = 0;
    String defaultTimezone = ConfigUtils.getTimezone(context, null);
    // Rewinds to before the first row, so a cursor that was already read is still read in full.
    // Columns are fixed by index: 0 all-day flag, 1–2 start and end millis, 3 title, 4 location, 5
    // id, 6–7 start and end Julian day, 8 color, 9 attendee status.
    for (cursor.moveToPosition(-1); cursor.moveToNext();) {
      final int pos = cursor.getPosition();
      final long eventId = cursor.getLong(5);
      final boolean allDay = cursor.getInt(0) != 0;
      long startTime = cursor.getLong(1);
      long endTime = cursor.getLong(2);
      String title = cursor.getString(3);
      String location = cursor.getString(4);
      int startDay = cursor.getInt(6);
      int endDay = cursor.getInt(7);
      int color = cursor.getInt(8);
      int selfAttendeeStatus = cursor.getInt(9);

      // All-day times are converted with the configured timezone before the ended-event test and
      // formatting.
      if (allDay) {
        startTime = ConfigUtils.convertToLocalMillis(time, startTime,
            defaultTimezone);
        endTime = ConfigUtils.convertToLocalMillis(time, endTime,
            defaultTimezone);
      }
      // Ended events are skipped before they get an index, so eventInfos holds only events that
      // are kept.
      if (endTime < this.now) {
        // Ignore events that ended previously
        continue;
      }
      final EventInfo eventInfo = createEventInfo(eventId,
          allDay, startTime, endTime, startDay, endDay, title, location, color, selfAttendeeStatus);

      // Clamps the event's days to the window, e.g. days 98–102 against 100–106 yields 100, 101,
      // 102. If the event lies wholly outside, offset exceeds lastPossibleDay and no span is
      // added, though its EventInfo is still stored.
      final int offset = Math.max(startDay, this.startDay);
      // Last day of the event that falls within the displayed range
      final int lastPossibleDay = Math.min(endDay, this.endDay);
      // The size before add is the index the new EventInfo will occupy, and each span refers to
      // it.
      final int rowIndex = eventInfos.size();
      eventInfos.add(eventInfo);
      // Flesh out the rows
      for (int day = offset; day <= lastPossibleDay; day++) {
        LinkedList<Span> dailyList = days.get(day - this.startDay);
        Span span = new Span(1, rowIndex);
        if (allDay) {
          // All-day spans go to the front of the day, ahead of timed events; timed events keep
          // cursor order.
          dailyList.addFirst(span);
        } else {
          dailyList.add(span);
        }

      }
    }

    // Unwind the span lists into rowItems
    int day = this.startDay;
    for (LinkedList<Span> daysEvents : days) {
      if (!daysEvents.isEmpty()) {
        // The first day gets no header, only its events.
        if (day != this.startDay) {
          // Only show date headers for days after the current day
          DayHeader header = createDayHeader(day, time);
          int pos = dayHeaders.size();
          dayHeaders.add(header);
          rowItems.add(new Span(0, pos));
        }
        rowItems.addAll(daysEvents);
        count += daysEvents.size();
      }
      day++;
      // Stop once 20 events have been added
      if (count >= 20) {
        break;
      }
    }
  }

  @Override
  public String toString() {
    return "\nCalendarAppWidgetModel [eventInfos=" + eventInfos + "]";
  }
}
