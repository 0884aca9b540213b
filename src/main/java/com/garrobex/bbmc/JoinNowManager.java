/*
 * Declares how a meeting's conference dial-in details are found and turned into numbers to show
 * and a string to dial. initialize comes first, and findBbmcInfo's result then feeds the other
 * methods.
 */
package com.garrobex.bbmc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the conference-call details (BBMC) of a meeting and what to dial to join it.
 */
public interface JoinNowManager {

    /**
     * Loads the labels the numbers are shown with; call once before searching.
     */
    void initialize(Context context);

    /**
     * Searches the meeting's location, notes and title, in that order, for its conference details.
     * The organiser gets the moderator access code when the details hold one. Returns an empty
     * BbmcInfo (no primary number) when nothing is found. The numbers keep the invitation's order
     * whatever the country.
     */
    BbmcInfo findBbmcInfo(boolean isOrganiser, String title, String location, String notes, String countryCode);

    /**
     * The numbers that can be dialled, in the invitation's order (the primary number alone when
     * the invitation lists none).
     */
    ArrayList<NumberEntry> getNumberEntries(BbmcInfo info);

    /**
     * The same numbers, in the same order, as getNumberEntries.
     */
    List<NumberEntry> getPhoneNumbers(BbmcInfo info);

    /**
     * Gives the details to join with for the found info; JoinNowManagerImpl returns the info
     * unchanged.
     */
    BbmcInfo getJoinInfo(BbmcInfo info);

    /**
     * The primary number with its access code, ready for a tel: URI.
     */
    String getDialString(BbmcInfo info);
}
