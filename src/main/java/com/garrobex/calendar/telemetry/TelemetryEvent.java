/*
 * Extends the structured event builder so that every field set on an event is also appended to
 * readable text. Each overridden setter and withAttribute writes name, colon and value, then a
 * newline and tab, before delegating to the parent builder. getLog returns that text without the
 * final separator.
 */
package com.garrobex.calendar.telemetry;

import com.garrobex.telemetry.event.EventBuilder;
import com.garrobex.telemetry.event.StructuredEventBuilder;
import com.garrobex.telemetry.event.ApplicationInfo2;

public class TelemetryEvent extends StructuredEventBuilder {

    /**
     * Shared by all events and read from TelemetryUtils when this class is initialized.
     */
    private static final ApplicationInfo2 tracker = TelemetryUtils.telemetryLogger;
    protected final StringBuilder log = new StringBuilder();

    public TelemetryEvent(String source, String category, String action){
        super(tracker, category, action);
        // Called before the appends below, so source is the first log entry, ahead of category and
        // action.
        setSource(source);
        log.append("category").append(':').append(category).append("\n\t");
        log.append("action").append(':').append(action).append("\n\t");
    }

    @Override
    public StructuredEventBuilder setLabel(String label) {
        log.append("label").append(':').append(label).append("\n\t");
        return super.setLabel(label);
    }

    @Override
    public StructuredEventBuilder setSource(String source) {
        log.append("source").append(':').append(source).append("\n\t");
        return super.setSource(source);
    }

    @Override
    public StructuredEventBuilder setProperty(String property) {
        log.append("property").append(':').append(property).append("\n\t");
        return super.setProperty(property);
    }

    @Override
    public StructuredEventBuilder setValue(int value) {
        log.append("value").append(':').append(value).append("\n\t");
        return super.setValue(value);
    }

    /**
     * Stored as ordinary attributes, so the value also reaches the log through withAttribute.
     */
    public StructuredEventBuilder setEventHash(String eventHash){
        withAttribute("eventHash", eventHash);
        return this;
    }

    public StructuredEventBuilder setInstanceHash(int instanceHash){
        withAttribute("instanceHash", instanceHash);
        return this;
    }

    @Override
    public EventBuilder withAttribute(String name, Object value) {
        log.append(name).append(':').append(value).append("\n\t");
        return super.withAttribute(name, value);
    }

    /**
     * Deletes the last two characters from the buffer itself. The constructor always writes
     * entries, so a separator is there to remove; for example, text ending "action:CLICKED" plus
     * newline and tab ends at "action:CLICKED".
     */
    public String getLog(){
        int len = log.length();
        log.delete(len-"\n\t".length(), len);
        return log.toString();
    }

}
