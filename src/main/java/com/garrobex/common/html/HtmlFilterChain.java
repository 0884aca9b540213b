/*
 * Feeds an HTML string through Filter implementations in list order, each output becoming the next
 * input; the three pass filters implement that interface.
 */
package com.garrobex.common.html;

import java.util.List;

/**
 * Runs HTML through a list of filters, each one taking the previous one's output.
 */
public final class HtmlFilterChain {

    /**
     * One pass over an HTML document.
     */
    public interface Filter {
        String filter(String html);
    }

    private HtmlFilterChain() {
    }

    /**
     * Null stays null; the filters run in list order.
     */
    public static String apply(String html, List<Filter> filters) {
        String result = html;
        // A null document skips every filter, so filters never receive null; an empty list returns
        // the input unchanged.
        if (result != null) {
            for (Filter filter : filters) {
                result = filter.filter(result);
            }
        }
        return result;
    }
}
