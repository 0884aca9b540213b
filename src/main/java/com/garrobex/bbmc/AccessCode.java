/*
 * A plain holder filled by the parser. findBbmcInfo picks the code of type 2 for the organiser.
 */
package com.garrobex.bbmc;

/**
 * A conference access code: as written and its digits only. type is 1 for the enterprise
 * concierge code ("PC"), 2 for the mobile concierge code ("MC") and 0 otherwise.
 */
public class AccessCode {
    public String text;
    public String digits;
    public int type;
}
