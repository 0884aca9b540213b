/*
 * Rewrites the scheme in href and src values with one case-insensitive regex replacement, leaving
 * the rest of the value in place.
 */
package com.garrobex.common.html;

import java.util.regex.Pattern;

/**
 * Third pass: neutralises script URLs (javascript:, vbscript:) in href and src attributes.
 */
public class ThirdPassHtmlFilter implements HtmlFilterChain.Filter {

    private static final Pattern SCRIPT_URL = Pattern.compile(
            "\\b(href|src)\\s*=\\s*([\"']?)\\s*(javascript|vbscript)\\s*:", Pattern.CASE_INSENSITIVE);

    @Override
    public String filter(String html) {
        // href = "JavaScript:go()" becomes href="#go()": the spaces around = are dropped and the
        // quote is kept.
        return SCRIPT_URL.matcher(html).replaceAll("$1=$2#");
    }
}
