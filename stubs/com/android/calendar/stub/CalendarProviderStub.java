// A stand-in for the device's calendar provider (CalendarContract, authority
// "com.android.calendar"), used by the start command and the tests: Robolectric has none. Register
// it with Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar").
//
// It keeps what is inserted in an in-memory SQLite database and answers queries with the caller's
// projection, selection (SQL with ? arguments) and sort order:
// - calendars[/id], events[/id], attendees[/id], reminders[/id], colors[/id]: query, insert,
//   update, delete. Query parameters (caller_is_syncadapter, account_name, ...) are ignored.
// - Event rows also show their calendar's columns (account_name, calendar_displayName,
//   calendar_color, visible, ownerAccount, calendar_access_level, ...) and displayColor, which is
//   eventColor or else calendar_color, as the real provider's do.
// - instances/when/<beginMillis>/<endMillis>, instances/whenbyday/<startJulianDay>/<endJulianDay>:
//   query only. Each event that is not deleted is ONE instance: recurrence rules (rrule, rdate)
//   are stored but not expanded. begin = dtstart; end = dtend, else dtstart + duration, else
//   dtstart; _id is the event's id. startDay/endDay (Julian days, as Time.getJulianDay) and
//   startMinute/endMinute are counted in UTC for all-day events and in the default time zone for
//   timed ones; an end at midnight counts as minute 1440 of the day before. "when" returns the
//   instances with begin < end argument and end > begin argument (and a zero-length one at the
//   begin argument), "whenbyday" those with startDay <= end argument and endDay >= start argument.
//   Rows show all event and calendar columns. Default order: begin ASC.
// - An attendee whose attendeeEmail is the calendar's ownerAccount sets the event's
//   selfAttendeeStatus; a reminder sets hasAlarm. Deleting a calendar deletes its events,
//   deleting an event its attendees and reminders.
// Each change calls notifyChange on the table's URI (e.g. content://com.android.calendar/events);
// cursors watch content://com.android.calendar and all below it. One provider is live at a time:
// making a new one closes the database of the one before.
package com.android.calendar.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProviderStub extends ContentProvider {

  private static final String SYNC = ", _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT,"
      + " deleted INTEGER DEFAULT 0";

  private static final String CALENDARS = "name TEXT, calendar_displayName TEXT,"
      + " calendar_color INTEGER, calendar_color_index TEXT,"
      + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1,"
      + " sync_events INTEGER DEFAULT 1, calendar_location TEXT, calendar_timezone TEXT,"
      + " ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER DEFAULT 1,"
      + " canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0,"
      + " maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1',"
      + " allowedAvailability TEXT DEFAULT '0,1', allowedAttendeeTypes TEXT DEFAULT '0,1,2',"
      + " account_name TEXT, account_type TEXT" + SYNC + numbered(", cal_sync", " TEXT");

  private static final String EVENTS = "calendar_id INTEGER, title TEXT, description TEXT,"
      + " eventLocation TEXT, eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER,"
      + " selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, duration TEXT,"
      + " eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0,"
      + " accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
      + " hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT,"
      + " rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT,"
      + " originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
      + " hasAttendeeData INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0,"
      + " guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1,"
      + " organizer TEXT, isOrganizer INTEGER, canInviteOthers INTEGER DEFAULT 1,"
      + " customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT, lastSynced INTEGER DEFAULT 0"
      + SYNC + numbered(", sync_data", " TEXT");

  /** The calendar's columns that event and instance rows show too. */
  private static final String CALENDAR_JOIN = "account_name, account_type, calendar_displayName,"
      + " calendar_color, calendar_color_index, calendar_access_level, visible, sync_events,"
      + " calendar_timezone, ownerAccount, isPrimary, canOrganizerRespond, canModifyTimeZone,"
      + " maxReminders, allowedReminders, allowedAvailability, allowedAttendeeTypes"
      + numbered(", cal_sync", "");

  private static final String[] SCHEMA = {
      "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CALENDARS + ")",
      "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENTS + ")",
      "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
          + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0,"
          + " attendeeRelationship INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0,"
          + " attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
      "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
          + " minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)",
      "CREATE TABLE Colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
          + " account_type TEXT, data TEXT, color_type INTEGER, color_index TEXT,"
          + " color INTEGER)",
      "CREATE TABLE Instances (event_id INTEGER, begin INTEGER, end INTEGER,"
          + " startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)",
      "CREATE VIEW EventsView AS SELECT Events.*, COALESCE(Events.eventColor,"
          + " Calendars.calendar_color) AS displayColor, "
          + CALENDAR_JOIN.replaceAll("(\\w+)", "Calendars.$1 AS $1")
          + " FROM Events LEFT JOIN Calendars ON Events.calendar_id = Calendars._id",
      "CREATE VIEW InstancesView AS SELECT EventsView.*, Instances.* FROM Instances"
          + " JOIN EventsView ON EventsView._id = Instances.event_id"};

  /** Sets selfAttendeeStatus from the attendee row of the calendar's owner, where there is one. */
  private static final String OWNER_ATTENDEE = "FROM Attendees a JOIN Calendars c"
      + " ON c._id = Events.calendar_id WHERE a.event_id = Events._id"
      + " AND a.attendeeEmail = c.ownerAccount";
  private static final String SELF_STATUS = "UPDATE Events SET selfAttendeeStatus ="
      + " (SELECT a.attendeeStatus " + OWNER_ATTENDEE + " LIMIT 1)"
      + " WHERE EXISTS (SELECT 1 " + OWNER_ATTENDEE + ")";

  /** Run after a calendar or event is deleted: what belonged to it goes too. */
  private static final String[] CASCADE = {
      "DELETE FROM Events WHERE calendar_id NOT IN (SELECT _id FROM Calendars)",
      "DELETE FROM Attendees WHERE event_id NOT IN (SELECT _id FROM Events)",
      "DELETE FROM Reminders WHERE event_id NOT IN (SELECT _id FROM Events)"};

  private static final Map<String, String> TABLES = Map.of("calendars", "Calendars",
      "events", "Events", "attendees", "Attendees", "reminders", "Reminders", "colors", "Colors");

  private static final long DAY = 86_400_000L;
  private static final int EPOCH_JULIAN_DAY = 2440588;
  private static final Pattern DURATION = Pattern.compile(
      "([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

  /**
   * The database of the provider made last. Robolectric never calls shutdown(), and a database
   * that is never closed logs a CloseGuard warning, so a new provider closes the one before it.
   */
  private static SQLiteOpenHelper last;
  private SQLiteOpenHelper helper;
  /** The default time zone that the Instances table was last computed in. */
  private String instancesZone;

  public CalendarProviderStub() {
  }

  @Override
  public boolean onCreate() {
    helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) db.execSQL(sql);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    synchronized (CalendarProviderStub.class) {
      if (last != null) last.close();
      last = helper;
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    List<String> segments = uri.getPathSegments();
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    if (segments.size() == 4 && segments.get(0).equals("instances")) {
      refreshInstances(false);
      long from = Long.parseLong(segments.get(2));
      long to = Long.parseLong(segments.get(3));
      builder.setTables("InstancesView");
      if (segments.get(1).equals("when")) {
        builder.appendWhere("begin < " + to + " AND (end > " + from + " OR begin = " + from + ")");
      } else if (segments.get(1).equals("whenbyday")) {
        builder.appendWhere("startDay <= " + to + " AND endDay >= " + from);
      } else {
        throw new IllegalArgumentException("Unknown URL " + uri);
      }
      if (sortOrder == null) sortOrder = "begin ASC";
    } else {
      builder.setTables(view(table(uri)));
      if (segments.size() == 2) builder.appendWhere("_id = " + ContentUris.parseId(uri));
    }
    Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection,
        selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
    return cursor;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    String table = table(uri);
    long id = helper.getWritableDatabase().insertOrThrow(table, "_id",
        values == null ? new ContentValues() : values);
    changed(table, uri);
    return ContentUris.withAppendedId(tableUri(uri), id);
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    String table = table(uri);
    int count = helper.getWritableDatabase().update(table, values, where(uri, table, selection),
        selectionArgs);
    if (count > 0) changed(table, uri);
    return count;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    String table = table(uri);
    SQLiteDatabase db = helper.getWritableDatabase();
    int count = db.delete(table, where(uri, table, selection), selectionArgs);
    if (count > 0 && (table.equals("Calendars") || table.equals("Events"))) {
      for (String sql : CASCADE) db.execSQL(sql);
    }
    if (count > 0) changed(table, uri);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    List<String> segments = uri.getPathSegments();
    String kind = segments.size() == 2 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
    return kind + segments.get(0);
  }

  @Override
  public void shutdown() {
    helper.close();
  }

  /** The table that a calendars, events, attendees, reminders or colors URI names. */
  private static String table(Uri uri) {
    List<String> segments = uri.getPathSegments();
    String table = segments.isEmpty() || segments.size() > 2 ? null : TABLES.get(segments.get(0));
    if (table == null) throw new IllegalArgumentException("Unknown URL " + uri);
    return table;
  }

  private static String view(String table) {
    return table.equals("Events") ? "EventsView" : table;
  }

  private static Uri tableUri(Uri uri) {
    return Uri.withAppendedPath(CalendarContract.CONTENT_URI, uri.getPathSegments().get(0));
  }

  /** The rows of table that the URI's id and the selection (on the rows as queried) pick. */
  private static String where(Uri uri, String table, String selection) {
    String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
    if (uri.getPathSegments().size() == 2) where += " AND _id = " + ContentUris.parseId(uri);
    return "_id IN (SELECT _id FROM " + view(table) + " WHERE " + where + ")";
  }

  private void changed(String table, Uri uri) {
    SQLiteDatabase db = helper.getWritableDatabase();
    if (table.equals("Attendees")) db.execSQL(SELF_STATUS);
    if (table.equals("Reminders")) {
      db.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id IN (SELECT event_id FROM Reminders)");
    }
    refreshInstances(true);
    getContext().getContentResolver().notifyChange(tableUri(uri), null);
  }

  /** Recomputes the Instances table after a change, or when the default time zone changed. */
  private synchronized void refreshInstances(boolean force) {
    String zoneId = TimeZone.getDefault().getID();
    if (!force && zoneId.equals(instancesZone)) return;
    SQLiteDatabase db = helper.getWritableDatabase();
    db.beginTransaction();
    try (Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay FROM Events"
        + " WHERE COALESCE(deleted, 0) = 0 AND dtstart IS NOT NULL", null)) {
      db.delete("Instances", null, null);
      while (c.moveToNext()) {
        long begin = c.getLong(1);
        long end = c.isNull(2) ? begin + durationMillis(c.getString(3)) : c.getLong(2);
        TimeZone zone = c.getInt(4) != 0 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        long[] start = dayAndMinute(begin, zone);
        long[] stop = dayAndMinute(end, zone);
        if (stop[1] == 0 && stop[0] > start[0]) {
          stop[0]--;
          stop[1] = 24 * 60;
        }
        ContentValues v = new ContentValues();
        v.put("event_id", c.getLong(0));
        v.put("begin", begin);
        v.put("end", end);
        v.put("startDay", start[0]);
        v.put("endDay", stop[0]);
        v.put("startMinute", start[1]);
        v.put("endMinute", stop[1]);
        db.insertOrThrow("Instances", null, v);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    instancesZone = zoneId;
  }

  /** The Julian day and the minute of that day of millis in zone. */
  private static long[] dayAndMinute(long millis, TimeZone zone) {
    long local = millis + zone.getOffset(millis);
    return new long[] {Math.floorDiv(local, DAY) + EPOCH_JULIAN_DAY,
        Math.floorMod(local, DAY) / 60_000};
  }

  /** A duration such as "P1D", "PT1H30M" or "P3600S" (RFC 5545, T optional) in millis; else 0. */
  private static long durationMillis(String duration) {
    Matcher m = DURATION.matcher(duration == null ? "" : duration.trim());
    if (!m.matches()) return 0;
    long[] seconds = {7 * 86400, 86400, 3600, 60, 1};
    long total = 0;
    for (int i = 0; i < seconds.length; i++) {
      if (m.group(i + 2) != null) total += Long.parseLong(m.group(i + 2)) * seconds[i];
    }
    return (m.group(1).equals("-") ? -total : total) * 1000;
  }

  /** ", cal_sync1 TEXT, ..., cal_sync10 TEXT" for (", cal_sync", " TEXT"). */
  private static String numbered(String prefix, String suffix) {
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i <= 10; i++) sb.append(prefix).append(i).append(suffix);
    return sb.toString();
  }
}
