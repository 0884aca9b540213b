/*
 * Deletes handler attributes by applying one regex repeatedly until the text stops changing.
 */
package com.garrobex.common.html;

import java.util.regex.Pattern;

/**
 * Second pass: removes event handler attributes (onclick, onload...) from every tag.
 */
public class SecondPassHtmlFilter implements HtmlFilterChain.Filter {

    /**
     * Group 1 keeps the tag from < up to the handler; the \s+ before on leaves names such as
     * data-onx alone, and the value may be double-quoted, single-quoted or bare.
     */
    private static final Pattern HANDLER = Pattern.compile(
            "(<[^>]*?)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

    @Override
    public String filter(String html) {
        String previous;
        String result = html;
        // A tag may carry several handlers; each round removes one per tag.
        do {
            previous = result;
            // <a onclick="x" onload='y' href=z> becomes <a onload='y' href=z>, then <a href=z>;
            // every change shortens the text, so the loop ends.
            result = HANDLER.matcher(previous).replaceAll("$1");
        } while (!result.equals(previous));
        return result;
    }
}
