/*
 * Stand-in for the AOSP time-zone picker's TimeZonePickerUtils (com.android.timezonepicker), which
 * no package registry serves. Only what the app calls: the GMT display name of a zone.
 */
package com.android.timezonepicker;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;
import java.util.TimeZone;

public class TimeZonePickerUtils {

    private static final int GMT_TEXT_COLOR = Color.GRAY;

    private final Locale locale;

    public TimeZonePickerUtils(Context context) {
        locale = context.getResources().getConfiguration().locale;
    }

    /**
     * The zone's name at the given time followed by its offset, e.g. "India Standard Time
     * GMT+5:30". With grayGmt the offset part is greyed.
     */
    public CharSequence getGmtDisplayName(TimeZone tz, long time, boolean grayGmt) {
        boolean daylight = tz.inDaylightTime(new java.util.Date(time));
        SpannableStringBuilder text = new SpannableStringBuilder(tz.getDisplayName(daylight, TimeZone.LONG, locale));
        text.append("  ");
        int start = text.length();
        int offsetMinutes = tz.getOffset(time) / 60000;
        int abs = Math.abs(offsetMinutes);
        // Unlike the AOSP class, no daylight-time sun mark follows the offset for zones that use
        // daylight time, so the text always ends with the offset.
        text.append("GMT").append(offsetMinutes < 0 ? '-' : '+').append(String.valueOf(abs / 60));
        if (abs % 60 != 0) {
            text.append(String.format(Locale.US, ":%02d", abs % 60));
        }
        if (grayGmt) {
            text.setSpan(new ForegroundColorSpan(GMT_TEXT_COLOR), start, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return text;
    }
}
