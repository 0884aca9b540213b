package com.garrobex.calendar2;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.ParameterList;

/**
 * The X-YAHOO-EVENT-STATUS property of an event.
 */
public class EventStatus extends Property {

    /**
     * Event status is tentative
     */
    public static final EventStatus TENTATIVE = new EventStatus.ConstantEventStatus("TENTATIVE");
    /**
     * Event status is busy
     */
    public static final EventStatus BUSY = new EventStatus.ConstantEventStatus("BUSY");
    /**
     * Event status is free
     */
    public static final EventStatus FREE = new EventStatus.ConstantEventStatus("FREE");

    private String mValue;

    /**
     * The constructor is private, so the three constants are the only instances. The nested
     * ConstantEventStatus can still call it.
     */
    private EventStatus(ParameterList parameters, String value) {
        super("X-YAHOO-EVENT-STATUS", parameters, PropertyFactoryImpl.getInstance());

        mValue = value;
    }

    @Override
    public void setValue(String value) {
        mValue = value;
    }

    /**
     * final, so no subclass can report a value other than mValue.
     */
    @Override
    public final String getValue() {
        return mValue;
    }

    @Override
    public void validate() throws net.fortuna.ical4j.model.ValidationException {
        // Any value is allowed in this X- property.
    }

    /**
     * Immutable instances of {@link EventStatus} static instances. Any
     * attempts to modify the state of this class will result in an
     * unsupported operation exception.
     */
    private static final class ConstantEventStatus extends EventStatus {

        private ConstantEventStatus(String value) {
            // Constants are built with new ParameterList(true) and refuse setValue, because they are shared
            // static instances.
            super(new ParameterList(true), value);
        }

        @Override
        public void setValue(String value) {
            throw new UnsupportedOperationException("Cannot modify constant instances");
        }
    }
}
