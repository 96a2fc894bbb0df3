/*
 * Holds one calendar event record for the table named "event", as fields with getters and setters
 * on top of b_2. Most accessors just read or write a field, but a few derive values. getStartDate
 * and getEndDate format the begin and end millisecond values through one shared Time created on
 * first use. getRecurrenceVO parses the recurrence string once and caches the result. initialize
 * clears a chosen subset of fields so an instance can be refilled, and the is* methods turn
 * integer flags into booleans.
 */
package com.jalvivex.vera.domain;

import android.text.format.Time;

import c.d.a.c.c_2;
import c.d.a.e.d;

import java.util.ArrayList;

public class CalendarEvent extends b_2 {
	/**
	 * Status value written by markDeleted; getStatus returns it, so callers can compare against
	 * this constant.
	 */
	public static final String DELETED = "deleted";

	private int id;
	private String ownerAccount;
	private String syncId;
	private int hasAlarm;

	/**
	 * startDate and endDate are written only by their setters and by initialize; getStartDate and
	 * getEndDate never read them.
	 */
	private String startDate;
	private String endDate;
	private String recurrence;
	public boolean guestCanModify;
	private int hasAttendees;
	private String originalId;
	/**
	 * Starts as d.e, but initialize sets status to null rather than back to this value.
	 */
	private String status = d.e;
	private String originalStartDate;
	private String originalEndDate;
	private int allday;
	private String description;
	private String timezone;
	private long originalInstanceTime;
	private String exDate;
	private String calendarId;
	private String organizer;
	private String startTimezone;
	private String endTimezone;
	private String location;
	private int originalAllday;

	private long begin;
	private long end;
	private Long lastDate;
	private long eventId;
	private String attendees;
	private long dtstart;
	private long dtend;
	private String duration;
	private int attendeeStatus;
	private int accessLevel;
	private int color;
	private String attachment;
	private int complete;
	/**
	 * Parsed form of recurrence, built on the first call to getRecurrenceVO and reused after that.
	 */
	private c_2 recurrenceVO;
	private int priority;
	public int startDay;
	public boolean hasAttendee;
	public int endDay;
	/**
	 * Shared by getStartDate and getEndDate; each call sets it again from a millisecond value
	 * before formatting, so no state carries over between calls.
	 */
	private Time time = null;

	@Override
	public ArrayList<String> excludeGetFields() {
		ArrayList<String> list = super.excludeGetFields();

		list.add("when");
		list.add("originalWhen");
		list.add("displayDate");
		list.add("priority");
		list.add("tag");
		list.add("links");
		list.add("OriginalInstanceTime");
		return list;
	}

	public int getAccessLevel() {
		return this.accessLevel;
	}

	public int getAllday() {
		return this.allday;
	}

	public String getAttachment() {
		return this.attachment;
	}

	public int getAttendeeStatus() {
		return this.attendeeStatus;
	}

	public String getAttendees() {
		return this.attendees;
	}

	public long getBegin() {
		return this.begin;
	}

	public String getCalendarId() {
		return this.calendarId;
	}

	public int getColor() {
		return this.color;
	}

	public int getComplete() {
		return this.complete;
	}

	public String getDescription() {
		return this.description;
	}

	public long getDtend() {
		return this.dtend;
	}

	public long getDtstart() {
		return this.dtstart;
	}

	public String getDuration() {
		return this.duration;
	}

	public long getEnd() {
		return this.end;
	}

	/**
	 * Builds the value from end in milliseconds, not from the endDate field. Time.format2445
	 * yields the pattern YYYYMMDDTHHMMSS: for an all-day event only the first 8 characters,
	 * YYYYMMDD, are kept, and otherwise the T is stripped to give YYYYMMDDHHMMSS.
	 */
	public String getEndDate() {
		// Created on first use and kept in the time field for later calls from either date getter.
		if (time == null)
			time = new Time();

		if (isAllday()) {
			this.time.set(getEnd());
			return this.time.format2445().substring(0, 8);
		}
		this.time.set(getEnd());
		return this.time.format2445().replaceAll("T", "");
	}

	public String getEndTimezone() {
		return this.endTimezone;
	}

	public long getEventId() {
		return this.eventId;
	}

	public String getExDate() {
		return this.exDate;
	}

	public int getHasAlarm() {
		return this.hasAlarm;
	}

	public int getHasAttendees() {
		return this.hasAttendees;
	}

	public int getId() {
		return this.id;
	}

	public Long getLastDate() {
		return this.lastDate;
	}

	public String getLocation() {
		return this.location;
	}

	public String getOrganizer() {
		return this.organizer;
	}

	public int getOriginalAllday() {
		return this.originalAllday;
	}

	public String getOriginalEndDate() {
		return this.originalEndDate;
	}

	public String getOriginalId() {
		return this.originalId;
	}

	public long getOriginalInstanceTime() {
		return this.originalInstanceTime;
	}

	public String getOriginalStartDate() {
		return this.originalStartDate;
	}

	public String getOwnerAccount() {
		return this.ownerAccount;
	}

	public int getPriority() {
		return this.priority;
	}

	public String getRecurrence() {
		return this.recurrence;
	}

	/**
	 * Returns the cached object if there is one. Otherwise, when recurrence is non-null, it parses
	 * it with c.d.a.e.c_2.a, passes dtstart to the result's a method and caches the result. With a
	 * null recurrence it returns null and caches nothing. Because the cache is checked first, a
	 * later setRecurrence does not change the returned object unless setRecurrenceVO(null) is
	 * called first.
	 */
	public c_2 getRecurrenceVO() {

		if (this.recurrenceVO != null)
			return this.recurrenceVO;
		if (this.recurrenceVO == null) {
			if (this.recurrence != null) {
				this.recurrenceVO = c.d.a.e.c_2.a(this.recurrence);
				// Uses dtstart as it stands at this first build; later changes to dtstart do not
				// reach the cached object through this method.
				this.recurrenceVO.a(this.dtstart);
			}
		}

		return this.recurrenceVO;
	}

	/**
	 * Same formatting as getEndDate but from begin: a timed event gives YYYYMMDDHHMMSS and an
	 * all-day one gives YYYYMMDD. The startDate field is not consulted.
	 */
	public String getStartDate() {
		if (time == null)
			time = new Time();

		if (isAllday()) {
			this.time.set(getBegin());
			return this.time.format2445().substring(0, 8);
		}
		this.time.set(getBegin());
		return time.format2445().replaceAll("T", "");
	}

	public String getStartTimezone() {
		return this.startTimezone;
	}

	public String getStatus() {
		return this.status;
	}

	public String getSyncId() {
		return this.syncId;
	}

	@Override
	public String getTableName() {
		return "event";
	}

	public String getTimezone() {
		return this.timezone;
	}

	/**
	 * Resets the string fields and allday so the object can be reused for another row. id, begin,
	 * end, dtstart, dtend, flags other than allday and the cached recurrenceVO keep their old
	 * values. status becomes null instead of its starting value d.e.
	 */
	@Override
	public void initialize() {

		super.initialize();
		this.syncId = null;
		this.startDate = null;
		this.endDate = null;
		this.recurrence = null;
		this.originalId = null;
		this.status = null;
		this.originalStartDate = null;
		this.originalEndDate = null;
		this.setDescription(null);

		this.startTimezone = null;
		this.endTimezone = null;
		this.location = null;
		this.allday = 0;
	}

	/**
	 * whether this event is a allday type or not
	 * 
	 * @return true if allday
	 */
	public boolean isAllday() {
		// Only exactly 1 counts as all-day, and 0, 2 or any other value gives false. This also
		// picks the date format used by getStartDate and getEndDate.
		return this.allday == 1;
	}

	/**
	 * whether this event is completed or not
	 * 
	 * @return true if completed
	 */
	public boolean isComplete() {
		// Any positive complete value counts; zero and negative values do not.
		return this.complete > 0;
	}

	/**
	 * whether this event is declined
	 * 
	 * @return true if declined
	 */
	public boolean isDeclined() {
		// Only attendeeStatus 2 counts as declined; every other value returns false.
		return this.attendeeStatus == 2;
	}

	/**
	 * this event is recurrent one or not.
	 * 
	 * @return true if recurrent event
	 */
	public boolean isRecurrent() {

		// Tests the raw recurrence string, so it neither parses nor builds recurrenceVO.
		return getRecurrence() != null;
	}

	/**
	 * set flag for deleting current event as a deleted type
	 */
	public void markDeleted() {
		// Changes only status, so the record is flagged but its other fields stay as they are.
		this.status = DELETED;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public void setAllday(int allday) {
		this.allday = allday;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public void setAttendeeStatus(int attendeeStatus) {
		this.attendeeStatus = attendeeStatus;
	}

	public void setAttendees(String attendees) {
		this.attendees = attendees;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDtend(long dtend) {
		this.dtend = dtend;
	}

	public void setDtstart(long dtstart) {
		this.dtstart = dtstart;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setEndTimezone(String endTimezone) {
		this.endTimezone = endTimezone;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public void setExDate(String exDate) {
		this.exDate = exDate;
	}

	public void setHasAlarm(int hasAlarm) {
		this.hasAlarm = hasAlarm;
	}

	public void setHasAttendees(int hasAttendees) {
		this.hasAttendees = hasAttendees;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastDate(Long lastDate) {
		this.lastDate = lastDate;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public void setOriginalAllday(int originalAllday) {
		this.originalAllday = originalAllday;
	}

	public void setOriginalEndDate(String originalEndDate) {
		this.originalEndDate = originalEndDate;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public void setOriginalInstanceTime(long originalInstanceTime) {
		this.originalInstanceTime = originalInstanceTime;
	}

	public void setOriginalStartDate(String originalStartDate) {
		this.originalStartDate = originalStartDate;
	}

	public void setOwnerAccount(String ownerAccount) {
		this.ownerAccount = ownerAccount;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Does not clear recurrenceVO, so a parse already cached from the old string stays in use.
	 */
	public void setRecurrence(String recurrence) {
		this.recurrence = recurrence;
	}

	/**
	 * Replaces the cached parse; passing null makes the next getRecurrenceVO parse recurrence
	 * again.
	 */
	public void setRecurrenceVO(c_2 recurrenceVO) {
		this.recurrenceVO = recurrenceVO;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setStartTimezone(String startTimezone) {
		this.startTimezone = startTimezone;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
