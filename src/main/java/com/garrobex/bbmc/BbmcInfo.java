/*
 * Plain result holder. A null primaryNumber means nothing was found, and both lists start empty
 * rather than null so callers can always iterate them.
 */
package com.garrobex.bbmc;

import java.util.ArrayList;
import java.util.List;

/**
 * The dial-in details of a conference read by BbmcParser: the primary number and access code,
 * the dial string made of them, and every number and access code listed.
 */
public class BbmcInfo {
    public NumberEntry primaryNumber;
    public AccessCode accessCode;
    public String dialString;
    public List<NumberEntry> numbers = new ArrayList<NumberEntry>();
    public List<AccessCode> accessCodes = new ArrayList<AccessCode>();
}
