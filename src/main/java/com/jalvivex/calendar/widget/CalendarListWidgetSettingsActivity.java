/*
 * Configures and previews one calendar list home-screen widget. Settings are read from shared
 * preferences under keys of the form "appwidget<id>_<name>" into savedSettings, copied into
 * currentSettings, and shown in spinners, seek bars, switches and color panels; every edit updates
 * currentSettings and redraws a live preview of header, body, blurred wallpaper and an event list.
 * The nested EventsProvider queries calendar instances with a CursorLoader, builds a static
 * WidgetEventCache and serves its rows to WidgetListAdapter, which the activity re-creates after
 * every finished load. onCreate must keep its order: intent extras give the widget id, then
 * preferences, permission request, view binding, settings loading, provider creation and finally
 * listeners. OK writes preferences and broadcasts a widget update only when shouldSave allows;
 * Cancel finishes with the RESULT_CANCELED set in onCreate, and onPause then removes a widget id
 * that was never configured.
 */
package com.jalvivex.calendar.widget;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billing.iab.PremiumUpgrade;
import com.android.calendar.CalendarUtils;
import com.android.calendar.selectcalendars.VisibleCalendarsDialogFragment;
import com.android.colorpicker.ColorPickerSwatch;
import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.util.PixelUtil;
import com.jalvivex.vera.wallpaper.WallpaperBlurTask;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides being the settings screen, the activity is the callback target for premium purchase
 * state, the header color swatch dialog and the finished wallpaper blur.
 */
public class CalendarListWidgetSettingsActivity extends FragmentActivity implements
		PremiumUpgrade.PremiumListener,
		ColorPickerSwatch.OnColorSelectedListener,
		WallpaperBlurTask.BitmapCallback {

	/**
	 * Turns calendar instances into preview rows: a load is started by startLoading or
	 * requestRefresh, completes in onLoadComplete, is turned into the shared cache in
	 * onEventsLoaded, and getCount, getItemId and getView then read that cache. The context must
	 * be a CalendarListWidgetSettingsActivity, because the URI, the selection and the list rebuild
	 * are all taken from or sent to it by cast.
	 */
	public static class EventsProvider implements Loader.OnLoadCompleteListener {

		/**
		 * Column order matters: getView and WidgetEventCache read the color from slot 8, which the
		 * static block swaps for the calendar color on older platforms.
		 */
		static final String[] projection;
		/**
		 * Guards loadSequence, pendingLoad and the replacement of cachedEvents, so a finishing
		 * load and a newly started one cannot interleave.
		 */
		private static Object cacheLock;
		/**
		 * Bumped each time a load is started; a finished load is only used when pendingLoad still
		 * equals it, so results of superseded loads are dropped.
		 */
		private static volatile int loadSequence;
		/**
		 * Bumped by requestRefresh; each posted load runnable carries the value it was given and
		 * gives up if a newer refresh has been requested since.
		 */
		private static final AtomicInteger loadCounter;

		static {
			projection = new String[] { "allDay", "begin", "end", "title",
					"eventLocation", "event_id", "startDay", "endDay",
					"displayColor", "selfAttendeeStatus" };
			// The static array itself is changed, so every instance in the process uses the same
			// column set.
			if (!CalendarUtils.isJellyBean())
				projection[8] = "calendar_color";

			cacheLock = new Object();
			loadSequence = 0;
			loadCounter = new AtomicInteger(0);
		}

		/**
		 * Static, so it outlives a single provider and is shared by all instances; null means
		 * nothing has loaded yet and getView shows the loading row.
		 */
		private static WidgetEventCache cachedEvents;
		private CursorLoader cursorLoader;
		/**
		 * Sequence number of the load this provider is waiting for; -1 until the first load
		 * starts.
		 */
		private int pendingLoad = -1;
		/**
		 * Created on the thread that builds the provider (the activity does so in onCreate), so
		 * posted runnables touch the loader on that thread.
		 */
		private final Handler mainHandler = new Handler();
		/**
		 * A single thread runs refresh requests one at a time, in the order they were submitted.
		 */
		private final ExecutorService executor = Executors
				.newSingleThreadExecutor();
		/**
		 * The three text colors use -1 (0xFFFFFFFF) as "take the theme default"; getView
		 * overwrites them in place with the default the first time an event row is drawn.
		 */
		public int titleColor = -1;
		public int timeColor = -1;
		public int locationColor = -1;
		/**
		 * Theme index set by the activity; getView uses it to choose white or standardColor as
		 * default text.
		 */
		public int themeIndex = 0;

		/**
		 * Handed to CalendarUtils.executeWithResult in onEventsLoaded; when run it forces the
		 * current loader to query again, and does nothing once release has cleared the loader.
		 */
		private final Runnable reloadRunnable = new Runnable() {
			@Override
			public void run() {
				if (cursorLoader != null) {
					cursorLoader.forceLoad();
				}
			}
		};

		private Context context;
		private Resources resources;
		private int appWidgetId;

		private int declinedColor;
		/**
		 * Resource color used as default event text on themes other than 1, 2 and 6, and compared
		 * against to spot a stored standard color on those themes.
		 */
		private int standardColor;

		public EventsProvider() {

		}

		/**
		 * Reads the widget id from the intent and starts the first load at once, so the activity
		 * must be able to build the instances URI (typeSpinner bound) and the selection before
		 * constructing it.
		 */
		public EventsProvider(Context context, Intent intent) {
			this.context = context;
			resources = context.getResources();
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			declinedColor = resources
					.getColor(R.color.appwidget_item_declined_color);
			standardColor = resources
					.getColor(R.color.appwidget_item_standard_color);

			reloadEvents();
		}

		/**
		 * Builds a new cache from an already-copied cursor in the given time zone; the caller owns
		 * and closes the cursor.
		 */
		protected static WidgetEventCache buildEventCache(Context context,
				Cursor cursor, String timeZone) {
			WidgetEventCache result = new WidgetEventCache(context, timeZone);
			result.buildFromCursor(cursor, timeZone);
			return result;
		}

		/**
		 * Builds the runnable that re-points the existing loader at a fresh URI and selection.
		 * Example: two quick refreshes get ids 3 and 4; when the first runnable runs loadCounter
		 * is already 4, so 3 >= 4 fails and only the second one queries.
		 */
		private Runnable createLoadRunnable(final String selection,
				final int loadId) {
			return new Runnable() {
				@Override
				public void run() {
					// If the cursor loader has been stopped, then give up. If
					// the load ID
					// is out of date then a new runnable has been scheduled, so
					// give up.
					if (cursorLoader != null && loadId >= loadCounter.get()) {
						// The URI is rebuilt here so the time window follows the current
						// week-count selection and the current time.
						Uri uri = getEventsUri();
						cursorLoader.setUri(uri);
						cursorLoader.setSelection(selection);
						// loadSequence is bumped before forceLoad so that any load already in
						// flight finishes with a stale number and is ignored in onEventsLoaded.
						synchronized (cacheLock) {
							pendingLoad = ++loadSequence;
						}
						cursorLoader.forceLoad();
					}
				}
			};
		}

		/**
		 * Text is only written when the view ends up VISIBLE; a hidden view keeps whatever text it
		 * had.
		 */
		static void setTextOrHide(TextView tv, int visibility, String text) {
			tv.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				tv.setText(text);
			}
		}

		/**
		 * The time window depends on the activity's typeSpinner, see getInstancesUri.
		 */
		private Uri getEventsUri() {
			CalendarListWidgetSettingsActivity activity = (CalendarListWidgetSettingsActivity) context;

			return activity.getInstancesUri();
		}

		/**
		 * The selection comes from the activity's renderState and currentSettings.calendars, see
		 * buildSelection.
		 */
		private String getSelection() {
			CalendarListWidgetSettingsActivity activity = (CalendarListWidgetSettingsActivity) context;
			return activity.getCalendarSelection();
		}

		/**
		 * Day-header rows (type 0) use their day index as id; event rows mix event id and start
		 * time with a 31-based hash, so one event repeated on two days gets two ids. Example: id
		 * 5, start 0 gives 31 * (31 + 5) + 0 = 1116. Returns 0 when there is no cache, no rows, or
		 * the position is past getCount.
		 */
		public long getItemId(int position) {
			long itemId = 0;
			if (cachedEvents != null && !cachedEvents.rows.isEmpty()
					&& position < getCount()) {
				WidgetEventCache.CacheSlot slot = cachedEvents.rows.get(position);
				if (slot.type == 0) {
					itemId = slot.index;
				} else {
					WidgetEventCache.EventInfo event = cachedEvents.events.get(slot.index);
					itemId = 31L * (1L * 31L + (int) (event.id ^ (event.id >>> 32)));
					itemId += (int) (event.start ^ (event.start >>> 32));
				}
			}
			return itemId;
		}

		/**
		 * convertView is never reused; every call inflates a fresh row. When there is no cache or
		 * it is empty, getCount reports 1, so position 0 gets the loading or no-events
		 * placeholder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < 0 || position >= getCount()) {
				return null;
			}

			View res;
			if (cachedEvents == null) {
				res = LayoutInflater.from(context).inflate(
						R.layout.appwidget_loading, parent, false);
				return res;
			} else if (cachedEvents.events.isEmpty()
					|| cachedEvents.rows.isEmpty()) {
				return LayoutInflater.from(context).inflate(
						R.layout.appwidget_no_events, parent, false);
			}

			// A slot of type 0 indexes cachedEvents.days, any other type indexes
			// cachedEvents.events.
			WidgetEventCache.CacheSlot slot = cachedEvents.rows.get(position);
			if (slot.type == 0) {
				res = LayoutInflater.from(context).inflate(R.layout.appwidget_day,
						parent, false);
				WidgetEventCache.DayHeader header = cachedEvents.days.get(slot.index);
				TextView date = (TextView) res.findViewById(R.id.date);
				setTextOrHide(date, View.VISIBLE, header.label);
			} else {
				WidgetEventCache.EventInfo event = cachedEvents.events.get(slot.index);
				if (event.allDay) {
					res = LayoutInflater.from(context).inflate(R.layout.widget_item, parent,
							false);
				} else {
					res = LayoutInflater.from(context).inflate(R.layout.widget_item, parent,
							false);
				}

				TextView when = (TextView) res.findViewById(R.id.when);
				TextView where = (TextView) res.findViewById(R.id.where);
				TextView title = (TextView) res.findViewById(R.id.title);
				ImageView imageView = (ImageView) res
						.findViewById(R.id.agenda_item_color);

				// Alpha is removed from the event color before it is used as the chip's color
				// filter.
				int color = CalendarUtils.stripAlpha(event.color);
				System.currentTimeMillis();

				setTextOrHide(when, event.whenVisibility, event.whenText);
				setTextOrHide(where, event.whereVisibility, event.whereText);
				setTextOrHide(title, event.titleVisibility, event.titleText);
				imageView.setVisibility(View.VISIBLE);

				// Themes 1, 2 and 6 are drawn on dark backgrounds, so their default event text is
				// white instead of standardColor.
				boolean isVeraPlus = (themeIndex == 1 || themeIndex == 2 || themeIndex == 6);

				int defaultTextColor = isVeraPlus ? 0xFFFFFFFF : standardColor;
				imageView.setVisibility(View.VISIBLE);
				// For all-day events the chip background depends only on status 3; for timed
				// events a declined event (2) always gets the responded background. In both cases
				// a declined event's chip color goes through CalendarUtils.tintColor.
				int status = event.selfAttendeeStatus;
				// status 2: declined, status 3: not yet responded
				if (event.allDay) {
					if (status == 3) {
						imageView.setImageResource(R.drawable.widget_chip_not_responded_bg);
					} else {
						imageView.setImageResource(R.drawable.widget_chip_responded_bg);
					}
					if (status == 2) {
						imageView.setColorFilter(CalendarUtils.tintColor(color));
					} else {
						imageView.setColorFilter(color);
					}
				} else if (status == 2) {
					imageView.setImageResource(R.drawable.widget_chip_responded_bg);
					imageView.setColorFilter(CalendarUtils.tintColor(color));
				} else {
					if (status == 3) {
						imageView.setImageResource(R.drawable.widget_chip_not_responded_bg);
					} else {
						imageView.setImageResource(R.drawable.widget_chip_responded_bg);
					}
					imageView.setColorFilter(color);
				}
				// Declined events draw their text through tintColor as well. The color fields are
				// replaced in place: -1, or on themes 1, 2 and 6 the stored standardColor, becomes
				// defaultTextColor and stays so for later rows until the activity resets them.
				if (status == 2) {
					if (titleColor == -1
							|| (isVeraPlus && titleColor == standardColor)) {
						titleColor = defaultTextColor;
					}
					title.setTextColor(CalendarUtils
							.tintColor(titleColor));

					if (timeColor == -1
							|| (isVeraPlus && timeColor == standardColor)) {
						timeColor = defaultTextColor;
					}
					when.setTextColor(CalendarUtils.tintColor(timeColor));

					if (locationColor == -1
							|| (isVeraPlus && locationColor == standardColor)) {
						locationColor = defaultTextColor;
					}
					where.setTextColor(CalendarUtils.tintColor(locationColor));
				} else {
					if (titleColor == -1
							|| (isVeraPlus && titleColor == standardColor)) {
						titleColor = defaultTextColor;
					}
					title.setTextColor(titleColor);

					if (timeColor == -1
							|| (isVeraPlus && timeColor == standardColor)) {
						timeColor = defaultTextColor;
					}
					when.setTextColor(timeColor);

					if (locationColor == -1
							|| (isVeraPlus && locationColor == standardColor)) {
						locationColor = defaultTextColor;
					}
					where.setTextColor(locationColor);
				}
				long start = event.start;
				long end = event.end;
				if (event.allDay) {
					String localTimezone = CalendarUtils.executeWithResult(
							context, null);
					Time t = new Time();
					CalendarUtils.toLocalMillis(t, start, localTimezone);
					CalendarUtils.toLocalMillis(t, end, localTimezone);
				}
			}
			return res;
		}

		/**
		 * Starts a brand-new loader with the current selection rather than reusing the existing
		 * one.
		 */
		public void reloadEvents() {
			startLoading(getSelection());
		}

		/**
		 * Runs on the loader's completion callback. A closed cursor is logged and ignored, and a
		 * result whose pendingLoad no longer matches loadSequence is dropped because a newer load
		 * has started. The cursor is copied, the cache is built from the copy, both cursors are
		 * closed in the finally block, and the activity then installs a new list adapter.
		 */
		public void onEventsLoaded(Loader<Cursor> loader, Cursor cursor) {
			if (cursor != null) {
				synchronized (cacheLock) {
					if (cursor.isClosed()) {
						Log.wtf("CalendarWidget",
								"Got a closed cursor from onLoadComplete");
						return;
					}
					if (pendingLoad != loadSequence) {
						return;
					}
					long startTime = System.currentTimeMillis();
					// Obtains the local time zone through CalendarUtils.executeWithResult, giving
					// it reloadRunnable; the zone decides how instances are grouped into days.
					String localTimezone = CalendarUtils.executeWithResult(
							context, reloadRunnable);
					MatrixCursor cursorCopy = CalendarUtils
							.copyCursor(cursor);
					try {
						cachedEvents = buildEventCache(context, cursorCopy,
								localTimezone);
					} finally {
						if (cursorCopy != null)
							cursorCopy.close();
						if (cursor != null)
							cursor.close();
					}
					CalendarListWidgetSettingsActivity activity = (CalendarListWidgetSettingsActivity) context;
					activity.setupEventsList();
				}
			}
		}

		/**
		 * Without calendar permission nothing is queried and the preview stays on the loading row;
		 * onRequestPermissionsResult retries through requestRefresh. Each call creates a new
		 * CursorLoader sorted by start day and minute, then end, with change notifications
		 * throttled to one per 500 ms, and registers this provider under the widget id as loader
		 * id.
		 */
		public void startLoading(String selection) {
			if (!CalendarUtils.hasCalendarPermission(context))
				return;

			Uri uri = getEventsUri();
			String sortOrder = "startDay ASC, startMinute ASC, endDay ASC, endMinute";
			cursorLoader = new CursorLoader(context, uri, projection,
					selection, null, sortOrder);
			cursorLoader.setUpdateThrottle(500);

			// The sequence is bumped before the loader starts so its result is the one
			// onEventsLoaded accepts.
			synchronized (cacheLock) {
				pendingLoad = ++loadSequence;
			}
			cursorLoader.registerListener(appWidgetId, this);
			cursorLoader.startLoading();
		}

		public int getViewTypeCount() {
			// The adapter reports five view types; rows are never recycled here since getView
			// ignores convertView.
			return 5;
		}

		/**
		 * Never less than 1 so the list always has a row for the loading or no-events placeholder;
		 * a cache with 0 rows still reports 1.
		 */
		public int getCount() {
			return cachedEvents != null ? Math.max(1, cachedEvents.rows.size())
					: 1;
		}

		/**
		 * Ids are computed from cached content in getItemId, so the same event keeps the same id
		 * across reloads.
		 */
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Returns at once without permission. The selection is computed on the executor thread,
		 * while the loader is only touched on the main handler. With no loader yet (for example
		 * when permission was granted after creation) a full startLoading runs; otherwise a
		 * numbered load runnable is posted so only the newest of several quick refreshes queries.
		 */
		public void requestRefresh() {
			if (!CalendarUtils.hasCalendarPermission(context))
				return;

			executor.submit(new Runnable() {
				@Override
				public void run() {
					final String selection = getSelection();
					if (cursorLoader == null) {
						// This will call startLoading() and
						// onEventsLoaded.
						appWidgetId = -1;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								startLoading(selection);
							}
						});
					} else {
						final int loadId = loadCounter.incrementAndGet();
						mainHandler.post(createLoadRunnable(selection, loadId));
					}
				}
			});
		}

		/**
		 * The loader delivers an untyped result; it is always treated as a Cursor.
		 */
		@Override
		public void onLoadComplete(Loader loader, Object o) {
			onEventsLoaded(loader, (Cursor) o);
		}

		/**
		 * Called from the activity's onDestroy. It stops the executor, drops anything posted to
		 * the handler and unregisters and resets the loader; with cursorLoader null,
		 * reloadRunnable and any surviving load runnable do nothing.
		 */
		private void release() {
			executor.shutdownNow();
			mainHandler.removeCallbacksAndMessages(null);
			if (cursorLoader != null) {
				cursorLoader.unregisterListener(this);
				cursorLoader.reset();
				cursorLoader = null;
			}
		}
	}

	/**
	 * Thin ArrayAdapter whose own item list stays empty; count, ids, views and view types are all
	 * forwarded to the activity's eventsProvider, so that field must be set before the adapter is
	 * used.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class WidgetListAdapter extends ArrayAdapter {

		public WidgetListAdapter(Context context, int resource) {
			super(context, resource);

		}

		@Override
		public int getCount() {
			return eventsProvider.getCount();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public long getItemId(int position) {
			return eventsProvider.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return eventsProvider.getView(position, convertView, parent);
		}

		@Override
		public int getViewTypeCount() {
			return eventsProvider.getViewTypeCount();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean hasStableIds() {
			return eventsProvider.hasStableIds();
		}
	}

	/**
	 * Header color spinner adapter that shows locked entries to users without premium: any
	 * position above getVisibleItemLimit displays the label of the entry stored in the parent's
	 * tag. Example: theme 1 has limit 1, so position 2 shows the label at the tag position.
	 */
	public class ThemeSpinnerAdapter<T> extends ArrayAdapter<String> {
		private int layoutResource;
		private LayoutInflater inflater = null;

		public ThemeSpinnerAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			this.layoutResource = resource;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the end are clamped to the last item before use.
			if (position > getCount() - 1) {
				position = getCount() - 1;
			}
			View v;
			// If ArrayAdapter fails to build the view, the row is inflated directly, or
			// convertView is reused.
			try {
				v = super.getView(position, convertView, parent);
			} catch (Exception e) {
				if (convertView == null) {
					v = inflater.inflate(layoutResource, parent, false);
				} else {
					v = convertView;
				}
			}

			if (!premiumPurchased) {
				if (position > getVisibleItemLimit()) {
					int tag = 0;
					if (parent != null) {
						if (parent.getTag() != null) {
							// The tag is the saved header index, set in loadSettings on the header
							// spinner; it is also clamped to the last item.
							tag = (Integer) parent.getTag();
						}
					}
					if (tag > getCount() - 1) {
						tag = getCount() - 1;
					}
					((TextView) v).setText((String) getItem(tag));
				}
			}
			return v;
		}
	}

	/**
	 * Value holder for all persisted widget options. savedSettings is filled from preferences,
	 * currentSettings is a copy edited by the UI, and equalsSettings decides whether a
	 * reconfiguration writes anything.
	 */
	private class WidgetSettings {
		int theme;
		int type;
		int alpha;
		int dateSize;
		int titleSize;
		int blur;
		int headerResource;
		int headerColor;
		int tapAction;
		int dayOfWeekColor;
		int dateColor;
		int eventTitleColor;
		int eventTimeColor;
		int eventLocationColor;
		String calendars;
		boolean adjustColor = true;
		boolean roundedRects = false;

		/**
		 * Field-by-field copy; the calendars string is shared, which is harmless because strings
		 * are immutable.
		 */
		public WidgetSettings copy() {
			WidgetSettings other = new WidgetSettings();
			other.theme = this.theme;
			other.type = this.type;
			other.alpha = this.alpha;
			other.blur = this.blur;
			other.dateSize = this.dateSize;
			other.titleSize = this.titleSize;
			other.headerResource = this.headerResource;
			other.headerColor = this.headerColor;
			other.dayOfWeekColor = this.dayOfWeekColor;
			other.dateColor = this.dateColor;
			other.eventTitleColor = this.eventTitleColor;
			other.eventTimeColor = this.eventTimeColor;
			other.eventLocationColor = this.eventLocationColor;
			other.tapAction = this.tapAction;
			other.calendars = this.calendars;
			other.adjustColor = this.adjustColor;
			other.roundedRects = this.roundedRects;
			return other;
		}

		/**
		 * Compares all fields; calendars uses TextUtils.equals so two nulls count as equal.
		 */
		public boolean equalsSettings(WidgetSettings obj) {
			return obj.theme == this.theme
					&& obj.type == this.type
					&& obj.alpha == this.alpha
					&& obj.blur == this.blur
					&& obj.dateSize == this.dateSize
					&& obj.titleSize == this.titleSize
					&& obj.headerResource == this.headerResource
					&& obj.headerColor == this.headerColor
					&& obj.dayOfWeekColor == this.dayOfWeekColor
					&& obj.dateColor == this.dateColor
					&& obj.eventTitleColor == this.eventTitleColor
					&& obj.eventTimeColor == this.eventTimeColor
					&& obj.eventLocationColor == this.eventLocationColor
					&& obj.tapAction == this.tapAction
					&& TextUtils.equals(obj.calendars, this.calendars)
					&& obj.adjustColor == this.adjustColor
					&& obj.roundedRects == this.roundedRects;
		}

		/**
		 * Delegates to copy instead of Object.clone, so the class does not need to implement
		 * Cloneable.
		 */
		@Override
		public Object clone() {
			return copy();
		}
	}

	/**
	 * Tag for logging.
	 */
	private static String logTag = "CalendarListWidget";

	/**
	 * Chooses the seek bar ranges in setupSeekBarRanges and the default date and title sizes in
	 * loadSettings.
	 */
	protected boolean isTablet;

	protected SwitchCompat drawRoundRectCheckbox;
	protected TextView okButton;
	protected ImageButton cancelButton;
	protected AppCompatButton upgradeButton;
	/**
	 * Widget being configured; it is part of every preference key, so it must be read
	 * (readIntentExtras) before initPrefs and loadSettings run.
	 */
	protected int appWidgetId;
	/**
	 * Root size is recorded by the first global layout pass; the blur task renders at this size
	 * and resizeRunnable skips blurring while either side is still 0.
	 */
	private int rootWidth;
	private int rootHeight;
	private RelativeLayout rootLayout;
	private ImageView wallpaperView;
	private TextView headerTitleView;
	private TextView headerDateView;
	private ImageView settingsIcon;
	private ImageView bodyView;
	private ImageView headerBgView;
	private ImageView bgView;
	private ListView eventsList;
	private EventsProvider eventsProvider;
	private WidgetListAdapter listAdapter;
	/**
	 * True when reopened from an existing widget: saving then only writes when settings changed,
	 * and onPause marks the widget configured instead of deleting it.
	 */
	private boolean launchedFromWidget;
	private String[] themeNames;
	private String[] themeLabels;
	private String[] typeLabels;
	private String[] headerLabels;
	private String[] themeColors;
	private String[] alphaLabels;
	private String[] blurLabels;
	private String[] dateLabels;
	private String[] optionLabels;
	private String visibilityLabel;
	private SharedPreferences prefs;
	protected AppCompatSpinner themeSpinner;
	protected AppCompatSpinner typeSpinner;
	protected AppCompatSpinner headerSpinner;
	protected AppCompatButton calendarsButton;
	protected LinearLayout typeGroup;
	protected LinearLayout headerGroup;
	protected LinearLayout headerColorGroup;
	protected LinearLayout blurContainer;
	protected ColorPanelView headerColorPanel;
	protected AppCompatSeekBar alphaSeekBar;
	protected MinimumSeekBar blurSeekBar;
	protected MinimumSeekBar dateSeekBar;
	protected MinimumSeekBar titleSeekBar;
	protected SwitchCompat adjustColorCheckbox;
	protected TextView dateLabel;
	protected TextView alphaValue;
	protected TextView blurValue;
	protected TextView dateSizeValue;
	protected TextView titleSizeValue;
	protected TextView titleLabel;
	protected ColorPanelView dayOfWeekColorPanel;
	protected ColorPanelView dateColorPanel;
	protected ColorPanelView eventTitleColorPanel;
	protected ColorPanelView eventTimeColorPanel;
	protected ColorPanelView eventLocationColorPanel;
	/**
	 * These flags become true once a stored color exists or the user picks one; updatePreview only
	 * applies theme default text colors when a flag is false or its panel holds white (-1).
	 */
	private boolean dayOfWeekColorSet;
	private boolean dateColorSet;
	private boolean eventTitleColorSet;
	private boolean eventTimeColorSet;
	private boolean eventLocationColorSet;
	private com.android.colorpicker.ColorPickerDialog colorPickerDialog;
	/**
	 * Shared render values: loadSettings fills the text colors, createEventsProvider copies them
	 * into the provider, and hideDeclined decides whether declined events are excluded from the
	 * query.
	 */
	private final WidgetRenderState renderState;
	private WidgetSettings savedSettings;
	private WidgetSettings currentSettings;
	private ComponentName widgetComponent;
	private String[] buttonLabels;
	/**
	 * Requested with request code 100, which onRequestPermissionsResult checks.
	 */
	final String[] readPermissions;
	final String[] writePermissions;
	/**
	 * Set when the widget provider class name contains "Week"; the week-count group is hidden and
	 * the type is not saved.
	 */
	private boolean weekWidget;
	private String[] weekLabels;
	final int[] typeValues;
	private VisibleCalendarsDialogFragment calendarFragment;
	/**
	 * While paused, finished blur results are ignored.
	 */
	private boolean paused;
	private boolean stopped;
	/**
	 * -1 means no theme is waiting; applyPremiumUpgrade applies any other value to
	 * currentSettings.
	 */
	private int pendingTheme;
	boolean premiumPurchased;
	/**
	 * Cached blurred wallpaper; while null, getBlurredBackground starts a task and the bitmap
	 * arrives later in onResult.
	 */
	private Bitmap blurredBackground;
	/**
	 * Used to debounce blur recomputation while the blur seek bar moves.
	 */
	final Handler uiHandler;
	private WallpaperBlurTask blurTask;

	final int darkTextColor = 0xFF333333;

	/**
	 * All final fields and the resize runnable must be assigned here, before onCreate runs.
	 */
	public CalendarListWidgetSettingsActivity() {
		this.dayOfWeekColorSet = false;
		this.dateColorSet = false;
		this.eventTitleColorSet = false;
		this.eventTimeColorSet = false;
		this.eventLocationColorSet = false;
		this.renderState = new WidgetRenderState();
		this.appWidgetId = -1;
		this.rootHeight = 0;
		this.rootLayout = null;
		this.wallpaperView = null;
		this.headerTitleView = null;
		this.headerDateView = null;
		this.settingsIcon = null;
		this.bodyView = null;
		this.bgView = null;
		this.headerBgView = null;
		this.eventsList = null;
		this.eventsProvider = null;
		this.listAdapter = null;
		this.launchedFromWidget = false;
		this.themeNames = null;
		this.themeLabels = null;
		this.typeLabels = null;
		this.headerLabels = null;
		this.themeColors = null;
		this.alphaLabels = null;
		this.blurLabels = null;
		this.dateLabels = null;
		this.prefs = null;
		this.isTablet = false;
		this.savedSettings = null;
		this.currentSettings = null;
		this.optionLabels = null;
		this.buttonLabels = null;
		this.readPermissions = new String[] { "android.permission.READ_CALENDAR" };
		this.writePermissions = new String[] { "android.permission.WRITE_CALENDAR" };
		this.weekWidget = false;
		this.weekLabels = null;
		this.typeValues = new int[] { 2, 7, 1 };
		this.calendarFragment = null;
		this.paused = false;
		this.stopped = false;
		this.pendingTheme = -1;
		this.premiumPurchased = false;
		this.blurredBackground = null;
		this.blurTask = null;
		this.uiHandler = new Handler();
		// Posted 500 ms after the last blur seek change; it only blurs once the root layout has a
		// measured size.
		this.resizeRunnable = new Runnable() {
			@Override
			public void run() {
				if (CalendarListWidgetSettingsActivity.this.rootWidth > 0
						&& CalendarListWidgetSettingsActivity.this.rootHeight > 0)
					startBlurTask();
			}
		};
	}

	/**
	 * Copies the saved theme, type, calendars, alpha and blur into renderState and redraws the
	 * preview. The stored alpha is how transparent the widget is (0–255), so the view alpha is its
	 * complement: a stored 64 gives 255 - 64 = 191.
	 */
	private void applySettings() {
		String key = String.format("appwidget%d_alpha", appWidgetId);
		int progress = prefs.getInt(key, 0);
		int alpha = 0xFF - progress;

		renderState.theme = savedSettings.theme;
		renderState.type = savedSettings.type;
		renderState.calendars = savedSettings.calendars;
		renderState.alpha = savedSettings.alpha;
		renderState.blur = savedSettings.blur;

		updatePreview(savedSettings.theme, alpha);
	}

	/**
	 * Checks whether the user has purchased premium upgrade
	 * 
	 * @return true if premium features unlocked
	 */
	private boolean isPremium() {
		// Asks CalendarUtils each time rather than using the cached premiumPurchased field.
		return CalendarUtils.isPremium(this);
	}

	/**
	 * themeNames is indexed by theme number, so the theme must be within the spinner's range.
	 */
	private void logThemeChanged() {
		HashMap<String, String> params = CalendarUtils.getAnalyticsParams();
		String label = themeNames[currentSettings.theme];
		params.put("theme", label);
		CalendarUtils.logEventWithParams("theme_changed", params);
	}

	private void initDefaults() {

	}

	/**
	 * A new widget is always saved; a widget reopened from the home screen is only saved when some
	 * field differs from what was loaded.
	 */
	private boolean shouldSave() {
		if (!launchedFromWidget) {
			return true;
		}
		boolean result = !currentSettings.equalsSettings(savedSettings);
		return result;
	}

	private void startUpgrade() {
		PremiumUpgrade.startPurchase(this);
	}

	/**
	 * Persists the purchase flag in the preferences returned by WidgetUtils, then applies the
	 * unlocked state to the screen.
	 */
	private void onUpgradePurchased() {
		premiumPurchased = true;
		SharedPreferences prefs = WidgetUtils.getSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("premium_upgrade_purchased", premiumPurchased);
		editor.commit();

		applyPremiumUpgrade();

		CalendarUtils.logEvent("premium_upgrade_complete");
	}

	/**
	 * Only acts when CalendarUtils confirms premium: it broadcasts the purchase action, shows a
	 * toast, hides the upgrade button, and reapplies the current theme, or pendingTheme if one is
	 * set.
	 */
	private void applyPremiumUpgrade() {
		if (CalendarUtils.isPremium(this)) {
			premiumPurchased = true;
			refreshPremium();

			// Broadcast a premium version purchased message
			Intent myIntent = new Intent();
			myIntent.setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED");
			sendBroadcast(myIntent);

			Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show();
			updateUpgradeUi();

			if (pendingTheme != -1) {
				currentSettings.theme = pendingTheme;
			}

			applyTheme(currentSettings.theme);

			if (upgradeButton != null) {
				upgradeButton.setVisibility(View.GONE);
			}
		}

	}

	private void refreshPremium() {
		if (CalendarUtils.isPremium(this)) {
		}
	}

	private void setupDefaults() {
		onSetup();
	}

	private void onSetup() {

	}

	/**
	 * Returns the cached bitmap, or null after starting a blur; callers must accept null, and
	 * onResult later supplies the bitmap and redraws.
	 */
	private Bitmap getBlurredBackground() {
		if (blurredBackground != null) {
			return blurredBackground;
		} else {
			startBlurTask();
			return null;
		}
	}

	Runnable resizeRunnable;

	/**
	 * Any blur still running is cancelled so only the latest result reaches onResult. The radius
	 * is progress plus the bar's minimum, floored at 5; loadSettings sets progress to blur minus
	 * that minimum, so a saved blur of 10 gives progress 5 and radius 10.
	 */
	private void startBlurTask() {
		if (blurTask != null) {
			blurTask.cancel(true);
		}
		blurTask = new WallpaperBlurTask(this, bgView, this, rootWidth, rootHeight);

		int progress = blurSeekBar.getProgress();

		int blurRadius = progress + blurSeekBar.getMin();
		blurRadius = blurRadius < 5 ? 5 : blurRadius;
		blurTask.setBlurRadius(blurRadius);
		blurTask.execute();
	}

	/**
	 * Builds the instances URI from one day before now to now plus (weeks + 1) * 7 days plus one
	 * day. Example: spinner position 3 (the fourth label, four weeks) gives a window from now
	 * minus 1 day to now plus 29 days.
	 */
	@TargetApi(14)
	private Uri getInstancesUri() {
		long start = System.currentTimeMillis();
		long end = start + (typeSpinner.getSelectedItemPosition() + 1) * 7
				* DateUtils.DAY_IN_MILLIS + DateUtils.DAY_IN_MILLIS;

		return Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI,
				Long.toString(start - DateUtils.DAY_IN_MILLIS) + "/" + end);
	}

	/**
	 * True on API 15 (ICE_CREAM_SANDWICH_MR1) and above; buildSelection then uses the "visible"
	 * column instead of "selected".
	 */
	private static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	/**
	 * A live wallpaper contributes its thumbnail, a static one its drawable; any exception leaves
	 * null, so the preview simply has no wallpaper.
	 */
	private Drawable getWallpaperDrawable() {
		Drawable wallpaperDrawable = null;
		try {
			WallpaperInfo wi = WallpaperManager.getInstance(this).getWallpaperInfo();
			if (wi != null) { // live wallpaper
				wallpaperDrawable = wi.loadThumbnail(getPackageManager());
			} else {
				wallpaperDrawable = WallpaperManager.getInstance(this).getDrawable();
			}
		} catch (Exception e) {

		}

		return wallpaperDrawable;
	}

	private String getDateText() {
		return "";

	}

	/**
	 * True only when ads are enabled and the current theme is a blur theme (5 or 6); saveSettings
	 * uses it to decide whether to prompt for an upgrade.
	 */
	private boolean shouldShowUpgrade() {
		if (CalendarUtils.isAdsEnabled(this)
				&& (isBlurTheme(currentSettings.theme))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no calendar list the query uses the visibility column; otherwise the list is placed
	 * as-is inside "calendar_id in (...)". Example: calendars "1,3", no attendee filter, API 15+:
	 * "calendar_id in (1,3)"; with the filter it becomes "calendar_id in (1,3) and
	 * selfAttendeeStatus !=2", which drops declined events.
	 */
	private static String buildSelection(boolean isGoogleCalendarAttendee,
			String calendars) {
		StringBuilder selection = new StringBuilder();
		if (isGoogleCalendarAttendee) {
			if (isJellyBean()) {
				if (calendars == null) {
					selection.append("visible = 1 and ");
				} else {
					selection.append("calendar_id in (" + calendars + ") and ");
				}
				selection.append("selfAttendeeStatus");
				selection.append(" !=");
				selection.append(2);
			} else {
				if (calendars == null) {
					selection.append("selected = 1 and ");
				} else {
					selection.append("calendar_id in (" + calendars + ") and ");
				}
				selection.append("selfAttendeeStatus");
				selection.append(" !=");
				selection.append("2");
			}
		} else {
			if (isJellyBean()) {
				if (calendars == null) {
					selection.append("visible = 1");
				} else {
					selection.append("calendar_id in (" + calendars + ")");
				}
			} else {
				if (calendars == null) {
					selection.append("selected = 1");
				} else {
					selection.append("calendar_id in (" + calendars + ")");
				}
			}
		}
		return selection.toString();
	}

	/**
	 * Themes 5 and above are the blur themes, the only ones with a blur control.
	 */
	private void setBlurVisible(int theme) {
		if (theme >= 5) {
			blurContainer.setVisibility(View.VISIBLE);
			blurSeekBar.setVisibility(View.VISIBLE);
		} else {
			blurContainer.setVisibility(View.GONE);
			blurSeekBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws the whole preview for a theme index and a view alpha of 0–255. Themes 0, 1, 2 and 6
	 * keep the white settings icon and the others tint it dark; only 5 and 6 show the blurred
	 * background. Header and event text get the theme's default color (dark on 3, 4 and 5, white
	 * otherwise) unless the user chose a non-white color, and the list is refreshed so event rows
	 * pick up the change.
	 */
	private void updatePreview(int index, int alpha) {
		Time now = new Time(CalendarUtils.executeWithResult(
				this, null));
		now.setToNow();
		long start = now.toMillis(true);
		String dayOfWeek = DateUtils.getDayOfWeekString(
				now.weekDay + 1, DateUtils.LENGTH_MEDIUM);
		// The preview date text comes from CalendarUtils.formatDateRange with the fixed flag value
		// used here.
		String date = CalendarUtils.formatDateRange(this, start,
				start, 524312);
		headerTitleView.setText(dayOfWeek);
		headerDateView.setText(date);

		boolean isLightTheme = (index != 0 && index != 2 && index != 1 && index != 6);

		if (isLightTheme) {
			settingsIcon.setColorFilter(darkTextColor);
		} else {
			settingsIcon.setColorFilter(null);
		}

		if (index == 5 || index == 6) {
			bgView.setVisibility(View.VISIBLE);
		} else {
			bgView.setVisibility(View.GONE);
		}

		headerBgView.setAlpha(alpha);
		bodyView.setAlpha(alpha);
		bgView.setAlpha(alpha);

		// The provider may not exist yet, since loadSettings calls this before
		// createEventsProvider.
		if (eventsProvider != null) {
			eventsProvider.themeIndex = index;
		}

		if (index == 3 || index == 4 || index == 5) {

			if (!dayOfWeekColorSet || (dayOfWeekColorSet && dayOfWeekColorPanel.getColor() == -1)) {
				headerTitleView.setTextColor(darkTextColor);
			}
			if (!dateColorSet || (dateColorSet && dateColorPanel.getColor() == -1)) {
				headerDateView.setTextColor(darkTextColor);
			}

			// The event colors form an else-if chain, so one call resets at most one of title,
			// time and location, whichever check passes first.
			if (!eventTitleColorSet || (eventTitleColorSet && eventTitleColorPanel.getColor() == -1)) {
				if (eventsProvider != null) {
					eventsProvider.titleColor = darkTextColor;
				}
			} else if (!eventTimeColorSet || (eventTimeColorSet && eventTimeColorPanel.getColor() == -1)) {
				if (eventsProvider != null) {
					eventsProvider.timeColor = darkTextColor;
				}
			} else if (!eventLocationColorSet || (eventLocationColorSet && eventLocationColorPanel.getColor() == -1)) {
				if (eventsProvider != null) {
					eventsProvider.locationColor = darkTextColor;
				}
			}
		} else {

			if (!dayOfWeekColorSet
					|| (dayOfWeekColorSet && dayOfWeekColorPanel
							.getColor() == -1)) {
				headerTitleView.setTextColor(-1);
			}
			if (!dateColorSet
					|| (dateColorSet && dateColorPanel.getColor() == -1)) {
				headerDateView.setTextColor(-1);
			}

			if (!eventTitleColorSet
					|| (eventTitleColorSet && eventTitleColorPanel.getColor() == -1)) {
				if (eventsProvider != null) {
					eventsProvider.titleColor = -1;
				}
			} else if (!eventTimeColorSet
					|| (eventTimeColorSet && eventTimeColorPanel.getColor() == -1)) {
				if (eventsProvider != null) {
					eventsProvider.timeColor = -1;
				}
			} else if (!eventLocationColorSet
					|| (eventLocationColorSet && eventLocationColorPanel
							.getColor() == -1)) {
				if (eventsProvider != null) {
					eventsProvider.locationColor = -1;
				}
			}
		}

		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}

		// Only the custom theme tints the header with the chosen color; all other themes clear the
		// filter.
		if (index == 0) {
			int headerColor = headerColorPanel.getColor();
			headerBgView.setColorFilter(headerColor);
		} else {
			headerBgView.setColorFilter(null);
		}

		switch (index) {
		case 0: // Custom
			headerBgView.setImageResource(R.drawable.widget_header_default_radius_zero);
			bodyView.setImageResource(R.drawable.white);
			break;

		case 1: // Colorboard

			// The Colorboard body drawable is chosen to match whichever header the spinner
			// selection maps to; anything but green or pink gets the blue body.
			renderState.headerResource = getHeaderResource(headerSpinner.getSelectedItemPosition(),
					currentSettings.theme);
			headerBgView.setImageResource(renderState.headerResource);
			if (renderState.headerResource == R.drawable.list_colorboard_green_header) {
				bodyView.setImageResource(R.drawable.list_colorboard_green_body);
			} else if (renderState.headerResource == R.drawable.list_colorboard_pink_header) {
				bodyView.setImageResource(R.drawable.list_colorboard_pink_body);
			} else {
				bodyView.setImageResource(R.drawable.list_colorboard_blue_body);
			}
			break;

		case 2: // Darkness
			headerBgView.setImageResource(R.drawable.list_darkness_header);
			bodyView.setImageResource(R.drawable.list_darkness_body);
			break;

		case 3: // Brightness
			headerBgView.setImageResource(R.drawable.list_brightness_header);
			bodyView.setImageResource(R.drawable.white);
			break;

		case 4: // modern
			headerBgView.setImageResource(R.drawable.list_modern_header);
			bodyView.setImageResource(R.drawable.white);
			break;

		case 5: // blur light
			headerBgView.setImageResource(R.drawable.list_blur_light_header);
			bodyView.setImageResource(R.drawable.list_blur_light_body);
			// May set a null bitmap on the first call; onResult fills it in once the blur is done.
			bgView.setImageBitmap(getBlurredBackground());
			break;

		case 6: // blur dark
			headerBgView.setImageResource(R.drawable.list_blur_darkness_header);
			bodyView.setImageResource(R.drawable.list_blur_darkness_body);
			bgView.setImageBitmap(getBlurredBackground());
			break;
		}

		onThemeChanged(index);
	}

	private void onThemeChanged(int index) {

	}

	/**
	 * For theme 0 the index is a color, mapped through CalendarUtils.findThemeIndex to an entry of
	 * WidgetUtils.HEADER_COLORS. For themes 1 and 2 it may be a spinner position (1 green, 2 pink,
	 * other blue) or a drawable id that maps to the same choice. Every other theme gets the green
	 * header.
	 */
	private static int getHeaderResource(int index, int selectedTheme) {
		int headerResource;
		switch (selectedTheme) {
		case 0:
			int themeIndex = CalendarUtils.findThemeIndex(index);
			headerResource = WidgetUtils.HEADER_COLORS[themeIndex];
			break;

		case 1:
			switch (index) {
			case 1:
			case R.drawable.colorboard_green:
				headerResource = R.drawable.list_colorboard_green_header;
				break;
			case 2:
			case R.drawable.colorboard_pink:
				headerResource = R.drawable.list_colorboard_pink_header;
				break;
			default:
				headerResource = R.drawable.list_colorboard_blue_header;
				break;
			}
			break;
		case 2:
			switch (index) {
			case 1:
			case R.drawable.whiteframe_green:
				headerResource = R.drawable.whiteframe_green;
				break;
			case 2:
			case R.drawable.whiteframe_pink:
				headerResource = R.drawable.whiteframe_pink;
				break;
			default:
				headerResource = R.drawable.whiteframe_blue;
				break;
			}
			break;
		default:
			headerResource = R.drawable.widget_header_green;
			break;
		}
		return headerResource;
	}

	/**
	 * Theme 1 rebuilds the header spinner and shows it at the saved header; theme 0 shows the
	 * color panel with the color derived from the current header; any other theme hides both
	 * header groups. Blur controls follow the theme in every case.
	 */
	private void applyTheme(int theme) {
		if (theme == 1) {
			setupHeaderSpinner();
			updateHeaderSelection(theme, true);
		} else if (theme == 0) {
			int themeIndex = CalendarUtils
					.getThemeIndex(currentSettings.headerResource);
			int color = CalendarUtils.getThemeColor(themeIndex);
			renderState.headerResource = getHeaderResource(color, currentSettings.theme);
			headerColorPanel.setColor(color);
			headerGroup.setVisibility(View.GONE);
			headerColorGroup.setVisibility(View.VISIBLE);
		} else {
			updateHeaderSelection(theme, false);
			headerColorGroup.setVisibility(View.GONE);
		}

		setBlurVisible(theme);
	}

	private boolean isBlurTheme(int theme) {
		if (theme >= 5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Request code 100 is what onRequestPermissionsResult matches; returns true when a request was
	 * made, false when permission is already held.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean requestCalendarPermission() {
		boolean request;

		if (!CalendarUtils.hasCalendarPermission(this)) {
			ActivityCompat.requestPermissions(this,
					readPermissions,
					100);
			request = true;
		} else {
			request = false;
		}

		return request;
	}

	/**
	 * Refresh the preview events
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void refreshEvents() {
		// A no-op until createEventsProvider has run.
		if (eventsProvider != null)
			eventsProvider.requestRefresh();
	}

	/**
	 * Reverse of the theme 1 mapping in getSelectedHeader; any other theme or unknown drawable
	 * gives position 0.
	 */
	protected int getHeaderIndex(int theme, int headerResource) {
		int headerIndex = 0;
		if (theme == 1) {
			if (headerResource == R.drawable.list_colorboard_blue_header) {
				headerIndex = 0;
			} else if (headerResource == R.drawable.list_colorboard_green_header) {
				headerIndex = 1;
			} else if (headerResource == R.drawable.list_colorboard_pink_header) {
				headerIndex = 2;
			}
		}
		return headerIndex;
	}

	/**
	 * Must run after initUi: it reads savedSettings.theme and the text colors loadSettings placed
	 * in renderState, and the provider starts loading as soon as it is constructed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void createEventsProvider() {
		eventsProvider = new EventsProvider(this, getIntent());
		eventsProvider.themeIndex = savedSettings.theme;
		eventsProvider.titleColor = renderState.titleColor;
		eventsProvider.timeColor = renderState.timeColor;
		eventsProvider.locationColor = renderState.locationColor;
	}

	/**
	 * For the custom theme, headerResource holds the chosen color itself, not a drawable id. The
	 * alpha is computed by integer division before Math.ceil, so 50% gives 12750 / 100 = 127 and a
	 * view alpha of 128.
	 */
	@Override
	public void onColorSelected(int color) {
		currentSettings.headerResource = color;
		headerColorPanel.setColor(color);

		renderState.headerResource = getHeaderResource(color, currentSettings.theme);
		int progress = alphaSeekBar.getProgress();
		currentSettings.alpha = (int) Math.ceil(255 * progress / 100);
		progress = 0xFF - currentSettings.alpha;
		updatePreview(currentSettings.theme, progress);
	}

	/**
	 * Showing the spinner reloads the stored header, replacing any unsaved header choice in
	 * currentSettings before selecting its position.
	 */
	protected void updateHeaderSelection(int theme, boolean ensureVisible) {
		if (ensureVisible && theme != 0) {
			headerColorGroup.setVisibility(View.GONE);
			headerGroup.setVisibility(View.VISIBLE);
			String key = String.format("appwidget%d_header_resource", appWidgetId);
			currentSettings.headerResource = prefs.getInt(key,
					R.drawable.widget_header_default);
			int index = getHeaderIndex(theme, currentSettings.headerResource);
			headerSpinner.setSelection(index);
		} else {
			headerGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the color picker for one of the five text color panels. On OK the panel keeps the
	 * color and its "set" flag becomes true; header text is recolored directly, and on themes 3, 4
	 * and 5 a white choice shows as dark text. Event colors go to the provider and the list is
	 * redrawn. Cancel changes nothing.
	 */
	protected void showColorPicker(final ColorPanelView panel) {

		if (visibilityLabel == null) {
			String[] visibilityItems = getResources().getStringArray(
					R.array.visibility);
			visibilityLabel = visibilityItems[0];
		}

		int color = panel.getColor();
		final afzkl.development.colorpickerview.dialog.ColorPickerDialog dialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(
				this, color);
		dialog.setTitle(R.string.select_color_label);
		// -1 and -2 are the dialog's positive and negative button ids.
		dialog.setButton(-1, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {

						int color = dialog.getColor();
						panel.setColor(color);
						boolean isVeraPlus = false;

						if (panel == dayOfWeekColorPanel) {
							dayOfWeekColorSet = true;

							switch (currentSettings.theme) {
							case 3:
							case 4:
							case 5:
								isVeraPlus = true;
								break;
							}

							if (isVeraPlus) {
								if (dayOfWeekColorSet
										&& dayOfWeekColorPanel.getColor() == -1) {
									headerTitleView.setTextColor(darkTextColor);
								} else {
									headerTitleView.setTextColor(color);
								}
							} else {
								headerTitleView.setTextColor(color);
							}
						} else if (panel == dateColorPanel) {
							dateColorSet = true;

							switch (currentSettings.theme) {
							case 3:
							case 4:
							case 5:
								isVeraPlus = true;
								break;
							}

							if (isVeraPlus) {
								if (dateColorSet
										&& dateColorPanel.getColor() == -1) {
									headerDateView.setTextColor(darkTextColor);
								} else {
									headerDateView.setTextColor(color);
								}
							} else {
								headerDateView.setTextColor(color);
							}
						} else {
							if (panel == eventTitleColorPanel) {
								eventTitleColorSet = true;
								if (eventsProvider != null)
									eventsProvider.titleColor = color;
							} else if (panel == eventTimeColorPanel) {
								eventTimeColorSet = true;
								if (eventsProvider != null)
									eventsProvider.timeColor = color;
							} else if (panel == eventLocationColorPanel) {
								eventLocationColorSet = true;
								if (eventsProvider != null)
									eventsProvider.locationColor = color;
							}

							listAdapter.notifyDataSetChanged();
						}
					}
				});
		dialog.setButton(-2, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface,
							int paramInt) {
					}
				});
		dialog.show();
	}

	/**
	 * Called when the wallpaper blur finishes; a result that arrives while paused is dropped,
	 * otherwise it is cached and the preview is redrawn with the current alpha.
	 */
	@Override
	public void onResult(Bitmap blurred) {
		if (!paused) {
			blurredBackground = blurred;

			if (bgView.getVisibility() == View.VISIBLE) {
				bgView.setImageBitmap(blurred);
			}

			int alpha = 0xFF - currentSettings.alpha;
			updatePreview(currentSettings.theme, alpha);
		}
	}

	/**
	 * The string is later inserted verbatim into the calendar_id clause of buildSelection, and a
	 * refresh is queued so the preview shows only those calendars.
	 */
	public void onCalendarsSelected(String calendars) {
		currentSettings.calendars = calendars;

		// Refresh the events based on the calendar selections
		refreshEvents();
	}

	/**
	 * Custom theme returns the header color panel's color; theme 1 maps the spinner position to a
	 * Colorboard header; every other theme stores the default header drawable.
	 */
	protected int getSelectedHeader(int theme) {
		int headerResource;
		if (theme == 0) {
			headerResource = headerColorPanel.getColor();
		} else {
			int headerIndex = headerSpinner.getSelectedItemPosition();

			if (theme == 1) {
				switch (headerIndex) {
				case 0:
					headerResource = R.drawable.list_colorboard_blue_header;
					break;
				case 1:
					headerResource = R.drawable.list_colorboard_green_header;
					break;
				case 2:
					headerResource = R.drawable.list_colorboard_pink_header;
					break;
				default:
					headerResource = R.drawable.widget_header_default;
					break;
				}
			} else {
				headerResource = R.drawable.widget_header_default;
			}
		}
		return headerResource;
	}

	/**
	 * Creates the adapter for the preview event list
	 */
	public void setupEventsList() {
		// Called after each finished load; a new adapter is installed rather than notifying the
		// old one.
		listAdapter = new WidgetListAdapter(this,
				android.R.layout.simple_list_item_1);
		eventsList.setAdapter(listAdapter);
	}

	/**
	 * Only a purchase updates the UI here; a false value just clears the flag.
	 */
	@Override
	public void onPremiumPurchased(boolean premiumPurchased) {
		this.premiumPurchased = premiumPurchased;
		if (premiumPurchased) {
			updateUpgradeUi();
		}
	}

	/**
	 * The global layout listener records the root size once and then removes itself, on older
	 * platforms through the deprecated method name. widgetComponent is checked here, so
	 * readIntentExtras must run first, and updateUpgradeUi needs the labels and upgrade button
	 * bound above it.
	 */
	protected void bindViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		wallpaperView = (ImageView) findViewById(R.id.wallpaper);

		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			wallpaperView.setBackground(getWallpaperDrawable());
		} else {

			wallpaperView.setBackgroundDrawable(getWallpaperDrawable());
		}

		headerTitleView = (TextView) findViewById(R.id.day_of_week);
		headerDateView = (TextView) findViewById(R.id.date);
		settingsIcon = (ImageView) findViewById(R.id.settings);

		bgView = (ImageView) findViewById(R.id.bg);
		headerBgView = (ImageView) findViewById(R.id.headerBg);
		bodyView = (ImageView) findViewById(R.id.body);

		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						rootWidth = rootLayout.getWidth();
						rootHeight = rootLayout.getHeight();
						int blurWidth = rootWidth;
						int blurHeight = (rootHeight - PixelUtil.dpToPx(
								CalendarListWidgetSettingsActivity.this, 32));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							rootLayout.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							rootLayout.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});

		headerBgView.setVisibility(View.VISIBLE);
		bodyView.setVisibility(View.VISIBLE);
		headerDateView.setVisibility(View.VISIBLE);
		headerTitleView.setVisibility(View.VISIBLE);
		settingsIcon.setVisibility(View.VISIBLE);

		headerDateView.setText(getDateText());
		eventsList = (ListView) findViewById(R.id.events_list);
		blurContainer = (LinearLayout) findViewById(R.id.blurContainer);

		themeSpinner = (AppCompatSpinner) findViewById(R.id.theme_spinner);
		calendarsButton = (AppCompatButton) findViewById(R.id.calendars_to_display_button);
		headerColorGroup = (LinearLayout) findViewById(R.id.headerColorGroup);
		headerColorPanel = (ColorPanelView) findViewById(R.id.header_color_panel);
		headerGroup = (LinearLayout) findViewById(R.id.headerGroup);
		typeGroup = (LinearLayout) findViewById(R.id.typeGroup);
		typeSpinner = (AppCompatSpinner) findViewById(R.id.type_spinner);
		headerSpinner = (AppCompatSpinner) findViewById(R.id.header_spinner);
		alphaSeekBar = (AppCompatSeekBar) findViewById(R.id.alphaSeekBar);
		alphaValue = (TextView) findViewById(R.id.alphaValue);
		blurValue = (TextView) findViewById(R.id.blurValue);
		blurSeekBar = (MinimumSeekBar) findViewById(R.id.blurSeekBar);
		dateSeekBar = (MinimumSeekBar) findViewById(R.id.dateSeekBar);
		dateLabel = (TextView) findViewById(R.id.dateLabel);
		dateSizeValue = (TextView) findViewById(R.id.dateSizeValue);
		titleSeekBar = (MinimumSeekBar) findViewById(R.id.titleSeekBar);
		titleSizeValue = (TextView) findViewById(R.id.titleSizeValue);
		titleLabel = (TextView) findViewById(R.id.titleLabel);
		dayOfWeekColorPanel = (ColorPanelView) findViewById(R.id.day_of_week_color_panel);
		dateColorPanel = (ColorPanelView) findViewById(R.id.date_color_panel);
		eventTitleColorPanel = (ColorPanelView) findViewById(R.id.event_title_color_panel);
		eventTimeColorPanel = (ColorPanelView) findViewById(R.id.event_time_color_panel);
		eventLocationColorPanel = (ColorPanelView) findViewById(R.id.event_location_color_panel);
		adjustColorCheckbox = (SwitchCompat) findViewById(R.id.adjust_color_checkbox);
		drawRoundRectCheckbox = (SwitchCompat) findViewById(R.id.draw_round_rect_checkbox);
		upgradeButton = (AppCompatButton) findViewById(R.id.upgrade);
		okButton = (TextView) findViewById(R.id.ok);
		cancelButton = (ImageButton) findViewById(R.id.cancel);

		if (!premiumPurchased) {
			updateUpgradeUi();
		}

		// Week widgets have no week-count choice, so the type group is hidden.
		if (widgetComponent != null
				&& widgetComponent.getClassName().contains("Week")) {
			weekWidget = true;
			typeGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a completed purchase is acted on; a change to not purchased is ignored.
	 */
	@Override
	public void onPurchaseStateChanged(boolean purchased) {
		if (purchased) {
			onUpgradePurchased();
		}
	}

	/**
	 * Adapters and seek bar ranges must exist before loadSettings selects positions and sets
	 * progress; savedSettings is created here and filled by loadSettings.
	 */
	protected void initUi() {
		setupThemeSpinner();
		setupWeekSpinner();
		setupSeekBarRanges();

		String key = String.format("appwidget%d_theme", appWidgetId);
		savedSettings = new WidgetSettings();
		savedSettings.theme = prefs.getInt(key, 0);
		loadSettings();
		applyTheme(savedSettings.theme);
		updateAlphaLabel();
	}

	/**
	 * Builds ten labels for 1 to 10 weeks, the first with the singular form; spinner position n
	 * therefore means n + 1 weeks in getInstancesUri.
	 */
	protected void setupWeekSpinner() {
		Resources r = getResources();
		String pluralMonths1 = r.getQuantityString(R.plurals.Nweeks, 1);
		String pluralMonths2 = r.getQuantityString(R.plurals.Nweeks, 2);

		if (buttonLabels == null) {
			buttonLabels = getResources().getStringArray(R.array.buttons_list);
		}

		if (weekLabels == null) {
			weekLabels = new String[10];
			for (int i = 0; i < weekLabels.length; i++) {
				if (i == 0) {
					weekLabels[i] = String.format(pluralMonths1, i + 1);
				} else {
					weekLabels[i] = String.format(pluralMonths2, i + 1);
				}
			}
		}
		ArrayAdapter typeAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, weekLabels);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
	}

	/**
	 * Marks this widget's settings as initialized as soon as the screen opens, before anything is
	 * saved.
	 */
	protected void initPrefs() {
		prefs = CalendarUtils.getPreferences(this);
		String initializedKey = String.format("appwidget%d_settings_initalized",
				appWidgetId);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(initializedKey, true);
		editor.commit();
	}

	/**
	 * Theme labels at indices 2 and 6 are skipped and the rest fill up to seven slots, so spinner
	 * positions equal the theme numbers used elsewhere. Example: with nine labels, slots 0–6 hold
	 * labels 0, 1, 3, 4, 5, 7, 8.
	 */
	protected void setupThemeSpinner() {
		String[] labels = getResources().getStringArray(R.array.themes);
		themeNames = new String[7];
		int index = 0;
		for (int i = 0; i < labels.length; i++) {
			if (i == 2 || i == 6) {
				continue;
			}
			themeNames[index] = labels[i];
			index++;
		}

		ArrayAdapter typeAdapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, themeNames);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		themeSpinner.setAdapter(typeAdapter);
	}

	/**
	 * Uses ThemeSpinnerAdapter so entries above the visible limit are masked for users without
	 * premium.
	 */
	protected void setupHeaderSpinner() {
		if (themeColors == null) {
			themeColors = getResources().getStringArray(R.array.theme_colors);
		}

		ArrayAdapter labelAdapter = new ThemeSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, themeColors);
		labelAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		headerSpinner.setAdapter(labelAdapter);
	}

	/*
	 * Hook called after the theme has been loaded.
	 */
	protected void onThemeLoaded() {

	}

	/*
	 * Hook called after the header has been loaded.
	 */
	protected void onHeaderLoaded() {

	}

	/**
	 * Sizes range 0–32 on tablets and 0–22 on phones; blur ranges 5–50.
	 */
	protected void setupSeekBarRanges() {
		if (isTablet) {
			dateSeekBar.setMin(0);
			dateSeekBar.setMax(32);
			titleSeekBar.setMin(0);
			titleSeekBar.setMax(32);
		} else {
			dateSeekBar.setMin(0);
			dateSeekBar.setMax(22);
			titleSeekBar.setMin(0);
			titleSeekBar.setMax(22);
		}

		blurSeekBar.setMin(5);
		blurSeekBar.setMax(50);
	}

	protected void updateAlphaLabel() {
		alphaValue.setText(Integer.toString(alphaSeekBar.getProgress()) + "%");
	}

	/**
	 * Reads every option from preferences into savedSettings and the controls, runs before
	 * setupListeners attaches listeners, then copies the result into currentSettings and redraws
	 * through applySettings.
	 */
	protected void loadSettings() {
		WidgetSettings settings = savedSettings;
		String key = String.format("appwidget%d_theme", appWidgetId);
		settings.theme = prefs.getInt(key, 0);
		themeSpinner.setSelection(settings.theme);
		onThemeLoaded();
		onHeaderLoaded();

		key = String.format("appwidget%d_header_resource", appWidgetId);
		settings.headerResource = prefs.getInt(key, R.drawable.widget_header_default);

		int headerIndex = getHeaderIndex(settings.theme, settings.headerResource);
		headerSpinner.setSelection(headerIndex);
		headerSpinner.setTag(headerIndex);

		if (settings.theme == 0) {
			int themeIndex = CalendarUtils.getThemeIndex(settings.headerResource);
			headerColorPanel.setColor(CalendarUtils.getThemeColor(themeIndex));
		}

		key = String.format("appwidget%d_type", appWidgetId);
		// Default 3 is the fourth label, four weeks.
		settings.type = prefs.getInt(key, 3);
		typeSpinner.setSelection(settings.type);

		key = String.format("appwidget%d_alpha", appWidgetId);
		settings.alpha = prefs.getInt(key, 0);
		// Stored alpha is 0–255 and the seek bar shows percent; 64 becomes ceil(6400 / 255) =
		// ceil(25.1) = 26.
		int progress = (int) Math.ceil(((100.0 * settings.alpha) / 255.0));
		alphaSeekBar.setProgress(progress);
		alphaValue.setText(Integer.toString(progress) + "%");

		key = String.format("appwidget%d_blur", appWidgetId);
		int blur = prefs.getInt(key, 10);
		settings.blur = blur;
		blurValue.setText(Integer.toString(settings.blur));

		key = String.format("appwidget%d_date_size", appWidgetId);
		if (isTablet) {
			settings.dateSize = prefs.getInt(key, 18);
		} else {
			settings.dateSize = prefs.getInt(key, 13);
		}

		// Progress is stored relative to each bar's minimum, so the saved value is recovered as
		// progress plus minimum.
		blurSeekBar.setProgress(settings.blur - blurSeekBar.getMin());
		dateSeekBar.setProgress(settings.dateSize - dateSeekBar.getMin());
		dateSizeValue.setText(Integer.toString(settings.dateSize));

		key = String.format("appwidget%d_title_size", appWidgetId);
		if (isTablet) {
			settings.titleSize = prefs.getInt(key, 16);
		} else {
			settings.titleSize = prefs.getInt(key, 11);
		}
		titleSeekBar.setProgress(settings.titleSize - titleSeekBar.getMin());
		titleSizeValue.setText(Integer.toString(settings.titleSize));

		setBlurVisible(settings.theme);

		key = String
				.format("appwidget%d_day_of_week_color", appWidgetId);
		// Integer.MIN_VALUE marks "never stored", which keeps it apart from any real color, white
		// (-1) included; a missing value falls back to white with the flag left false.
		settings.dayOfWeekColor = prefs.getInt(key, Integer.MIN_VALUE);
		if (settings.dayOfWeekColor == Integer.MIN_VALUE) {
			settings.dayOfWeekColor = -1;
		} else {
			dayOfWeekColorSet = true;
		}

		dayOfWeekColorPanel.setColor(settings.dayOfWeekColor);
		headerTitleView.setTextColor(settings.dayOfWeekColor);

		key = String.format("appwidget%d_date_color", appWidgetId);
		settings.dateColor = prefs.getInt(key, Integer.MIN_VALUE);
		if (settings.dateColor == Integer.MIN_VALUE) {
			settings.dateColor = -1;
		} else {
			dateColorSet = true;
		}

		dateColorPanel.setColor(settings.dateColor);
		headerDateView.setTextColor(settings.dateColor);

		key = String.format("appwidget%d_event_title_color", appWidgetId);
		settings.eventTitleColor = prefs.getInt(key, Integer.MIN_VALUE);
		if (settings.eventTitleColor == Integer.MIN_VALUE) {
			settings.eventTitleColor = -1;
		} else {
			eventTitleColorSet = true;
		}

		eventTitleColorPanel.setColor(settings.eventTitleColor);
		renderState.titleColor = settings.eventTitleColor;

		key = String.format("appwidget%d_event_time_color", appWidgetId);
		settings.eventTimeColor = prefs.getInt(key, Integer.MIN_VALUE);
		if (settings.eventTimeColor == Integer.MIN_VALUE) {
			settings.eventTimeColor = -1;
		} else {
			eventTimeColorSet = true;
		}

		eventTimeColorPanel.setColor(settings.eventTimeColor);
		renderState.timeColor = settings.eventTimeColor;

		key = String.format("appwidget%d_event_location_color", appWidgetId);
		settings.eventLocationColor = prefs.getInt(key, Integer.MIN_VALUE);
		if (settings.eventLocationColor == Integer.MIN_VALUE) {
			settings.eventLocationColor = -1;
		} else {
			eventLocationColorSet = true;
		}

		eventLocationColorPanel.setColor(settings.eventLocationColor);
		renderState.locationColor = settings.eventLocationColor;

		key = String.format("appwidget%d_calendars_to_display", appWidgetId);
		// null means the query uses the calendars marked visible or selected instead of a list.
		settings.calendars = prefs.getString(key, null);

		key = String.format("appwidget%d_adjust_color_and_brightness", appWidgetId);
		settings.adjustColor = prefs.getBoolean(key, true);
		adjustColorCheckbox.setChecked(settings.adjustColor);

		key = String.format("appwidget%d_draw_with_rounded_rects", appWidgetId);
		// Stored default is true, unlike the field initializer in WidgetSettings.
		settings.roundedRects = prefs.getBoolean(key, true);
		drawRoundRectCheckbox.setChecked(settings.roundedRects);

		// currentSettings starts equal to savedSettings, so shouldSave sees no change until the
		// user edits something.
		currentSettings = settings.copy();

		applySettings();
	}

	/**
	 * Without extras the id keeps its earlier value and no provider component is looked up. The id
	 * is written back into the intent because EventsProvider reads it from there.
	 */
	protected void readIntentExtras() {
		// Read parameters from the caller.
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Add the widget ID to the intent in case it didn't exist.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			launchedFromWidget = intent.getBooleanExtra("launchedFromWidget",
					false);
			widgetComponent = CalendarUtils.findWidgetProvider(this,
					appWidgetId);
		}
	}

	/**
	 * Wires every control to currentSettings and the preview. Picking a blur theme without premium
	 * prompts for an upgrade but still previews it; saveSettings refuses to save until premium is
	 * present. Sizes only update their labels, which saveSettings parses later, and the two
	 * switches are read only when saving.
	 */
	protected void setupListeners() {
		themeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> paramAdapterView,
							View paramView, int paramInt, long paramLong) {
						if (currentSettings != null) {
							currentSettings.theme = paramInt;
							Log.d(logTag, "\ubb50\uc9c0..");
							boolean isPremium = isPremium();
							boolean isBlurTheme = isBlurTheme(currentSettings.theme);
							Log.d(logTag, String.valueOf(isPremium));
							Log.d(logTag, String.valueOf(isBlurTheme));
							if (!isPremium && isBlurTheme) {
								Log.d(logTag, "\uacbd\uace0\ucc3d");
								PremiumUpgrade.promptUpgrade(
										CalendarListWidgetSettingsActivity.this,
										true,
										R.string.want_to_upgrade);
							}

							// Alpha is converted with the same truncating integer division as in
							// onColorSelected.
							applyTheme(currentSettings.theme);

							int progress = alphaSeekBar.getProgress();
							int alpha = (int) Math.ceil(255 * progress / 100);

							int otherAlpha = 0xFF - alpha;
							updatePreview(currentSettings.theme, otherAlpha);
						}
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> paramAdapterView) {
					}
				});
		headerSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> paramAdapterView, View paramView,
							int paramInt, long paramLong) {
						// The header spinner position is mapped through the current theme, and the
						// Colorboard body is chosen to match the header.
						currentSettings.headerResource = getHeaderResource(
								paramInt, currentSettings.theme);
						renderState.headerResource = currentSettings.headerResource;
						headerBgView.setImageResource(currentSettings.headerResource);

						if (renderState.headerResource == R.drawable.list_colorboard_green_header) {
							bodyView.setImageResource(R.drawable.list_colorboard_green_body);
						} else if (renderState.headerResource == R.drawable.list_colorboard_pink_header) {
							bodyView.setImageResource(R.drawable.list_colorboard_pink_body);
						} else {
							bodyView.setImageResource(R.drawable.list_colorboard_blue_body);
						}
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> paramAdapterView) {
					}
				});

		calendarsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				CalendarListWidgetSettingsActivity.this.showCalendarPicker();
			}
		});
		typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> paramAdapterView, View paramView,
							int paramInt, long paramLong) {
						// The week count changes the query's time window, so the events are
						// reloaded.
						refreshEvents();
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> paramAdapterView) {
					}
				});

		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				alphaValue.setText(Integer.toString(progress) + "%");

				// Update the preview background if the alpha bar has moved
				if (currentSettings != null) {
					// Percent is turned into the stored 0–255 transparency; the preview gets its
					// complement.
					currentSettings.alpha = (int) Math.ceil(255
							* alphaSeekBar.getProgress() / 100);
					int alpha = 0xFF - currentSettings.alpha;
					updatePreview(currentSettings.theme, alpha);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		dateSeekBar.setListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label is what saveSettings later parses as the saved size.
				dateSizeValue.setText(Integer.toString(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		blurSeekBar.setListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				blurValue.setText(Integer.toString(progress));
				// Removing and re-posting means only the last change within 500 ms starts a blur.
				uiHandler.removeCallbacks(resizeRunnable);
				uiHandler.postDelayed(resizeRunnable, 500);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		titleSeekBar.setListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				titleSizeValue.setText(Integer.toString(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		dayOfWeekColorPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker((ColorPanelView) v);
			}
		});

		dateColorPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker((ColorPanelView) v);
			}
		});

		eventTitleColorPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker((ColorPanelView) v);
			}
		});

		eventTimeColorPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker((ColorPanelView) v);
			}
		});

		eventLocationColorPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker((ColorPanelView) v);
			}
		});
		headerColorPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHeaderColorPicker();
			}
		});

		adjustColorCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});

		drawRoundRectCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});

		if (upgradeButton != null) {
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startUpgrade();
				}
			});
		}

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSettings();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelSettings();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results that PremiumUpgrade recognizes reach the normal handling; anything else is
		// consumed without calling super.
		if (PremiumUpgrade.handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 419:
					intent.getIntExtra("theme", 0);
					break;
				}
			}
		}
	}

	/**
	 * RESULT_CANCELED is set first so leaving without OK tells the host the widget was not
	 * configured. The later steps depend on each other in the listed order: the id comes from the
	 * intent, views must be bound before initUi, and the events provider needs the loaded
	 * settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			initDefaults();
		}

		setupDefaults();
		CalendarUtils.initInstallInfo(this);
		// If they initiated this activity, return CANCELED. We only return OK
		// in response to the OK button.
		setResult(RESULT_CANCELED);
		setTitle(R.string.widget_settings_title);
		setContentView(R.layout.list_widget_settings_activity_layout);

		premiumPurchased = CalendarUtils.isPremium(this);

		isTablet = CalendarUtils.getBooleanRes(this, R.bool.tablet_config);

		readIntentExtras();
		initPrefs();

		// Exit if no widget id was supplied
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		requestCalendarPermission();
		bindViews();
		initUi();
		createEventsProvider();
		setupListeners();
		PremiumUpgrade.initialize(this);
	}

	/**
	 * Cancels a pending blur. When the activity is finishing: a new widget that was never
	 * configured has its id deleted from host id 1, while a widget opened from the home screen is
	 * marked configured.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		if (uiHandler != null) {
			try {
				uiHandler.removeCallbacks(resizeRunnable);
			} catch (Exception ex) {

			}
		}

		if (isFinishing()) {
			String key = String.format("appwidget%d_configured", appWidgetId);
			boolean configured = prefs.getBoolean(key, false);
			if (!configured && !launchedFromWidget) {
				// Delete the appWidgetId since we are exiting the widget
				// setup
				AppWidgetHost host = new AppWidgetHost(this, 1);
				host.deleteAppWidgetId(appWidgetId);
			} else if (launchedFromWidget && !configured) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(key, true);
				editor.commit();
			}
		}
	}

	/**
	 * Request code 100 matches requestCalendarPermission; once granted, the events are refreshed,
	 * and requestRefresh starts the first load if none exists.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		if (requestCode == 100 && grantResults != null && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			refreshEvents();
		}
	}

	/**
	 * Allows blur results to update the preview again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		CalendarUtils.onStartup(this);
		HashMap<String, String> params = CalendarUtils.getAnalyticsParams();
		params.put("type", "widget_settings_activity");
		CalendarUtils.logEventWithParamsFlag("activity_session",
				params,
				true);
	}

	/**
	 * Logs the screen view and calls CalendarUtils.onShutdown, the counterpart of onStartup in
	 * onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		CalendarUtils.logScreenView("activity_session");
		CalendarUtils.onShutdown(this);
	}

	/**
	 * The provider is released before the activity is torn down, so no queued load touches the
	 * loader afterwards.
	 */
	@Override
	protected void onDestroy() {
		if (eventsProvider != null) {
			eventsProvider.release();
		}
		super.onDestroy();
	}

	/**
	 * An existing dialog fragment found by tag is reused, and it always opens with the current
	 * unsaved calendar selection.
	 */
	public void showCalendarPicker() {
		calendarFragment = (VisibleCalendarsDialogFragment) getSupportFragmentManager()
				.findFragmentByTag("visibleCalendarFragment");

		if (calendarFragment == null) {
			calendarFragment = new VisibleCalendarsDialogFragment(R.layout.select_calendar_adapter_layout,
					true);
		}

		calendarFragment.setSelectedCalendars(currentSettings.calendars);

		calendarFragment.show(getSupportFragmentManager(),
				"visibleCalendarFragment");
	}

	/**
	 * Users without premium on a blur theme, with ads enabled, get an upgrade prompt and the
	 * screen stays open. Otherwise RESULT_OK is set, all control values are collected into
	 * currentSettings, and, when shouldSave allows, every key is written in one commit, the widget
	 * is marked configured and an update is broadcast. The activity then finishes in either save
	 * case.
	 */
	public void saveSettings() {

		boolean isPremium = isPremium();
		boolean isBlurTheme = shouldShowUpgrade();
		if (!isPremium && isBlurTheme) {
			PremiumUpgrade.promptUpgrade(this, true, R.string.want_to_upgrade);
			Log.d(logTag, "\ud295\uae40");
		} else {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);

			// The stored type is the week spinner position, not a week count.
			currentSettings.type = typeSpinner.getSelectedItemPosition();

			int progress = alphaSeekBar.getProgress();
			int alpha = (int) Math.ceil(255 * progress / 100);
			currentSettings.alpha = alpha;

			currentSettings.headerResource = getSelectedHeader(currentSettings.theme);

			// The size labels hold plain integers written by the seek bar listeners or
			// loadSettings, so parsing them yields the chosen sizes.
			currentSettings.dateSize = Integer.parseInt(dateSizeValue.getText()
					.toString());
			currentSettings.titleSize = Integer.parseInt(titleSizeValue.getText()
					.toString());
			currentSettings.blur = Integer.parseInt(blurValue.getText().toString());
			currentSettings.dayOfWeekColor = dayOfWeekColorPanel.getColor();
			currentSettings.dateColor = dateColorPanel.getColor();
			currentSettings.eventTitleColor = eventTitleColorPanel.getColor();
			currentSettings.eventTimeColor = eventTimeColorPanel.getColor();
			currentSettings.eventLocationColor = eventLocationColorPanel.getColor();
			currentSettings.adjustColor = adjustColorCheckbox.isChecked();
			currentSettings.roundedRects = drawRoundRectCheckbox.isChecked();

			if (shouldSave()) {
				// store which header was selected
				String headerResourceKey = String.format(
						"appwidget%d_header_resource", appWidgetId);

				String typeKey = String.format("appwidget%d_type", appWidgetId);
				String alphaKey = String.format("appwidget%d_alpha",
						appWidgetId);
				String configuredKey = String.format(
						"appwidget%d_configured", appWidgetId);
				String blurKey = String.format("appwidget%d_blur", appWidgetId);
				String dateSizeKey = String.format(
						"appwidget%d_date_size", appWidgetId);
				String titleSizeKey = String.format(
						"appwidget%d_title_size", appWidgetId);
				String themeKey = String.format("appwidget%d_theme", appWidgetId);
				String dayOfWeekColorKey = String.format(
						"appwidget%d_day_of_week_color", appWidgetId);
				String dateColorKey = String.format("appwidget%d_date_color",
						appWidgetId);
				String eventTitleColorKey = String.format(
						"appwidget%d_event_title_color", appWidgetId);
				String eventTimeColorKey = String.format(
						"appwidget%d_event_time_color", appWidgetId);
				String eventLocationColorKey = String.format(
						"appwidget%d_event_location_color", appWidgetId);
				String tapActionKey = String.format(
						"appwidget%d_event_day_tap_action", appWidgetId);
				String calendarsKey = String.format(
						"appwidget%d_calendars_to_display", appWidgetId);

				String adjustColorAndBrightnessKey = String.format(
						"appwidget%d_adjust_color_and_brightness", appWidgetId);
				String drawWithRoundedRectsKey = String.format(
						"appwidget%d_draw_with_rounded_rects", appWidgetId);

				SharedPreferences.Editor editor = prefs.edit();

				// Week widgets have no week choice, so their stored type is left untouched.
				if (!weekWidget) {
					editor.putInt(typeKey, currentSettings.type);
				}

				// Save selected user settings.
				editor.putInt(headerResourceKey, currentSettings.headerResource);
				editor.putInt(alphaKey, currentSettings.alpha);
				editor.putInt(blurKey, currentSettings.blur);
				editor.putInt(dayOfWeekColorKey, currentSettings.dayOfWeekColor);
				editor.putInt(dateColorKey, currentSettings.dateColor);
				editor.putInt(eventTitleColorKey, currentSettings.eventTitleColor);
				editor.putInt(eventTimeColorKey, currentSettings.eventTimeColor);
				editor.putInt(eventLocationColorKey, currentSettings.eventLocationColor);
				editor.putInt(tapActionKey, currentSettings.tapAction);
				editor.putString(calendarsKey, currentSettings.calendars);
				editor.putBoolean(adjustColorAndBrightnessKey, currentSettings.adjustColor);
				editor.putBoolean(drawWithRoundedRectsKey, currentSettings.roundedRects);
				editor.putInt(dateSizeKey, currentSettings.dateSize);
				editor.putInt(titleSizeKey, currentSettings.titleSize);
				editor.putInt(themeKey, currentSettings.theme);

				// Set the configured key to true
				editor.putBoolean(configuredKey, true);
				editor.commit();

				// Log the settings to Analytics
				logThemeChanged();

				broadcastWidgetUpdate();
			}

			finish();
		}
	}

	/**
	 * RESULT_CANCELED from onCreate stays in effect, and onPause removes a new widget that was
	 * never configured.
	 */
	public void cancelSettings() {
		finish();
	}

	/**
	 * Update the widget
	 */
	protected void broadcastWidgetUpdate() {
		// Sends an explicit broadcast to CalendarAppWidgetProvider with CalendarUtils' scheduled
		// update action, limited to this widget's id.
		Intent updateIntent = new Intent();
		updateIntent.setClass(this, CalendarAppWidgetProvider.class);
		updateIntent.setAction(CalendarUtils.getScheduledUpdateAction(this));
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		sendBroadcast(updateIntent);
	}

	/**
	 * Highest header position shown as itself to users without premium: 4 for theme 0, 1 for
	 * themes 1 and 2, 7 for all others; ThemeSpinnerAdapter masks higher positions.
	 */
	public int getVisibleItemLimit() {
		int limit;
		if (currentSettings.theme == 0) {
			limit = 4;
		} else if (currentSettings.theme == 2 || currentSettings.theme == 1) {
			limit = 1;
		} else {
			limit = 7;
		}
		return limit;
	}

	/**
	 * The size labels are reset on every call; the upgrade button is shown only without premium.
	 */
	public void updateUpgradeUi() {
		dateLabel.setText(R.string.widget_date_size);
		titleLabel.setText(R.string.widget_title_size);
		if (premiumPurchased) {
			upgradeButton.setVisibility(View.GONE);
		} else {
			upgradeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The dialog is created once and later only given fresh colors; pending fragment transactions
	 * are executed first so isAdded is accurate and a second tap does not show it twice. Tablets
	 * get 1 as the columns value, phones 2.
	 */
	protected void showHeaderColorPicker() {
		int themeIndex = CalendarUtils
				.getThemeIndex(currentSettings.headerResource);
		int selectedColor = CalendarUtils.getThemeColor(themeIndex);
		int columns = isTablet ? 1 : 2;

		if (colorPickerDialog == null) {
			colorPickerDialog = com.android.colorpicker.ColorPickerDialog
					.newInstance(R.string.widget_header_style, WidgetUtils.HEADER_COLORS,
							selectedColor, 4, columns);
			colorPickerDialog.setOnColorSelectedListener(this);
		} else {
			colorPickerDialog.setColors(WidgetUtils.HEADER_COLORS, selectedColor);
		}

		FragmentManager fm = getSupportFragmentManager();
		fm.executePendingTransactions();
		if (!colorPickerDialog.isAdded()) {
			colorPickerDialog.show(fm, "ColorPickerDialog");
		}
	}

	/**
	 * Declined events are filtered out only when renderState.hideDeclined is set; the calendar
	 * list comes from the unsaved currentSettings.
	 */
	public String getCalendarSelection() {
		boolean isGoogleCalendarAttendee;
		if (renderState == null) {
			isGoogleCalendarAttendee = false;
		} else {
			isGoogleCalendarAttendee = renderState.hideDeclined;
		}
		return buildSelection(isGoogleCalendarAttendee,
				currentSettings.calendars);
	}
}
