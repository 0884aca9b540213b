package com.garrobex.telemetry.event;

import android.os.RemoteException;
import android.os.UserHandle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.telemetry.DdtLog;
import com.garrobex.telemetry.ResultCode;
import com.garrobex.telemetry.errors.ErrorCodeException;

/**
 * Description:
 * An EventBuilder object is the primary builder object used to define Telemetry Events
 * in an application.
 * The EventBuilder defines methods that developers use to add attributes to an application event (Event).
 * All attributes that are added to an Event are expressed as
 * name / value pairs.
 * The "build()" method validates the attributes of the event and sets the reserved attributes.
 * If the Event is invalid, an ErrorCodeException is thrown.
 * The "send(UserHandle userHandle)" method will transfer a built event to the underlying system
 * so that it can be processed by the Telemetry Service. Events that were not built are not sent.
 * The "trySend()" method is a convenience method that sends a built event to the current user.
 * A boolean is returned to indicate whether the operation was successful.
 */
public class EventBuilder {

    protected EventCore event;

    /**
     * Copied from the ApplicationInfo2 at construction and written into the event only during
     * build().
     */
    private String appName;  		// fixed for a given application
    private String appVersion;      // fixed for a given application
    private String eventId; 		// callback name of the event type


    private String funnel = null;
    private Integer funnelStep = null;
    private Boolean funnelExited = null;
    private boolean built = false;

    /**
     * The callback name of the type becomes the "eventid" attribute.
     */
    protected EventBuilder(Event.EventType type, ApplicationInfo2 appInfo) {

        this.appName = appInfo.getAppName();
        this.appVersion = appInfo.getAppVersion();
        this.eventId = type.getCallbackName();

        event = new EventCore(type, appInfo);
    }

    /**
     * Add an attribute to the application event. Null values are ignored.
     */
    public EventBuilder withAttribute(String key, Object val) {
        // Skipping null values means a null appName or appVersion leaves the key absent, which
        // build() then reports as -2 or -3.
        if (val != null) {
            event.setAttribute(key, val);
        }
        return this;
    }

    /**
     * This method sends a built event to the current user.
     * @return True if event was sent successfully
     */
    public final boolean trySend() throws RemoteException {
        // Sending to null goes to sendDefault(). An unbuilt event yields INVALID, and this method
        // returns the negation of its isError().
        return !send(null).isError();
    }

    /**
     * Send an event to the Telemetry Service. If the event hasn't been validated,
     * Invalid is returned
     */
    public ResultCode send(UserHandle targetUser) throws RemoteException {
        // Nothing reaches the service until build() has succeeded.
        return !built ? ResultCode.INVALID :
                (targetUser == null ? event.sendDefault() : event.send(targetUser));
    }

    @Override
    public String toString() {
        return event.toString();
    }

    /**
     * This method validates that the reserved attributes were not set and all
     * attributes are valid JSON if they are JSON objects
     * @throws ErrorCodeException On error
     */
    private void validateReservedAttributes() throws ErrorCodeException {
        List<String> reserved = this.getReservedAttributes();

        Map<String, Object> keys = event.getAttributes();

        if (keys != null) {
            Set<String> set = keys.keySet();
            for (String key : set) {
                // Values are checked through their string form. Any value whose text starts with
                // "{" and ends with "}" must parse as a JSON object, so "{a}" fails with -5 while
                // "{}" passes.
                String value = String.valueOf(keys.get(key));
                // Keys compare case-insensitively, so "AppName" and "TIME" are rejected with -8
                // just like "appname" and "time".
                if (reserved.contains(key.toLowerCase())) {
                    DdtLog.error("apiDDT",
                            "Event is invalid: A reserved attribute was set on the event. " +
                            "This is not allowed.");
                    throw new ErrorCodeException(-8);
                } else if (isJsonObject(value)) {
                    try {
                        new JSONObject(value);
                    } catch (final JSONException e) {
                        DdtLog.error("apiDDT", "value " + value + " is not valid JSON");
                        throw new ErrorCodeException(-5);
                    }
                }
            }
        }
    }

    /**
     * Verifies if the string is a JSON object
     * @param value the string to validate
     * @return Is value a JSON object string or not
     */
    private boolean isJsonObject(final String value) {
        return (value != null && value.startsWith("{") && value.endsWith("}"));
    }

    /**
     * Validate attributes of event and set reserved attributes
     */
    public EventBuilder build() throws ErrorCodeException {

        // Validation must run before the reserved keys are written, or the builder's own values
        // would trip the -8 check. Once a build has written them, calling build() again on the
        // same builder fails with -8.
        validateReservedAttributes();
        setReservedAttributes();

        // The builder's own values are read back here, so an empty or absent app name or version
        // fails only at this point.
        final String _appName = (String) event.getAttribute("appname");

        if (_appName == null || _appName.isEmpty()) {
            DdtLog.error("apiDDT",
                    "Event is invalid: Null or empty application name in event");
            throw new ErrorCodeException(-2);
        }

        final String _appVersion = (String) event.getAttribute("appversion");

        if (_appVersion == null || _appVersion.isEmpty()) {
            DdtLog.error("apiDDT",
                    "Event is invalid: Null or empty application version in event");
            throw new ErrorCodeException(-3);
        }

        final Boolean _funnelExited = (Boolean)
                event.getAttribute("funnelExited");

        final Integer _funnelstep =
                (Integer) event.getAttribute("funnelstep");

        final String _funnel = (String) event.getAttribute("funnel");

        // Funnel rules: a name may not be empty, a step needs a name, and an exit flag needs both
        // a name and a step. All of these fail with -6.
        if (_funnel != null && _funnel.isEmpty()) {
            DdtLog.error("apiDDT",
                    "Event is invalid: The funnel name is empty in event");
            throw new ErrorCodeException(-6);

        } else if (_funnelstep != null && _funnel == null) {
            DdtLog.error("apiDDT",
                    "Event is invalid: The funnel step was set, but funnel name is not set or is " +
                    "empty in event");
            throw new ErrorCodeException(-6);

        } else if (_funnelExited != null && (_funnel == null || _funnelstep == null)) {
            DdtLog.error("apiDDT",
                    "Event is invalid: Funnel exited is set but funnel name or step is not");
            throw new ErrorCodeException(-6);
        }

        built = true;
        return this;
    }

    /**
     * This method sets the all reserved attributes for an event
     */
    private void setReservedAttributes() {

        // set reserved attributes
        withAttribute("appname", this.appName);
        withAttribute("appversion", this.appVersion);
        withAttribute("eventid", this.eventId);

        if (this.funnel != null)
            withAttribute("funnel", this.funnel);

        if (this.funnelStep != null)
            withAttribute("funnelstep", this.funnelStep);

        if (this.funnelExited != null)
            withAttribute("funnelExited", this.funnelExited);

        DdtLog.debug("apiDDT",
                "EventBuilder - Completed setReservedAttributesOnEvent");
    }

    /**
     * Get all reserved attributes. Provides list of all reserved attributes for a given eventType.
     * These reserved attributes can be lower case (ie. appname)
     * @return List<String> of reservedAttributes reserved for this type of
     * event
     */
    public List<String> getReservedAttributes() {

        // The reserved names listed here are held in lower case, because validation compares them
        // against lower-cased keys.
        List<String> _reservedAttrs = Arrays.asList(

                "appname".toLowerCase(),
                "appversion".toLowerCase(),
                "eventid".toLowerCase(),
                "time".toLowerCase(),
                "funnel".toLowerCase(),
                "funnelstep".toLowerCase()
        );
        DdtLog.verbose("apiDDT",
                "EventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" +
                        _reservedAttrs.size());

        return _reservedAttrs;
    }
}
