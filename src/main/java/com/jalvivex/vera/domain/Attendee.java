/*
 * Holds one calendar-event attendee as plain getter/setter state on top of BaseVO, which adds the
 * idx key, dates, text fields, the table name "Attendee" derived from the class name, and
 * property-map comparison. The attendee links to its event only through the eventId string.
 */
package com.jalvivex.vera.domain;

/**
 * Attendee of a calendar event
 */
public class Attendee extends BaseVO {
	private String attendeeEmail;
	private String attendeeName;
	/**
	 * Relationship, status and type are raw int codes set without range checks, and read as 0
	 * until set.
	 */
	private int attendeeRelationship;
	private int attendeeStatus;
	private int attendeeType;
	private String eventId;

	public String getAttendeeEmail() {
		return attendeeEmail;
	}

	public String getAttendeeName() {
		return attendeeName;
	}

	public int getAttendeeRelationship() {
		return attendeeRelationship;
	}

	public int getAttendeeStatus() {
		return attendeeStatus;
	}

	public int getAttendeeType() {
		return attendeeType;
	}

	public String getEventId() {
		return eventId;
	}

	public void setAttendeeEmail(String attendeeEmail) {
		this.attendeeEmail = attendeeEmail;
	}

	public void setAttendeeName(String attendeeName) {
		this.attendeeName = attendeeName;
	}

	public void setAttendeeRelationship(int attendeeRelationship) {
		this.attendeeRelationship = attendeeRelationship;
	}

	public void setAttendeeStatus(int attendeeStatus) {
		this.attendeeStatus = attendeeStatus;
	}

	public void setAttendeeType(int attendeeType) {
		this.attendeeType = attendeeType;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
}
