/*
 * Describes one settings list item: a section number, caption, value text, checkbox and enabled
 * state, and an optional icon id. It extends b_2 and implements c.d.a.a.b_2.a_2, and every member
 * here is a plain getter or setter.
 */
package com.jalvivex.vera.domain;

public class SettingsVO extends b_2 implements c.d.a.a.b_2.a_2 {
	/**
	 * Section numbers meant for the section field; setSection does not check that a value is one
	 * of these.
	 */
	public static final int SETTINGS_QUICK_ADD = 1;
	public static final int SETTINGS_GENERAL = 0;
	public static final int SETTINGS_DISPLAY = 2;
	public static final int ABOUT = 3;

	private int section;
	private CharSequence caption;
	private String value;
	private boolean hasCheck;
	/**
	 * Items start enabled, without a checkbox and unchecked, until the setters change them.
	 */
	private boolean enabled = true;
	/**
	 * Starts at -1 until setRecommend_icon_id stores another value.
	 */
	private int recommend_icon_id = -1;
	private boolean checked;
	private String sectionHeader;

	public CharSequence getCaption() {
		return this.caption;
	}

	public int getRecommend_icon_id() {
		return this.recommend_icon_id;
	}

	public int getSection() {
		return this.section;
	}

	public String getSectionHeader() {
		return this.sectionHeader;
	}

	public String getValue() {
		return this.value;
	}

	public boolean hasCheck() {
		return this.hasCheck;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setCaption(CharSequence caption) {
		this.caption = caption;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setHasCheck(boolean hasCheck) {
		this.hasCheck = hasCheck;
	}

	public void setRecommend_icon_id(int recommend_icon_id) {
		this.recommend_icon_id = recommend_icon_id;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public void setSectionHeader(String sectionHeader) {
		this.sectionHeader = sectionHeader;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
