/*
 * Wraps a category's colour value, which is set once and only read afterwards.
 */
package com.garrobex.message.service;

/**
 * A category that messages and events can be tagged with, shown by its colour.
 */
public class CategoryValue {

    private final int color;

    public CategoryValue(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
