/*
 * Thin wrappers over Guava's Preconditions that return nothing when a check passes. Failed null
 * checks throw NullPointerException, and failed argument checks throw IllegalArgumentException.
 */
package com.garrobex.common.ui.util;

import android.text.TextUtils;

public final class Preconditions {

    private Preconditions() {}

    public static void checkNotNull(Object reference) {
        com.google.common.base.Preconditions.checkNotNull(reference);
    }

    public static void checkNotNull(Object reference, Object errorMessage) {
        com.google.common.base.Preconditions.checkNotNull(reference, errorMessage);
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one fails this check.
     */
    public static void checkNotEmptyString(String string) {
        com.google.common.base.Preconditions.checkArgument(!TextUtils.isEmpty(string));
    }

    public static void checkNotEmptyStringWithMessage(String string, Object msg) {
        com.google.common.base.Preconditions.checkArgument(!TextUtils.isEmpty(string), msg);
    }

    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    /**
     * The template's %s placeholders are filled from args by Guava.
     */
    public static void checkArgument(boolean expression, String template, Object... args) {
        com.google.common.base.Preconditions.checkArgument(expression, template, args);
    }

}
