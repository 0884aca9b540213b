/*
 * Immutable description of one remote lookup: the URI to query, the account id, and whether the
 * rows hold phone numbers or email addresses. All queries share one projection.
 */
package com.garrobex.widget.tags.internal.contacts;

import android.net.Uri;
import android.provider.ContactsContract;

public class RemoteQuery {

  static final String[] DATA_PROJECTION = {
      ContactsContract.Contacts.DISPLAY_NAME,
      ContactsContract.Contacts.LOOKUP_KEY,
      ContactsContract.Data.DATA1,
      ContactsContract.Data.DATA2,
      ContactsContract.Data.DATA3,
      ContactsContract.Contacts._ID
  };

  private final Uri uri;
  private final long accountId;
  private final QueryType type;

  RemoteQuery(Uri uri, long accountId, QueryType type) {
    this.uri = uri;
    this.accountId = accountId;
    this.type = type;
  }

  public Uri getUri() {
    return uri;
  }

  /**
   * Returns the shared array itself, so writing into it changes the projection for every query.
   */
  public static String[] getProjection() {
    return DATA_PROJECTION;
  }

  public long getAccountId() {
    return accountId;
  }

  public QueryType getType() {
    return type;
  }

  public enum QueryType {
    PHONE,
    EMAIL
  }
}
