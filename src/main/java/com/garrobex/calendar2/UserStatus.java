package com.garrobex.calendar2;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.ParameterList;

/**
 * The X-YAHOO-USER-STATUS property of an event.
 */
public class UserStatus extends Property {

    public static final UserStatus TENTATIVE = new UserStatus.ConstantUserStatus("TENTATIVE");
    public static final UserStatus BUSY = new UserStatus.ConstantUserStatus("BUSY");
    public static final UserStatus FREE = new UserStatus.ConstantUserStatus("FREE");

    private String mValue;

    /**
     * Public, unlike EventStatus, so callers can create changeable instances besides the three
     * constants.
     */
    public UserStatus(String value) {
        super("X-YAHOO-USER-STATUS", PropertyFactoryImpl.getInstance());
        mValue = value;
    }

    public UserStatus(ParameterList parameters, String value) {
        super("X-YAHOO-USER-STATUS", parameters, PropertyFactoryImpl.getInstance());
        mValue = value;
    }

    @Override
    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public final String getValue() {
        return mValue;
    }

    @Override
    public void validate() throws net.fortuna.ical4j.model.ValidationException {
        // Any value is allowed in this X- property.
    }

    /**
     * Immutable instances of {@link UserStatus} static instances. Any attempts to
     * modify the state of this class will result in an unsupported operation
     * exception.
     */
    private static final class ConstantUserStatus extends UserStatus {

        private ConstantUserStatus(String value) {
            // Constants are built with new ParameterList(true) and throw on setValue, so the shared static
            // instances keep their value.
            super(new ParameterList(true), value);
        }

        @Override
        public void setValue(String value) {
            throw new UnsupportedOperationException("Cannot modify constant instances");
        }
    }
}
