package com.garrobex.common.utils;

/**
 * A read-only map of string keys to string values.
 */
public interface StringMap {
    /** The value stored under the key, or null. */
    String get(String key);
}
