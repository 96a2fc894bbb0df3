/*
 * Holds a Julian day number and its display label for a widget day header. equals and hashCode
 * both use the two fields, and a null label matches only another null label. toString returns the
 * label alone.
 */
package com.jalvivex.calendar.widget;

class DayHeader {

  final int day;
  final String label;

  DayHeader(int day, String label) {
    this.day = day;
    this.label = label;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    DayHeader other = (DayHeader) obj;
    if (label == null) {
      if (other.label != null) {
        return false;
      }
    } else if (!label.equals(other.label)) {
      return false;
    }
    if (day != other.day) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((label == null) ? 0 : label.hashCode());
    result = prime * result + day;
    return result;
  }

  @Override
  public String toString() {
    return label;
  }
}
