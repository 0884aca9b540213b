/*
 * Holds one event attendee as an immutable value, built from a provider cursor row, from
 * ContentValues, from explicit fields or from a Bundle saved earlier. onSaveInstanceState and the
 * Parcelable constructor round-trip all five fields through the same Bundle keys. The status and
 * relationship predicates compare against CalendarContract.Attendees constants. Equality uses
 * email, relationship and status, while ordering uses only the id, so two equal attendees can
 * still sort apart.
 */
package com.garrobex.calendar.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;

public final class Attendee implements Comparable {

  /**
   * These keys are shared by onSaveInstanceState and the Parcelable constructor, so renaming one
   * side breaks restoring saved state.
   */
  private static final String STATE_KEY_ID = "state_key_id";
  private static final String STATE_KEY_NAME = "state_key_name";
  private static final String STATE_KEY_EMAIL = "state_key_email";
  private static final String STATE_KEY_RELATIONSHIP = "state_key_relationship";
  private static final String STATE_KEY_STATUS = "state_key_status";

  public final long id;
  public final String name;
  public final String email;
  public final int relationship;
  public final int status;

  /**
   * Reads the cursor's current row by position: 0 id, 1 name, 2 email, 3 relationship, 4 status.
   * The caller must have moved the cursor onto a row first. A null cursor yields a placeholder
   * with -1 numbers and empty strings.
   */
  public Attendee(Cursor data) {
    if (data == null) {
      id = -1;
      name = "";
      email = "";
      relationship = -1;
      status = -1;
    } else {
      String ame = data.getString(1);
      String email = data.getString(2);

      id = data.getLong(0);
      // A row whose name column is null shows its email as the name instead.
      name = (ame != null) ? ame : email;
      this.email = email;
      relationship = data.getInt(3);
      status = data.getInt(4);
    }
  }

  /**
   * ContentValues carry no row id, so id is always -1 here, even when the values are present.
   */
  public Attendee(ContentValues data) {
    if (data == null) {
      id = -1;
      name = "";
      email = "";
      relationship = -1;
      status = -1;
    } else {
      String name = data.getAsString(CalendarContract.Attendees.ATTENDEE_NAME);
      String email = data.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);

      id = -1;
      this.name = (name != null) ? name : email;
      this.email = email;
      relationship = data.getAsInteger(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
      status = data.getAsInteger(CalendarContract.Attendees.ATTENDEE_STATUS);
    }
  }

  public Attendee(long id, String name, String email, int relationship, int status) {
    this.id = id;
    this.name = name;
    this.email = email;
    this.relationship = relationship;
    this.status = status;
  }

  /**
   * The state must be a Bundle from onSaveInstanceState, otherwise the cast throws. Absent keys
   * come back as 0 or null by Bundle defaults.
   */
  public Attendee(Parcelable state) {
    Bundle s = (Bundle) state;
    id = s.getLong(STATE_KEY_ID);
    name = s.getString(STATE_KEY_NAME);
    email = s.getString(STATE_KEY_EMAIL);
    relationship = s.getInt(STATE_KEY_RELATIONSHIP);
    status = s.getInt(STATE_KEY_STATUS);
  }

  public Parcelable onSaveInstanceState() {
    Bundle s = new Bundle();
    s.putLong(STATE_KEY_ID, id);
    s.putString(STATE_KEY_NAME, name);
    s.putString(STATE_KEY_EMAIL, email);
    s.putInt(STATE_KEY_RELATIONSHIP, relationship);
    s.putInt(STATE_KEY_STATUS, status);
    return s;
  }

  public boolean isOrganizer() {
    return (relationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
  }

  public boolean isAccepted() {
    return (status == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
  }

  public boolean isTentative() {
    return (status == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
  }

  public boolean isDeclined() {
    return (status == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
  }

  /**
   * Uses the same string as both name and email, marks the attendee as accepted organizer, and
   * sets id to -1 because no provider row exists.
   */
  public static Attendee ofName(String name) {
    return new Attendee(-1, name, name, CalendarContract.Attendees.RELATIONSHIP_ORGANIZER,
        CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
  }

  @Override
  public boolean equals(Object other) {
    // This check also rejects null, since instanceof is false for null.
    if (!(other instanceof Attendee)) {
      return false;
    }
    if (other == this) {
      return true;
    }
    Attendee otherA = (Attendee) other;
    // The name is not compared.
    return TextUtils.equals(email, otherA.email) &&
        relationship == otherA.relationship &&
        status == otherA.status;
  }

  public int compareById(Attendee other) {
    // Compares instead of subtracting, so the long ids cannot overflow an int result. For example,
    // ids 5 and 3 give 1.
    return (id > other.id) ? 1 : (id < other.id) ? -1 : 0;
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException for a non-Attendee argument.
    return compareById((Attendee) o);
  }
}
