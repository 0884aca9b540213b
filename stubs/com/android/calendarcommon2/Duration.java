/*
 * Stand-in for the AOSP calendarcommon2 library's Duration (no registry serves that library):
 * parses an RFC 2445 duration such as "P1D", "PT1H30M", "-P2W" or "P3600S" and gives its length.
 */
package com.android.calendarcommon2;

public class Duration {
    public int sign = 1;
    public int weeks;
    public int days;
    public int hours;
    public int minutes;
    public int seconds;

    public void parse(String str) throws DateException {
        sign = 1;
        weeks = days = hours = minutes = seconds = 0;
        if (str == null || str.length() == 0) {
            return;
        }
        String s = str.trim().toUpperCase();
        int i = 0;
        if (s.charAt(0) == '-') {
            sign = -1;
            i++;
        } else if (s.charAt(0) == '+') {
            i++;
        }
        if (i >= s.length() || s.charAt(i) != 'P') {
            throw new DateException("Duration.parse(str='" + str + "') expected 'P' at index=" + i);
        }
        i++;
        int n = 0;
        boolean digits = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                n = n * 10 + (c - '0');
                digits = true;
            } else if (c == 'T') {
                continue;
            } else {
                // This stub throws when a unit letter has no digits before it, and also when
                // digits are left without a unit at the end. The AOSP Duration.parse has neither
                // check and assigns the pending number, zero if none, to the unit.
                if (!digits) {
                    throw new DateException("Duration.parse(str='" + str + "') no number before '" + c + "'");
                }
                switch (c) {
                    case 'W': weeks = n; break;
                    case 'D': days = n; break;
                    case 'H': hours = n; break;
                    case 'M': minutes = n; break;
                    case 'S': seconds = n; break;
                    default:
                        throw new DateException("Duration.parse(str='" + str + "') unexpected character '" + c + "'");
                }
                n = 0;
                digits = false;
            }
        }
        if (digits) {
            throw new DateException("Duration.parse(str='" + str + "') number without a unit");
        }
    }

    public long getMillis() {
        long factor = 1000L * sign;
        return factor * ((7L * 24 * 60 * 60 * weeks) + (24L * 60 * 60 * days)
                + (60L * 60 * hours) + (60L * minutes) + seconds);
    }
}
