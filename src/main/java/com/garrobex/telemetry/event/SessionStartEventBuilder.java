package com.garrobex.telemetry.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garrobex.telemetry.DdtLog;
import com.garrobex.telemetry.errors.ErrorCodeException;

/**
 * Description:
 * SessionStartEventBuilder is a specialized subclass of EventBuilder that provides
 * methods and properties to define SessionStart event attributes, such as an optional timeout.
 * The methods contained in this class are more specific to SessionStart-Events,
 * and do not replicate the ones already defined within the EventBuilder class itself.
 */
public class SessionStartEventBuilder extends EventBuilder {

    /**
     * Null means no timeout was requested, and then no "timeout" attribute is added.
     */
    private Long timeout;
    public SessionStartEventBuilder setTimeout(long timeout){
        this.timeout = timeout;
        return this;
    }

    /**
     * Constructor.
     * @param appInfo The ApplicationInfo for the current library (The apk importing this library)
     */
    public SessionStartEventBuilder(ApplicationInfo2 appInfo) {
        super(Event.EventType.SESSION_START, appInfo);
        timeout = null;
    }

    /**
     * Get all reserved attributes for this (SessionStart) event type. The base reserved attributes
     * inherited from EventBuilder
     * are also included in the list. These reserved attributes can be lower case (ie. appname)
     * @return List<String> of reservedAttributes reserved for this type of
     * event
     */
    @Override
    public List<String> getReservedAttributes() {

        // "timeout" is reserved so that callers cannot set it through withAttribute. Only
        // setTimeout reaches the event.
        List<String> _reservedAttrs = Arrays.asList(
                "timeout".toLowerCase()
        );

        List<String> _baseReservedAttrs = super.getReservedAttributes();

        List<String> _tempList = new ArrayList<>(_reservedAttrs.size() +
                _baseReservedAttrs.size());
        _tempList.addAll(_reservedAttrs);
        _tempList.addAll(_baseReservedAttrs);

        DdtLog.verbose("apiDDT",
                "SessionStartEventBuilder.getReservedAttributes()  - # Total Reserved " +
                        "Attributes=" + _tempList.size());

        return _tempList;
    }

    /**
     * Validates this builders event (SessionStart event) and base event
     *
     * @throws ErrorCodeException If error
     */
    @Override
    public EventBuilder build() throws ErrorCodeException {
        // Delegating here means a plain build() on this type also runs the timeout checks.
        return buildSessionStart();
    }
    /**
     * Validates sessionStart event and base event
     *
     * @throws ErrorCodeException If error
     */
    public SessionStartEventBuilder buildSessionStart() throws ErrorCodeException {
        // Validate base event
        super.build();

        // A negative timeout is rejected with -7. This check runs after the base build has already
        // passed.
        if(timeout != null && (timeout < 0 || timeout > Long.MAX_VALUE)) {
            DdtLog.error("apiDDT", "Event is invalid: A timeout was set, but the " +
                    "value is negative or over max allowed in event");
            throw new ErrorCodeException(-7);
        }

        if(timeout != null){
            // Set after super.build(), because "timeout" is reserved and would otherwise fail the
            // reserved-key check with -8.
            event.setAttribute("timeout", timeout);
        }

        DdtLog.debug("apiDDT", "SessionStartEventBuilder  - Completed build");

        return this;
    }
}
