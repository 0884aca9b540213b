package com.garrobex.common.ui.participanttags;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;

/**
 * Immutable details associated with a {@code ParticipantTag}.
 */
public final class TagEntity {

  /**
   * The fragment uses this key and the theme colour key in its saved state. The remaining keys
   * live inside the nested bundle. Changing any string breaks restoring state saved under the old
   * value.
   */
  protected static final String TAG_ENTITY_STATE = "com.garrobex.common.ui.participanttags.tagentity.entity_state";

  protected static final String THEME_COLOUR_STATE =
      "com.garrobex.common.ui.participanttags.tagentity.theme_colour_state";

  private static final String EMAIL_STATE = "com.garrobex.common.ui.participanttags.tagentity.email_state";

  private static final String ATTENDEE_NAME_STATE =
      "com.garrobex.common.ui.participanttags.tagentity.attendee_name_state";

  private static final String ATTENDEE_RELATIONSHIP_STATE =
      "com.garrobex.common.ui.participanttags.tagentity.attendee_relationship_state";

  private static final String ATTENDEE_STATUS_STATE =
      "com.garrobex.common.ui.participanttags.tagentity.attendee_status_state";

  private static final String CONTACT_NAME_STATE =
      "com.garrobex.common.ui.participanttags.tagentity.contact_name_state";

  private static final String PHOTO_URI_STATE =
      "com.garrobex.common.ui.participanttags.tagentity.photo_uri_state";

  private static final String CONTACT_LOOKUP_KEY_STATE =
      "com.garrobex.common.ui.participanttags.tagentity.contact_lookup_key_state";

  private final String email;

  private final String attendeeName;

  private final String contactName;

  private final String photoUriString;

  private final String contactLookupKey;

  private final int attendeeRelationship;

  private final int attendeeStatus;

  /**
   * Constructor. Called when constructing a new instance to capture details of the {@code email}.
   *
   * @param email The email address associated with this {@code ParticipantTag}.
   * @param attendeeName The attendee name associated with the {@code email}.
   * @param attendeeRelationship The attendee relationship associated with the {@code email},
   *     or {@code -1} if not applicable.
   * @param attendeeStatus The attendee status associated with the {@code email}.
   * @param contactName The matched contact name associated with the {@code email}.
   * @param photoUriString The URI of the photo associated with the {@code email}.
   * @param contactLookupKey The Contacts lookup key associated with the {@code email}.
   */
  public TagEntity(String email, String attendeeName, int attendeeRelationship,
      int attendeeStatus, String contactName, String photoUriString, String contactLookupKey) {
    this.email = email;

    this.attendeeName = attendeeName;
    this.attendeeRelationship = attendeeRelationship;
    this.attendeeStatus = attendeeStatus;
    this.contactName = contactName;
    this.photoUriString = photoUriString;
    this.contactLookupKey = contactLookupKey;
  }

  /**
   * This constructor is called when restoring this instance from an earlier serialized instance.
   *
   * @param parcelable The restored details.
   */
  public TagEntity(Parcelable parcelable) {
    // Anything other than a Bundle, including null, gives an entity with null strings and -1
    // codes. These are the same defaults used for keys missing from the bundle.
    if (parcelable instanceof Bundle) {
      Bundle savedState = (Bundle) parcelable;
      email = savedState.getString(EMAIL_STATE, null);
      attendeeName = savedState.getString(ATTENDEE_NAME_STATE, null);
      attendeeRelationship = savedState.getInt(ATTENDEE_RELATIONSHIP_STATE, -1);
      attendeeStatus = savedState.getInt(ATTENDEE_STATUS_STATE, -1);
      contactName = savedState.getString(CONTACT_NAME_STATE, null);
      photoUriString = savedState.getString(PHOTO_URI_STATE, null);
      contactLookupKey = savedState.getString(CONTACT_LOOKUP_KEY_STATE, null);
    } else {
      email = null;
      attendeeName = null;
      attendeeRelationship = -1;
      attendeeStatus = -1;
      contactName = null;
      photoUriString = null;
      contactLookupKey = null;
    }
  }

  /**
   * Captures the instance state of a {@link TagEntity}.
   *
   * @return An immutable data object that captures the instance state.
   */
  public Parcelable onSaveInstanceState() {
    // Every field is written, nulls included, so restoring through the Parcelable constructor
    // gives an entity equal to this one.
    Bundle outState = new Bundle();
    outState.putString(EMAIL_STATE, email);
    outState.putString(ATTENDEE_NAME_STATE, attendeeName);
    outState.putInt(ATTENDEE_RELATIONSHIP_STATE, attendeeRelationship);
    outState.putInt(ATTENDEE_STATUS_STATE, attendeeStatus);
    outState.putString(CONTACT_NAME_STATE, contactName);
    outState.putString(PHOTO_URI_STATE, photoUriString);
    outState.putString(CONTACT_LOOKUP_KEY_STATE, contactLookupKey);
    return outState;
  }

  /**
   * All seven fields must match. TextUtils.equals treats two nulls as equal, so two empty restored
   * entities compare equal.
   */
  @Override
  public boolean equals(Object o) {
    boolean equal = false;
    // Also covers null, which is never equal.
    if (!(o instanceof TagEntity)) {
      equal = false;
    } else if (o == this) {
      equal = true;
    } else {
      TagEntity other = (TagEntity) o;
      if (!TextUtils.equals(email, other.email)) {
        equal = false;
      } else if (!TextUtils.equals(attendeeName, other.attendeeName)) {
        equal = false;
      } else if (!(attendeeRelationship == other.attendeeRelationship)) {
        equal = false;
      } else if (!(attendeeStatus == other.attendeeStatus)) {
        equal = false;
      } else if (!TextUtils.equals(contactName, other.contactName)) {
        equal = false;
      } else if (!TextUtils.equals(photoUriString, other.photoUriString)) {
        equal = false;
      } else if (!TextUtils.equals(contactLookupKey, other.contactLookupKey)) {
        equal = false;
      } else {
        equal = true;
      }
    }
    return equal;
  }

  /**
   * Returns the email associated with this {@code ParticipantTag}.
   *
   * @param googleAppsEmailPlaceholder {@code true} to map Google Apps emails
   *   (ending in {@code "@group.calendar.google.com"})
   * to a blank string for display, or {@code false } to use the email as it is.
   * @return The email.
   */
  public String getDisplayEmail(boolean googleAppsEmailPlaceholder) {
    String displayEmail = email;
    if (googleAppsEmailPlaceholder
        && !TextUtils.isEmpty(email)
        && email.endsWith("@group.calendar.google.com")) {
      //<QUALITY>Make google apps domain spec-ed and configurable</QUALITY>
      displayEmail = "";
    }
    return displayEmail;
  }

  /**
   * Returns whether or not this {@code ParticipantTag} is an organizer attendee.
   *
   * @return {@code true} if this {@code ParticipantTag} is an organizer attendee.
   */
  public boolean isOrganizer() {
    return attendeeRelationship == Attendees.RELATIONSHIP_ORGANIZER;
  }

  /**
   * Returns whether or not the {@code ParticipantTag} has accepted the meeting.
   *
   * @return {@code true} if the {@code ParticipantTag} has accepted.
   */
  public boolean isAccepted() {
    return attendeeStatus == Attendees.ATTENDEE_STATUS_ACCEPTED;
  }

  /**
   * Returns whether or not the {@code ParticipantTag} has tentatively accepted the meeting.
   *
   * @return {@code true} if the {@code ParticipantTag} has tentatively accepted.
   */
  public boolean isTentative() {
    return attendeeStatus == Attendees.ATTENDEE_STATUS_TENTATIVE;
  }

  /**
   * Returns whether or not the {@code ParticipantTag} has declined the meeting.
   *
   * @return {@code true} if the {@code ParticipantTag} has declined.
   */
  public boolean isDeclined() {
    return attendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED;
  }

  /**
   * Returns the photo URI associated with this {@code ParticipantTag}.
   *
   * @return The photo URI, or {@code null} if there is none.
   */
  public Uri getPhotoUri() {
    Uri photoUri = null;
    // An empty or null string gives null rather than parsing an empty URI.
    if (!TextUtils.isEmpty(photoUriString)) {
      photoUri = Uri.parse(photoUriString);
    }
    return photoUri;
  }

  /**
   * Returns whether or not this {@code ParticipantTag} has a matched Contacts lookup key.
   *
   * @return Whether there is a Contacts lookup key.
   */
  public boolean hasContactLookupKey() {
    // Treats an empty key the same as null, which selects the add-contact action in the details
    // dialog.
    return !TextUtils.isEmpty(contactLookupKey);
  }

  /**
   * Returns the Contacts lookup key associated with this {@code ParticipantTag}.
   *
   * @return The Contacts lookup key.
   */
  public String getContactLookupKey() {
    return contactLookupKey;
  }

  /**
   * Returns the name displayed for this {@code ParticipantTag}.
   * The priority of name resolution is:
   * <ul>
   * <li>Matched contact name except where:</li>
   * <ul>
   * <li>the contact name equals the {@code email} and a different attendee name is
   * available</li>
   * </ul>
   * <li>Attendee name</li>
   * <li>Email as a last resort</li>
   * </ul>
   * 
   * @return The display name.
   */
  public String getDisplayName() {
    String displayName;
    if (!TextUtils.isEmpty(contactName)) {
      if (!contactName.equalsIgnoreCase(email)) {
        // We matched to a contact and the contact name is not the same as the email address.
        displayName = contactName;
      } else if (!TextUtils.isEmpty(attendeeName)) {
        // The matched contact's name is the same as the address. Try and use the attendee name.
        if (attendeeName.equalsIgnoreCase(email)) {
          // The attendee name is the same as the address, so fallback and use the contact name.
          displayName = contactName;
        } else {
          // Only reached when the contact name merely repeats the address and the attendee name
          // does not.
          displayName = attendeeName;
        }
      } else {
        // The matched contact is the same as the address, and there is no attendee name.
        displayName = contactName;
      }
    } else if (!TextUtils.isEmpty(attendeeName)) {
      // We couldn't find a contact that matched to the address, so fallback to the attendee name.
      displayName = attendeeName;
    } else {
      // We couldn't find a name for the address, so fallback to use the address.
      displayName = email;
    }
    // May be null or empty when all three sources are empty.
    return displayName;
  }
}
