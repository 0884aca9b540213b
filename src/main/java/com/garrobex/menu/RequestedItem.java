/*
 * Describes one requested item: a content URI and its MIME type, a state value, an optional
 * profile, an account id and an extra Bundle. It crosses processes as a Parcelable that writes
 * every field into one Bundle and reads them back by key.
 */
package com.garrobex.menu;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.profile.ProfileValue;

public class RequestedItem implements Parcelable {
      
	  /**
	   * Starts at -1 and is read back as -1 when the key is missing.
	   */
	  private long accountId = -1;
      private Uri item = null;
      private String mimeType = null;
      private long state = 0;
      private Bundle extra = null;
      private ProfileValue profile = null;
      
      public RequestedItem(Uri item, String mimeType, long state, ProfileValue profile) {
        // Rejects a null URI and a null or empty MIME type, so item is non-null when writeToParcel
        // turns it into a string.
        if (null == item || TextUtils.isEmpty(mimeType)) {
        	throw new IllegalArgumentException("Item and MIME must not be null or empty.");
        }
        
      	this.item = item;
        this.mimeType = mimeType;
        this.state = state;
        this.profile = profile;
      }
      
      public Uri getItem() {
      	return item;
      }
      
      public String getMimeType() {
      	return mimeType;
      }
      
      public ProfileValue getProfile() {
      	// Returns what ProfileValue.fromSerialNumber gives for the stored serial number, not the
      	// stored instance; null stays null.
      	return (null == profile) ? null : ProfileValue.fromSerialNumber(profile.serialNumber);
      }
      
      public Bundle getExtra() {
        return extra;
      }
      
      protected RequestedItem(Parcel in) {
        readFromParcel(in);
      }
      
      
      public static final Parcelable.Creator<RequestedItem> CREATOR
              = new Parcelable.Creator<RequestedItem>() {
          public RequestedItem createFromParcel(Parcel in) {
          	RequestedItem details = new RequestedItem(in);
              return details;
          }

          public RequestedItem[] newArray(int size) {
              return new RequestedItem[size];
          }
      };
  	
      /* Profile related info */
      private static final String HAS_PROFILE = "HAS_PROFILE";
      private static final String PROFILE = "PROFILE";

      private static final String ITEM = "ITEM";
      private static final String MIME = "MIME";
      private static final String STATE = "STATE";
	  private static final String ACCOUNT_ID = "ACCOUNT_ID";
      private static final String EXTRA = "EXTRA";
      
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // The URI is stored as its string form and rebuilt with Uri.parse when read.
        bundle.putString(ITEM, item.toString());
        bundle.putString(MIME, mimeType);
        bundle.putLong(STATE, state);
        bundle.putLong(ACCOUNT_ID, accountId);
        
        // HAS_PROFILE is always written, so the reader can decide from it; PROFILE is present only
        // when it is true.
        if(null == profile) {
            bundle.putBoolean(HAS_PROFILE, false);
        } else {
            bundle.putBoolean(HAS_PROFILE, true);
            bundle.putLong(PROFILE, profile.serialNumber);
        }
        
        // extra may be null, and a null extra is read back as null.
        bundle.putBundle(EXTRA, extra);
        
        dest.writeBundle(bundle); 
	}
	
    public void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        item = Uri.parse(bundle.getString(ITEM));
        mimeType = bundle.getString(MIME);
        state = bundle.getLong(STATE);
        accountId = bundle.getLong(ACCOUNT_ID, -1);
        // When HAS_PROFILE is missing or false, the profile is null. A missing PROFILE serial
        // would be read as 0.
        if(bundle.getBoolean(HAS_PROFILE, false)) {
            profile = ProfileValue.fromSerialNumber(bundle.getLong(PROFILE, 0));
        } else {
        	profile = null;
        }
        extra = bundle.getBundle(EXTRA);
    }
      
      
}
