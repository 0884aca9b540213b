/*
 * Immutable pair naming one unmet requirement and the package it belongs to.
 */
package com.garrobex.concierge;

/**
 * One unmet dependency of the app: what is missing (name) in which group (a package).
 */
public class Dependency {

    private final String group;
    private final String name;

    Dependency(String group, String name) {
        this.group = group;
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }
}
