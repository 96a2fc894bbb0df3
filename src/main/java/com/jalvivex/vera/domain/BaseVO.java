/*
 * Supplies the shared fields and defaults that domain objects extend: an int key named "idx"
 * starting at -1, registration and update dates, title, text and tag. Comparison reads the
 * string-keyed maps from getProperties() on both objects and lists differing keys in one reused
 * CompareResult, so a subclass must return a HashMap there for compare and equals to work.
 */
package com.jalvivex.vera.domain;

import com.jalvivex.vera.model.CompareResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Most common properties for all POJO Override the class if needs be
 */
public class BaseVO implements PropertyHolder {

    /**
     * Created lazily by compare and overwritten by each later call, so a caller keeping an earlier
     * result sees it change; initialize() drops it.
     */
    protected CompareResult compareResult;
    private int idx = -1;
    private String regDate;
    private String tableName = null;
    private String tag;

    // Contents
    private String text;
    private String title;
    private String updateDate;

    @Override
    public PropertyHolder clone() {
        return null;
    }

    /*
     * compare-equals
     */
    public CompareResult compare(PropertyHolder propertyHolder) {

        if (this.compareResult == null) {
            compareResult = new CompareResult();
        }

        // Reset before the loop so a result left from a previous comparison cannot leak into this
        // one.
        compareResult.equal = true;
        compareResult.differences = null;

        // Both casts fail unless each map is a HashMap, and only this object's keys are walked, so
        // a key present only in the other map is never reported.
        Map<String, Object> map1 = (HashMap<String, Object>) getProperties();
        Map<String, Object> map2 = (HashMap<String, Object>) propertyHolder.getProperties();

        for (String key : map1.keySet()) {
            Object o1 = map1.get(key);
            Object o2 = map2.get(key);

            if (o1 != null) {
                // For example, "abc" against a missing value is a difference, but "" against a
                // missing value is not.
                if (o2 == null && o1.equals("") == false) {
                    if (compareResult.differences == null) {
                        compareResult.differences = new ArrayList<String>();
                    }
                    compareResult.differences.add(key);
                    compareResult.equal = false;
                    continue;
                }
                // an empty value counts as equal to a missing one
                if (o2 != null && o1.equals(o2) == false) {
                    if (compareResult.differences == null) {
                        compareResult.differences = new ArrayList<String>();
                    }
                    compareResult.differences.add(key);
                    compareResult.equal = false;
                }
            } else {
                // The mirror case: null against "" counts as equal, null against "x" adds the key.
                if (o1 == null && o2 != null && o2.equals("") == false) {
                    if (compareResult.differences == null) {
                        compareResult.differences = new ArrayList<String>();
                    }
                    compareResult.differences.add(key);
                    compareResult.equal = false;
                }
            }
        }
        return compareResult;
    }

    /**
     * Takes a PropertyHolder, so it overloads rather than overrides Object.equals; calls through
     * an Object-typed reference skip it. It also replaces the shared compareResult.
     */
    public boolean equals(PropertyHolder holder) {
        CompareResult compareResult = this.compare(holder);
        return compareResult.equal;
    }

    /**
     * Returns the names of properties that are not mapped to table fields
     * 
     * @return list of excluded property names
     */
    public ArrayList<String> excludeGetFields() {
        // A fresh list is built on every call, so callers may add to it without affecting other
        // calls.
        ArrayList<String> fields = new ArrayList<String>();

        fields.add("properties");
        fields.add("class");

        fields.add("primaryKey");
        fields.add("tableName");

        fields.add("displayDate");

        return fields;
    }

    /*
     * excluded fields for Insert, update dynamic query
     */
    public ArrayList<String> excludeSetFields() {
        return null;
    }

    /*
     * getter
     */
    public String getDisplayDate() {
        // The display date is the registration date itself, with no formatting.
        return this.regDate;
    }

    public int getIdx() {
        return this.idx;
    }

    public String getPrimaryKey() {
        return "idx";
    }

    @Override
    public Map<String, Object> getProperties() {
        return null;
    }

    public String getRegDate() {
        return this.regDate;
    }

    // defaults to the simple class name
    public String getTableName() {
        // Cached after the first call. Example: "com.jalvivex.vera.domain.BaseVO" becomes "BaseVO".
        // initialize() does not clear the cache.
        if (tableName == null) {
            tableName = this.getClass().getName();
            tableName = tableName.substring(tableName.lastIndexOf(".") + 1);
        }
        return tableName;
    }

    public String getTag() {
        return this.tag;
    }

    public String getText() {
        return this.text;
    }

    public CharSequence getTitle() {
        return getTitleString();
    }

    public String getTitleString() {
        return this.title;
    }

    public String getUpdateDate() {
        return this.updateDate;
    }

    public void initialize() {
        // Returns the object to its just-constructed state, except the cached table name.
        this.idx = -1;
        this.text = null;
        this.regDate = null;
        this.updateDate = null;
        this.tag = null;
        this.title = null;
        this.compareResult = null;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
}
