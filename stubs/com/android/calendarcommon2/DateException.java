/*
 * Stand-in for the AOSP calendarcommon2 library's DateException (no registry serves that library):
 * thrown when a date or duration string cannot be parsed.
 */
package com.android.calendarcommon2;

public class DateException extends Exception {
    public DateException(String message) {
        super(message);
    }
}
