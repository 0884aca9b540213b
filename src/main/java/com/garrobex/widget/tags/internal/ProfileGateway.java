/*
 * Hands content-provider queries, inserts, deletes, observer registration, and service and
 * activity starts to the static methods of ProfileManager, passing every argument through
 * unchanged. One lazily created instance is reached through getInstance, and it holds no state.
 * Queries and component starts take a ProfileValue, while inserts, deletes and observer calls take
 * a numeric profile id.
 */
package com.garrobex.widget.tags.internal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.profile.ProfileValue;

public class ProfileGateway {

  /**
   * The JVM initializes this nested class only on the first getInstance call, which creates the
   * instance once, even across threads.
   */
  private static class Holder {
    private static ProfileGateway INSTANCE = new ProfileGateway();
  }

  public static ProfileGateway getInstance() {
    return Holder.INSTANCE;
  }

  private ProfileGateway() {

  }

  public Cursor query(Context context, ProfileValue profile, Uri uri, String[] projection, String selection,
                      String[] selectionArgs,
                      String sortOrder) {
    return com.garrobex.profile.ProfileManager.query(context, profile, uri, projection, selection, selectionArgs, sortOrder);
  }

  public int delete(Context context, long profileId, Uri uri, String selection, String[] selectionArgs) {
    return com.garrobex.profile.ProfileManager.delete(context, profileId, uri, selection, selectionArgs);
  }

  public Uri insert(Context context, long profileId, Uri uri, ContentValues values) {
    return com.garrobex.profile.ProfileManager.insert(context, profileId, uri, values);
  }

  public void registerObserver(Context context, long profileId, Uri uri, boolean notifyForDescendents,
                               ContentObserver observer) {
    com.garrobex.profile.ProfileManager.registerObserver(context, profileId, uri, notifyForDescendents, observer);
  }

  public void unregisterObserver(Context context, long profileId, ContentObserver observer) {
    com.garrobex.profile.ProfileManager.unregisterObserver(context, profileId, observer);
  }

  public void startService(Context context, ProfileValue profile, Intent intent) {
    com.garrobex.profile.ProfileManager.startService(context, profile, intent);
  }

  public void startActivity(Activity activity, ProfileValue profile, Intent intent, int requestCode,
                            Bundle options) {
    // This method forwards to startActivityForResult, passing requestCode and options along.
    com.garrobex.profile.ProfileManager.startActivityForResult(activity, profile, intent, requestCode, options);
  }
}
