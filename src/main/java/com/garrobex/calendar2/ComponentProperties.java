/*
 * Reads one property of an ical4j component as a string, giving null when the property is absent,
 * with shortcuts for SUMMARY and UID.
 */
package com.garrobex.calendar2;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

/**
 * Reads the value of a named property of an iCalendar component.
 */
public class ComponentProperties {

    /** The property's value, or null when the component has no such property. */
    public static String getPropertyValue(Component component, String name) {
        Property property = component.getProperty(name);
        return property == null ? null : property.getValue();
    }

    public static String getSummary(Component component) {
        // Null when the component has no SUMMARY; the same holds for UID below.
        return getPropertyValue(component, Property.SUMMARY);
    }

    public static String getUid(Component component) {
        return getPropertyValue(component, Property.UID);
    }
}
