package com.garrobex.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchDataStoreCheck {
    @Test
    public void dump() {
        Hosts.register();
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues c = new ContentValues();
        c.put("account_name", "a"); c.put("calendar_color", 5); c.put("ownerAccount", "a");
        long cal = ContentUris.parseId(r.insert(CalendarContract.Calendars.CONTENT_URI, c));
        ContentValues e = new ContentValues();
        e.put("calendar_id", cal); e.put("title", "W"); e.put("dtstart", 1709546400000L); // 2024-03-04 10:00Z
        e.put("duration", "PT1H"); e.put("eventTimezone", "UTC");
        e.put("rrule", "FREQ=WEEKLY;COUNT=5"); e.put("exdate", "20240311T100000Z"); e.put("rdate", "20240306T100000Z");
        e.put("_sync_id", "S1");
        long id = ContentUris.parseId(r.insert(CalendarContract.Events.CONTENT_URI, e));
        ContentValues x = new ContentValues();
        x.put("originalInstanceTime", 1709546400000L + 14 * 86400000L); x.put("dtstart", 1709546400000L + 14 * 86400000L + 3600000L);
        x.put("title", "moved");
        Uri xu = r.insert(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, id), x);
        System.out.println("exception uri " + xu);
        ContentValues y = new ContentValues();
        y.put("originalInstanceTime", 1709546400000L + 21 * 86400000L); y.put("eventStatus", 2);
        r.insert(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, id), y);
        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(b, 1709251200000L); ContentUris.appendId(b, 1711929600000L);
        try (Cursor q = r.query(b.build(), new String[]{"title", "begin", "end", "startDay", "displayColor", "event_id", "bogus"}, null, null, null)) {
            while (q.moveToNext()) System.out.println("INST " + q.getString(0) + " " + new java.util.Date(q.getLong(1)).toGMTString() + " " + q.getLong(2) + " " + q.getInt(3) + " col=" + q.getInt(4) + " ev=" + q.getLong(5) + " " + q.getString(6));
        }
        Uri.Builder d = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(d, 2460374); ContentUris.appendId(d, 2460374);
        try (Cursor q = r.query(d.build(), new String[]{"title", "begin"}, null, null, null)) {
            System.out.println("BYDAY count " + q.getCount());
        }
        try (Cursor q = r.query(CalendarContract.Events.CONTENT_URI, new String[]{"_id", "title", "displayColor", "isOrganizer", "account_name", "original_id"}, null, null, null)) {
            while (q.moveToNext()) System.out.println("EV " + q.getLong(0) + " " + q.getString(1) + " " + q.getInt(2) + " " + q.getString(3) + " " + q.getString(4) + " " + q.getString(5));
        }
    }
}
