/*
 * Strips elements from an HTML string with two regex passes: paired elements together with their
 * content first, then any lone or self-closing opening tags left over.
 */
package com.garrobex.common.html;

import java.util.regex.Pattern;

/**
 * First pass: drops the elements that run or embed content (script, iframe, object, embed,
 * applet), with whatever they enclose.
 */
public class FirstPassHtmlFilter implements HtmlFilterChain.Filter {

    /**
     * The \b after the name keeps longer tag names such as <objective> from matching.
     */
    private static final Pattern ENCLOSING = Pattern.compile(
            "<(script|iframe|object|applet)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SINGLE = Pattern.compile(
            "<(script|iframe|object|applet|embed)\\b[^>]*/?>", Pattern.CASE_INSENSITIVE);

    @Override
    public String filter(String html) {
        // Order matters: removing lone tags first would leave enclosed text behind; this order
        // turns <p>a<script>x()</script>b</p> into <p>ab</p>.
        return SINGLE.matcher(ENCLOSING.matcher(html).replaceAll("")).replaceAll("");
    }
}
