/*
 * Holds one invitation attendee as three values, set once by the constructor and never changed.
 */
package com.garrobex.invite;

/**
 * An attendee of an invitation: address, CalendarContract attendee type and status.
 */
public class Attendee {
    public final String email;
    public final int type;
    public final int status;

    public Attendee(String email, int type, int status) {
        this.email = email;
        this.type = type;
        this.status = status;
    }
}
