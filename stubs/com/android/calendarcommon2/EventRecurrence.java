/*
 * Stand-in for the AOSP calendarcommon2 library's EventRecurrence (no registry serves that
 * library): an RFC 2445 RRULE read into fields and written back as text. Only the members this
 * app calls are here.
 */
package com.android.calendarcommon2;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Locale;

public class EventRecurrence {
    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    private static final String[] FREQ_NAMES =
            {null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** Thrown when a rule cannot be parsed. */
    public static class InvalidFormatException extends RuntimeException {
        InvalidFormatException(String s) {
            super(s);
        }
    }

    public Time startDate;
    public int freq;
    public String until;
    public int count;
    public int interval;
    public int wkst = MO;

    public int[] bysecond;
    public int bysecondCount;
    public int[] byminute;
    public int byminuteCount;
    public int[] byhour;
    public int byhourCount;
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] byyearday;
    public int byyeardayCount;
    public int[] byweekno;
    public int byweeknoCount;
    public int[] bymonth;
    public int bymonthCount;
    public int[] bysetpos;
    public int bysetposCount;

    public void setStartDate(Time date) {
        startDate = date;
    }

    /** Converts a Time weekday (0 = Sunday .. 6 = Saturday) to SU..SA. */
    public static int timeDay2Day(int day) {
        if (day < 0 || day > 6) {
            throw new RuntimeException("bad day of week: " + day);
        }
        return SU << day;
    }

    /** Converts SU..SA to a Time weekday (0 = Sunday .. 6 = Saturday). */
    public static int day2TimeDay(int day) {
        for (int i = 0; i < 7; i++) {
            if (day == (SU << i)) {
                return i;
            }
        }
        throw new RuntimeException("bad day of week: " + day);
    }

    /** True for a weekly rule on Monday to Friday, every week. */
    public boolean repeatsOnEveryWeekDay() {
        if (freq != WEEKLY || interval > 1 || bydayCount != 5) {
            return false;
        }
        int mask = 0;
        for (int i = 0; i < bydayCount; i++) {
            if (bydayNum != null && bydayNum[i] != 0) {
                return false;
            }
            mask |= byday[i];
        }
        return mask == (MO | TU | WE | TH | FR);
    }

    public void parse(String recur) {
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        wkst = MO;
        bysecond = byminute = byhour = byday = bydayNum = bymonthday = null;
        byyearday = byweekno = bymonth = bysetpos = null;
        bysecondCount = byminuteCount = byhourCount = bydayCount = bymonthdayCount = 0;
        byyeardayCount = byweeknoCount = bymonthCount = bysetposCount = 0;
        if (recur == null) {
            throw new InvalidFormatException("null rule");
        }
        String rule = recur.trim();
        if (rule.toUpperCase(Locale.US).startsWith("RRULE:")) {
            rule = rule.substring(6);
        }
        // Parts are applied as they come, so a part given twice keeps its last value in this stub.
        // The AOSP EventRecurrence.parse instead throws InvalidFormatException when a part is
        // specified twice.
        for (String part : rule.split(";")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq <= 0) {
                throw new InvalidFormatException("Missing LHS in " + part);
            }
            String lhs = part.substring(0, eq).toUpperCase(Locale.US);
            String rhs = part.substring(eq + 1);
            if (lhs.equals("FREQ")) {
                freq = indexOf(FREQ_NAMES, rhs.toUpperCase(Locale.US));
                if (freq <= 0) {
                    throw new InvalidFormatException("Invalid FREQ value: " + rhs);
                }
            } else if (lhs.equals("UNTIL")) {
                until = rhs;
            } else if (lhs.equals("COUNT")) {
                count = parseInt(rhs, 0, Integer.MAX_VALUE);
            } else if (lhs.equals("INTERVAL")) {
                interval = parseInt(rhs, 1, Integer.MAX_VALUE);
            } else if (lhs.equals("WKST")) {
                wkst = parseDay(rhs);
            } else if (lhs.equals("BYSECOND")) {
                bysecond = parseList(rhs, 0, 59);
                bysecondCount = bysecond.length;
            } else if (lhs.equals("BYMINUTE")) {
                byminute = parseList(rhs, 0, 59);
                byminuteCount = byminute.length;
            } else if (lhs.equals("BYHOUR")) {
                byhour = parseList(rhs, 0, 23);
                byhourCount = byhour.length;
            } else if (lhs.equals("BYDAY")) {
                String[] days = rhs.split(",");
                byday = new int[days.length];
                bydayNum = new int[days.length];
                for (int i = 0; i < days.length; i++) {
                    String d = days[i].trim().toUpperCase(Locale.US);
                    if (d.length() < 2) {
                        throw new InvalidFormatException("Invalid BYDAY value: " + rhs);
                    }
                    String num = d.substring(0, d.length() - 2);
                    byday[i] = parseDay(d.substring(d.length() - 2));
                    bydayNum[i] = num.length() == 0 ? 0 : parseInt(num, -53, 53);
                }
                bydayCount = days.length;
            } else if (lhs.equals("BYMONTHDAY")) {
                bymonthday = parseList(rhs, -31, 31);
                bymonthdayCount = bymonthday.length;
            } else if (lhs.equals("BYYEARDAY")) {
                byyearday = parseList(rhs, -366, 366);
                byyeardayCount = byyearday.length;
            } else if (lhs.equals("BYWEEKNO")) {
                byweekno = parseList(rhs, -53, 53);
                byweeknoCount = byweekno.length;
            } else if (lhs.equals("BYMONTH")) {
                bymonth = parseList(rhs, 1, 12);
                bymonthCount = bymonth.length;
            } else if (lhs.equals("BYSETPOS")) {
                bysetpos = parseList(rhs, -366, 366);
                bysetposCount = bysetpos.length;
            } else if (!lhs.startsWith("X-")) {
                throw new InvalidFormatException("Couldn't find parser for " + lhs);
            }
        }
        if (freq == 0) {
            throw new InvalidFormatException("Must specify a FREQ value");
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("FREQ=").append(freq > 0 && freq < FREQ_NAMES.length ? FREQ_NAMES[freq] : "");
        if (!android.text.TextUtils.isEmpty(until)) {
            s.append(";UNTIL=").append(until);
        }
        if (count != 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval != 0) {
            s.append(";INTERVAL=").append(interval);
        }
        if (wkst != MO) {
            s.append(";WKST=").append(DAY_NAMES[day2TimeDay(wkst)]);
        }
        appendList(s, "BYSECOND", bysecond, bysecondCount);
        appendList(s, "BYMINUTE", byminute, byminuteCount);
        appendList(s, "BYHOUR", byhour, byhourCount);
        if (bydayCount > 0) {
            s.append(";BYDAY=");
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    s.append(',');
                }
                if (bydayNum != null && bydayNum[i] != 0) {
                    s.append(bydayNum[i]);
                }
                s.append(DAY_NAMES[day2TimeDay(byday[i])]);
            }
        }
        appendList(s, "BYMONTHDAY", bymonthday, bymonthdayCount);
        appendList(s, "BYYEARDAY", byyearday, byyeardayCount);
        appendList(s, "BYWEEKNO", byweekno, byweeknoCount);
        appendList(s, "BYMONTH", bymonth, bymonthCount);
        appendList(s, "BYSETPOS", bysetpos, bysetposCount);
        return s.toString();
    }

    private static void appendList(StringBuilder s, String name, int[] values, int count) {
        if (count <= 0 || values == null) {
            return;
        }
        s.append(';').append(name).append('=');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                s.append(',');
            }
            s.append(values[i]);
        }
    }

    private static int indexOf(String[] names, String value) {
        for (int i = 0; i < names.length; i++) {
            if (value.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    private static int parseDay(String value) {
        int i = indexOf(DAY_NAMES, value.trim().toUpperCase(Locale.US));
        if (i < 0) {
            throw new InvalidFormatException("Invalid day: " + value);
        }
        return SU << i;
    }

    private static int parseInt(String value, int min, int max) {
        try {
            String v = value.trim();
            if (v.startsWith("+")) {
                v = v.substring(1);
            }
            int n = Integer.parseInt(v);
            if (n < min || n > max) {
                throw new InvalidFormatException("Integer value out of range: " + value);
            }
            return n;
        } catch (NumberFormatException e) {
            throw new InvalidFormatException("Invalid integer value: " + value);
        }
    }

    private static int[] parseList(String value, int min, int max) {
        String[] parts = value.split(",");
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (String p : parts) {
            list.add(parseInt(p, min, max));
        }
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
