/*
 * Immutable holder for one attendee's name, email, and integer status and type. The no-argument
 * form gives empty strings and zeros.
 */
package com.garrobex.calendar.ics2;

/**
 * Simple class to hold information about an Attendee.
 */
public class Attendee {
    public final String name;
    public final String email;
    public final int status;
    public final int type;

    public Attendee() {
        this.name = "";
        this.email = "";
        this.status = 0;
        this.type = 0;
    }

    public Attendee(String name, String email, int status, int type) {
        this.name = name;
        this.email = email;
        this.status = status;
        this.type = type;
    }
}
