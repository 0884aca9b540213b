package com.garrobex.common.ui.util;

import android.text.TextUtils;

/**
 * Static wrappers only. The private constructor prevents instantiation.
 */
public final class Preconditions {

    private Preconditions() {}

    public static void checkNotNull(Object reference) {
        com.google.a.a.b.Z(reference);
    }

    public static void checkEquals(Object expected, Object actual) {
        com.google.a.a.b.h(expected, actual);
    }

    public static void checkNotEmptyString(String string) {
        // An empty string and a null string are treated alike by TextUtils.isEmpty.
        com.google.a.a.b.dG(!TextUtils.isEmpty(string));
    }

    public static void checkNotEmptyStringWithMessage(String string, Object msg) {
        com.google.a.a.b.b(!TextUtils.isEmpty(string), msg);
    }

}
