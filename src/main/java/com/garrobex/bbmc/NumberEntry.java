/*
 * A plain holder; displayText stays null until getNumberEntries fills it from the label and
 * number.
 */
package com.garrobex.bbmc;

/**
 * A conference phone number: as written, its digits only, its label code and the label text.
 */
public class NumberEntry {
    public String number;
    public String digits;
    public String code;
    public String label;
    public String displayText;
}
