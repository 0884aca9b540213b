/*
 * Scans each text for a brace-delimited block holding the "PD" key and hands it to BbmcParser. It
 * stops at the first text whose parse yields a primary number. For an organiser it then swaps in
 * the type 2 access code and rebuilds the dial string from it. The number-list methods write each
 * entry's display text from its label and number.
 */
package com.garrobex.bbmc;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the BBMC details as the JSON block the conference invitation embeds in its text (see
 * BbmcParser.parse).
 */
public class JoinNowManagerImpl implements JoinNowManager {

    @Override
    public void initialize(final Context context) {
        BbmcParser.loadLabels(context);
    }

    @Override
    public BbmcInfo findBbmcInfo(final boolean isOrganiser, final String title, final String location, final String notes,
            final String countryCode) {
        // Starts empty, so callers get a non-null result with no primary number when no text holds
        // a block. A block that parses without a number still replaces info, so when no block has
        // a number the last one parsed is returned.
        BbmcInfo info = new BbmcInfo();
        for (final String text : new String[] {location, notes, title}) {
            final String block = findBlock(text);
            if (block != null) {
                info = BbmcParser.parse(block);
                if (info.primaryNumber != null) {
                    break;
                }
            }
        }

        if (isOrganiser && info.primaryNumber != null) {
            // The moderator code (type 2) lets the organiser start the call.
            for (final AccessCode code : info.accessCodes) {
                if (code.type == 2) {
                    info.accessCode = code;
                    info.dialString = BbmcParser.buildDialString(info.primaryNumber.number, code.text);
                    break;
                }
            }
        }
        return info;
    }

    /**
     * The first balanced {...} block of the text that holds the "PD" key, or null.
     */
    private static String findBlock(final String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        int start = text.indexOf('{');
        while (start >= 0) {
            // Depth counts braces from start, and the block ends where depth returns to zero; e.g.
            // "{a{b}c}" ends at its last brace. A block without "PD", or one left unbalanced, is
            // skipped. The search then resumes at the next '{' after start, which may lie inside
            // it, so nested blocks are also checked.
            int depth = 0;
            for (int i = start; i < text.length(); i++) {
                final char c = text.charAt(i);
                if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    final String block = text.substring(start, i + 1);
                    if (block.contains("\"PD\"")) {
                        return block;
                    }
                    break;
                }
            }
            start = text.indexOf('{', start + 1);
        }
        return null;
    }

    @Override
    public ArrayList<NumberEntry> getNumberEntries(final BbmcInfo info) {
        final ArrayList<NumberEntry> entries = new ArrayList<>();
        if (info == null || info.primaryNumber == null) {
            return entries;
        }
        // Falls back to the primary number alone when no list was parsed. The info's own entry
        // objects are returned, with displayText written onto them; e.g. label "Local" and number
        // "123" give "Local: 123", and an empty label gives just "123".
        final List<NumberEntry> numbers = info.numbers.isEmpty()
                ? java.util.Collections.singletonList(info.primaryNumber) : info.numbers;
        for (final NumberEntry entry : numbers) {
            entry.displayText = TextUtils.isEmpty(entry.label) ? entry.number : entry.label + ": " + entry.number;
            entries.add(entry);
        }
        return entries;
    }

    @Override
    public List<NumberEntry> getPhoneNumbers(final BbmcInfo info) {
        return getNumberEntries(info);
    }

    @Override
    public BbmcInfo getJoinInfo(final BbmcInfo info) {
        return info;
    }

    @Override
    public String getDialString(final BbmcInfo info) {
        return info == null ? null : info.dialString;
    }
}
