package com.garrobex.calendar.ui.viewevent.datasource;

import android.text.TextUtils;

import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class QuotedTextFormatter {

    /**
     * Format an array of strings into an HTML stored quoted text string
     *  - Nested blockquote format
     *  - Removes consecutive duplicate quotes
     *
     * QUOTE[0]<br/>
     * <blockquote>
     *     QUOTE[1]
     *     <blockquote>
     *         QUOTE[2]
     *     </blockquote>
     * </blockquote><br/>
     *
     * @param uniqueQuotes Array of string quotes (maybe contain duplicates)
     * @return HTML stored formatted string containing unique quoted texts
     */
    public static String format(final String[] uniqueQuotes) {
        Preconditions.checkNotNull(uniqueQuotes);
        com.google.common.base.Preconditions.checkArgument(uniqueQuotes.length > 0);

        String[] quotes = trimAndDedupe(uniqueQuotes);
        StringBuilder builder = new StringBuilder();

        // Input made only of null or blank strings leaves quotes empty, and the result is "".
        if (quotes.length > 0) {
            if (uniqueQuotes.length > 1) {
                builder.append(quotes[0]);
                builder.append("<br/>");

                // For ["a", "b", "c"] this gives a<br/>, then b's blockquote with c's nested
                // inside, then <br/>.
                appendBlockquote(builder, quotes, 1);

                builder.append("<br/>");
            } else {
                builder.append(quotes[0]);
            }
        }

        return builder.toString();
    }

    /**
     * Append a quote into a nested format
     *
     * @param builder StringBuilder object where it should be appended
     * @param quotes Array of string quotes
     * @param index Current index in the quotation
     */
    private static void appendBlockquote(StringBuilder builder, String[] quotes, int index) {
        // There is one recursion level per quote. Each closing tag is appended after the inner
        // ones, which keeps the nesting balanced.
        if (index < quotes.length) {
            builder.append("<blockquote")
                    .append(" style=\"margin-top: 10px; margin-bottom: 10px; margin-left: 5px; padding-left: 15px; border-left: 3px solid #ccc; \"")
                    .append(">");

            builder.append(quotes[index]);

            appendBlockquote(builder, quotes, index + 1); // Recursively add quote

            builder.append("</blockquote>");
        }
    }

    /**
     * Dedupe a quotes list to remove any consecutive duplicates
     *
     * @param quotes Possible string quotes
     * @return A non-consecutive quotes list (trimmed)
     */
    private static String[] trimAndDedupe(String[] quotes) {
        List<String> uniqueQuotes = new ArrayList<>(quotes.length);

        String previousQuote = null;
        for (String quote : quotes) {
            if (quote == null) {
                continue;
            }
            quote = quote.trim();

            // Blank and null entries are skipped without resetting previousQuote, so ["a", "", "
            // a"] collapses to ["a"]. ["a", "b", "a"] keeps all three.
            if (!TextUtils.isEmpty(quote)) {
                if (!quote.equals(previousQuote)) {
                    uniqueQuotes.add(quote);
                    previousQuote = quote;
                }
            }
        }

        return uniqueQuotes.toArray(new String[uniqueQuotes.size()]);
    }

}
