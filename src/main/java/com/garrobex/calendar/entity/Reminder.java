/*
 * Represents an event reminder as minutes before the event plus a delivery method, with a
 * localized label built by formatLabel. A reminder can be built from raw values or from a cursor
 * row. A cursor-built reminder keeps a one-row snapshot of that row in a private MatrixCursor, so
 * the source cursor can move on or close. Equality and ordering look only at minutes and method.
 */
package com.garrobex.calendar.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.CalendarContract;

import com.garrobex.calendar.R;
import com.garrobex.common.log.Logger;

public final class Reminder implements Comparable {

  public final int minutes;
  public final int method;
  public final String label;
  /**
   * For reminders built from values or a null cursor, this holds an empty cursor with no columns,
   * so it is never null.
   */
  private final Cursor cursor;

  public Reminder(Context context, int minutes, int method) {
    this.minutes = minutes;
    this.method = method;
    label = formatLabel(context, minutes, method);
    cursor = new MatrixCursor(new String[0]); // empty
  }

  /**
   * Reads minutes from column 0 and method from column 1 of the current row. A null cursor gives
   * -1, -1 and an empty label.
   */
  public Reminder(Context context, Cursor data) {
    if (data == null) {
      minutes = -1;
      method = -1;
      label = "";
      cursor = new MatrixCursor(new String[0]);
    } else {
      minutes = data.getInt(0);
      method = data.getInt(1);
      label = formatLabel(context, minutes, method);

      // Copy the current row; only integer and string columns keep their values
      String[] names = data.getColumnNames();
      if (names != null) {
        int nc = names.length;
        // The initial capacity of 1 matches the single row copied below.
        MatrixCursor copy = new MatrixCursor(names, 1);
        MatrixCursor.RowBuilder builder = copy.newRow();
        for (int i = 0; i < nc; i++) {
          switch (data.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
              long integer = data.getLong(i);
              builder.add(integer);
              break;
            case Cursor.FIELD_TYPE_STRING:
              String text = data.getString(i);
              builder.add(text);
              break;
            // Cursor.FIELD_TYPE_NULL, FIELD_TYPE_FLOAT and FIELD_TYPE_BLOB all land here and are
            // stored as null.
            default:
              builder.add(null);
              break;
          }
        }
        // Positions the copy on its only row, so readers can call getters without moving it first.
        copy.moveToFirst();
        cursor = copy;
      } else {
        cursor = new MatrixCursor(new String[0]);
        Logger.error("ImmutableReminder", "cursor returned null column names");
      }
    }
  }

  /**
   * Picks the largest whole unit. 0 gives the at-start text. 90 is not divisible by 60, so it
   * shows 90 minutes. 120 becomes 2 hours. 2880 divides by 1440, so it becomes 2 days.
   */
  public static String formatLabel(Context context, int minutes, int method) {
    String ما;
    if (minutes == 0) {
      ما = context.getString(R.string.reminder_minutes_labels_at_start);
    } else {
      int id = 0;
      if (minutes % 60 != 0) {
        id = R.plurals.Nminutes;
      } else if (minutes % (24 * 60) != 0) {
        minutes /= 60;
        id = R.plurals.Nhours;
      } else {
        minutes /= 24 * 60;
        id = R.plurals.Ndays;
      }
      // The count serves both to pick the plural form and as the format argument.
      ما = context.getResources().getQuantityString(id, minutes, minutes);
    }

    StringBuilder label = new StringBuilder();
    String methodLabel;
    switch (method) {
      case CalendarContract.Reminders.METHOD_EMAIL:
        methodLabel = context.getString(R.string.reminder_methods_labels_email);
        break;

      case CalendarContract.Reminders.METHOD_SMS:
        methodLabel = context.getString(R.string.reminder_methods_labels_sms);
        break;

      case CalendarContract.Reminders.METHOD_ALARM:
        methodLabel = context.getString(R.string.reminder_methods_labels_alarm);
        break;

      // Any method value not matched above also gets the notification label.
      case CalendarContract.Reminders.METHOD_ALERT:
      default:
        methodLabel = context.getString(R.string.reminder_methods_labels_notification);
        break;
    }
    // The result has the form "<time text> (<method text>)".
    return label.append(ما).append(" (").append(methodLabel).append(")").toString();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Reminder)) {
      return false;
    }
    if (other == this) {
      return true;
    }
    Reminder otherR = (Reminder) other;
    // The label and the cursor snapshot are ignored, so reminders built from values and from
    // cursors can be equal.
    return minutes == otherR.minutes &&
        method == otherR.method;
  }

  /**
   * Orders by minutes first, then by the sign of the method difference when the minutes tie.
   */
  public int compareByMinutes(Reminder other) {
    if (minutes > other.minutes) {
      return 1;
    }
    if (minutes < other.minutes) {
      return -1;
    }
    if (method != other.method) {
      return method - other.method;
    }
    return 0;
  }

  @Override
  public int compareTo(Object another) {
    return compareByMinutes((Reminder) another);
  }
}
