/*
 * Holds one calendar record for the table named "calendar", with account details, color, time zone
 * and a visibility flag. initialize resets color to -1 and clears id and timezoneId.
 * isOwnerAccountCalendar runs a chain of checks over the account fields.
 */
package com.jalvivex.vera.domain;

import java.util.ArrayList;

public class CalendarVO extends b_2 {
	
	/**
	 * color
	 */
	private int color;
	private String ownerAccount;
	private String id;
	private String timezoneId;
	private String accountName;
	private String accountType;
	private int visible;
	
	@Override
	public ArrayList<String> excludeGetFields() {
		ArrayList<String> list =super.excludeGetFields();
		
		list.add("displayDate");
		list.add("priority");
		list.add("text");
		return list;
	}

	public String getAccountName() {
		return this.accountName;
	}

	public String getAccountType() {
		return this.accountType;
	}

	public int getColor() {
		return this.color;
	}

	public String getId() {
		return id;
	}

	public String getOwnerAccount() {
		return this.ownerAccount;
	}

	@Override
	public String getTableName() {
		return "calendar";
	}

	public String getTimezoneId() {
		return this.timezoneId;
	}

	public int getVisible() {
		return this.visible;
	}

	@Override
	public void initialize() {
		super.initialize();
		// color becomes -1, while the account fields and visible keep their values.
		this.color = -1;
		this.id = null;
		this.timezoneId = null;
	}

	/**
	 * Returns true only if accountType is set and is not LOCAL in any letter case, accountName and
	 * ownerAccount are both non-null and equal, and ownerAccount does not end with
	 * calendar.google.com. For example, a matching pair whose owner ends with that suffix still
	 * returns false.
	 */
	public boolean isOwnerAccountCalendar() {
		if (this.accountType == null
				|| this.accountType.equalsIgnoreCase("LOCAL"))
			return false;
		if (this.accountName == null || this.ownerAccount == null)
			return false;

		if (!this.accountName.equals(this.ownerAccount))
			return false;

		if (this.ownerAccount.endsWith("calendar.google.com"))
			return false;

		return true;
	}

	public boolean isVisible() {
		// Only a visible value of exactly 1 counts; 0 or any other value gives false.
		return visible == 1;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOwnerAccount(String ownerAccount) {
		this.ownerAccount = ownerAccount;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

}
