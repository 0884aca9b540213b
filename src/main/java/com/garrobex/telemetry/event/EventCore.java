package com.garrobex.telemetry.event;

import android.os.RemoteException;
import android.os.UserHandle;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.telemetry.DdtLog;
import com.garrobex.telemetry.DdtManager;
import com.garrobex.telemetry.ResultCode;
import com.garrobex.telemetry.TelemetryEvent;

/**
 * Description:
 * The EventCore encapsulates a TelemetryEvent holding the attributes of an event,
 * and sends it to the Telemetry service.
 */
public class EventCore {

    protected TelemetryEvent attributes;
    protected Event.EventType type;
    protected long lastSendTime;

    /**
     * appInfo is not used here. The builder writes the app name and version as attributes during
     * build().
     */
    protected EventCore(Event.EventType type, ApplicationInfo2 appInfo) {
        // Attributes live in a TelemetryEvent keyed by the flagged type id. This is the object
        // passed to DdtManager on send.
        attributes = new TelemetryEvent(type.getId() | 0x40000000);
        this.type = type;
        lastSendTime = 0;
    }

    /**
     * Set the attribute for this event.
     *
     * @param key   The name of the attribute
     * @param value The value of the attribute. Can be any Value Object accepted by the Telemetry
     *              converter:
     *              <ul>
     *              <li>String</li>
     *              <li>Boolean</li>
     *              <li>Character</li>
     *              <li>Short</li>
     *              <li>Integer</li>
     *              <li>Long</li>
     *              <li>Float</li>
     *              <li>Double</li>
     *              </ul>
     */
    public void setAttribute(String key, Object value) {

        attributes.setAttribute(key, value);
    }

    /**
     * Returns the value for a provided attribute keys.
     *
     * @param key String to use as the attribute key
     * @return The attribute value, or null if the attribute doesn't exist.
     */
    public Object getAttribute(String key) {
        return attributes.getAttribute(key);
    }

    /**
     * Sends the event to the current user.
     *
     * @throws RemoteException
     */
    protected ResultCode sendDefault() throws RemoteException {
        return send(null);
    }

    /**
     * Sends the event.
     *
     * @throws RemoteException
     * @param targetUser {@link android.os.UserHandle} object for user we are sending to.
     */
    protected ResultCode send(UserHandle targetUser) throws RemoteException {

        ResultCode result;

        try {

            // The stamp is taken on each call, so resending the same event carries a fresh "time".
            stampTime();
            result = (targetUser == null) ?
                    DdtManager.sendEvent(attributes) :
                    DdtManager.sendEvent(attributes, targetUser);

            // Updated only after sendEvent returns normally. A RemoteException leaves the previous
            // value, or 0 if the event was never sent.
            lastSendTime = System.currentTimeMillis();
            return result;

        } catch (RemoteException e) {
            DdtLog.error("apiDDT", "Could not send Telemetry Event", e);
            // The exception is logged and then rethrown, so callers such as trySend still see it.
            throw e;
        }
    }

    /**
     * return the Java string representation of this event
     */
    @Override
    public String toString() {

        // Return a user helpful string representing the values used by this
        // event

        String eventString = "";
        JSONObject jsonAttributes = new JSONObject();

        Map<String, Object> keys = attributes.getAttributes();
        Set<String> set = keys.keySet();

        for (String key : set) {
            try {
                // A value that JSON cannot encode is logged and left out, so the string may show
                // fewer keys than the event holds.
                jsonAttributes.put(key, keys.get(key));
            } catch (JSONException je) {
                DdtLog.info("apiDDT", "Could not JSON encode key=" + key
                    + ", value=" + keys.get(key));
            }
        }

        try {
            // Add 4 spaces per indentation for easier viewing

            eventString = jsonAttributes.toString(4);
        } catch (JSONException je) {
            DdtLog.error("apiDDT", "Could not encode Event", je);
        }

        // This is an empty string if the whole object could not be encoded.
        return eventString;
    }

    /**
     * Stamps the event with the current Unix time in milliseconds.
     */
    private void stampTime() {
        long now = System.currentTimeMillis();
        // Stored as a decimal string of milliseconds, not as a number. "time" is a reserved key.
        attributes.setAttribute("time", String.valueOf(now));

    }

    /**
     * Gets all attributes in a EventCore object
     * @return <code>Map<String, Object></code>
     */
    public Map<String, Object> getAttributes() {
        return attributes.getAttributes();
    }

}
