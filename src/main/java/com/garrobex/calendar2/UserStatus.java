package com.garrobex.calendar2;

import a.a.a.b.ab;
import a.a.a.b.ad;
import a.a.a.b.y;

/**
 * The X-YAHOO-USER-STATUS property of an event.
 */
public class UserStatus extends ab {

    public static final UserStatus TENTATIVE = new UserStatus.ConstantUserStatus("TENTATIVE");
    public static final UserStatus BUSY = new UserStatus.ConstantUserStatus("BUSY");
    public static final UserStatus FREE = new UserStatus.ConstantUserStatus("FREE");

    private String mValue;

    /**
     * Public, unlike EventStatus, so callers can create changeable instances besides the three
     * constants.
     */
    public UserStatus(String value) {
        super("X-YAHOO-USER-STATUS", ad.aqc());
        mValue = value;
    }

    public UserStatus(y parameters, String value) {
        super("X-YAHOO-USER-STATUS", parameters, ad.aqc());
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

    /**
     * Immutable instances of {@link UserStatus} static instances. Any attempts to
     * modify the state of this class will result in an unsupported operation
     * exception.
     */
    private static final class ConstantUserStatus extends UserStatus {

        private ConstantUserStatus(String value) {
            // Constants are built with new y(true) and throw on setValue, so the shared static
            // instances keep their value.
            super(new y(true), value);
        }

        @Override
        public void setValue(String value) {
            throw new UnsupportedOperationException("Cannot modify constant instances");
        }
    }
}
