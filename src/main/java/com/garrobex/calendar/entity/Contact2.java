/*
 * Carries a contact's display name, address, photo thumbnail URI and lookup key, read from a
 * cursor row or restored from a saved Bundle. Saving and restoring use the same four keys.
 * Equality compares all four strings and treats nulls as equal. Ordering uses only the display
 * name and puts null names first.
 */
package com.garrobex.calendar.entity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.calendar.CalendarProjections;

public class Contact2 implements Comparable {

  /**
   * These keys pair onSaveInstanceState with the Parcelable constructor, so both sides must change
   * together.
   */
  private static final String STATE_KEY_DISPLAY_NAME = "state_key_display_name";
  private static final String STATE_KEY_ADDRESS = "state_key_address";
  private static final String STATE_KEY_PHOTO_THUMBNAIL_URI = "state_key_photo_thumbnail_uri";
  private static final String STATE_KEY_CONTACT_LOOKUP_KEY = "state_key_contact_lookup_key";

  public final String displayName;
  public final String address;
  public final String photoThumbnailUri;
  public final String contactLookupKey;

  /**
   * Whichever projection class is passed, columns 0 to 3 are read in the same order: display name,
   * address, thumbnail URI, lookup key. The cursor must already sit on a row. A null cursor yields
   * empty strings for all four fields.
   */
  public Contact2(Class projection, Cursor data) {
    if (data == null) {
      displayName = "";
      address = "";
      photoThumbnailUri = "";
      contactLookupKey = "";
    } else if (projection == CalendarProjections.ContactProjection.class) {
      displayName = data.getString(0);
      address = data.getString(1);
      photoThumbnailUri = data.getString(2);
      contactLookupKey = data.getString(3);
    } else {
      displayName = data.getString(0);
      address = data.getString(1);
      photoThumbnailUri = data.getString(2);
      contactLookupKey = data.getString(3);
    }
  }

  /**
   * The state must be the Bundle built by onSaveInstanceState. Keys that are absent restore as
   * null.
   */
  public Contact2(Parcelable state) {
    Bundle s = (Bundle) state;
    displayName = s.getString(STATE_KEY_DISPLAY_NAME);
    address = s.getString(STATE_KEY_ADDRESS);
    photoThumbnailUri = s.getString(STATE_KEY_PHOTO_THUMBNAIL_URI);
    contactLookupKey = s.getString(STATE_KEY_CONTACT_LOOKUP_KEY);
  }

  public Parcelable onSaveInstanceState() {
    Bundle s = new Bundle();
    s.putString(STATE_KEY_DISPLAY_NAME, displayName);
    s.putString(STATE_KEY_ADDRESS, address);
    s.putString(STATE_KEY_PHOTO_THUMBNAIL_URI, photoThumbnailUri);
    s.putString(STATE_KEY_CONTACT_LOOKUP_KEY, contactLookupKey);
    return s;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Contact2)) {
      return false;
    }
    if (other == this) {
      return true;
    }
    Contact2 otherC = (Contact2) other;
    // TextUtils.equals is null-aware, so two contacts whose fields are both null in the same
    // places compare equal.
    return TextUtils.equals(displayName, otherC.displayName) &&
        TextUtils.equals(address, otherC.address) &&
        TextUtils.equals(photoThumbnailUri, otherC.photoThumbnailUri) &&
        TextUtils.equals(contactLookupKey, otherC.contactLookupKey);
  }

  /**
   * A null display name sorts before any non-null one, and two null names compare equal. Otherwise
   * String.compareTo orders names case-sensitively, so "Ann" sorts after "ANN". For example, "Bob"
   * against null returns 1.
   */
  public int compareByDisplayName(Contact2 other) {
    if (displayName != null && other.displayName != null) {
      return displayName.compareTo(other.displayName);
    }
    if (displayName != null) {
      return 1;
    }
    if (other.displayName != null) {
      return -1;
    }
    return 0;
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException for a non-Contact2 argument.
    return compareByDisplayName((Contact2) o);
  }
}
