package com.garrobex.telemetry.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garrobex.telemetry.DdtLog;
import com.garrobex.telemetry.errors.ErrorCodeException;

/**
 * Description:
 * The StructuredEventBuilder class provides an implementation of the Builder pattern to simplify the
 * creation of properly structured application Events.
 * The StructuredEventBuilder object builds upon the timed behavior defined in the
 * TimedEventBuilder class. It requires a category and an action, and supports the ability to
 * define optional fields of an event (label, value, source, property) that are meant to represent
 * common event field values such as the following:
 *
 * "{category:"App",  "action":"Download",  "label":"Gift"}":
 *   The actual event is that someone hit a downloaded button for the app gift.
 *
 * "{category:"App",  "action":"Download",  "label":"Gift",  "value":"5"}":
 *   The actual event is that someone hit a downloaded button for the app gift
 *   with a total of 5 downloads.
 *
 * "{category":"Widget",  "action":"Drag",    "label":"Gift"}":
 *   The actual event is that someone dragged the app gift widget on the home screen.
 */
public class StructuredEventBuilder extends TimedEventBuilder {

    protected String action;
    protected String category;
    protected String eventDesc;


    // Optional and not in the constructor
    private String label;
    private String source;
    private String property;
    private Object value;


    public StructuredEventBuilder(ApplicationInfo2 appInfo, String category, String action) {
        super(Event.EventType.STRUCTURED, appInfo);

        // Nulls become "" so that buildStructured reports them as -5 instead of failing on a null
        // dereference.
        this.action = (action == null) ? "" : action;
        this.category = (category == null) ? "" : category;
        // For example, category "app" and action "download" give "onAppDownload". If both are
        // empty, the result is just "on".
        this.eventDesc = "on" + capitalize(this.category) + capitalize(this.action);

        this.label = null;
        this.source = null;
        this.property = null;
        this.value = null;
    }

    /**
     * (optional) Add an event label to define the structured Event.
     */
    public StructuredEventBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * (optional) Add a source attribute to define the event source (such as a package name).
     */
    public StructuredEventBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * (optional) Add an optional property attribute label to the structured Event.
     */
    public StructuredEventBuilder setProperty(String property) {
        this.property = property;
        return this;
    }

    /**
     * (optional) Add a value for the structured Event.
     */
    public StructuredEventBuilder setValue(int value) {
        // The int is boxed, so value stays null until this is called and is then always an
        // Integer.
        this.value = value;
        return this;
    }

    /**
     * Validates this builders event (structured event) and base event
     *
     * @throws ErrorCodeException If error
     */
    @Override
    public EventBuilder build() throws ErrorCodeException {
        return buildStructured();
    }

    /**
     * Validates this builders event (structured event) and base event
     *
     * @throws ErrorCodeException If error
     */
    @Override
    public TimedEventBuilder buildTimed() throws ErrorCodeException {
        // TimedEventBuilder.build() dispatches to buildTimed(), so this override makes that path
        // run the structured checks too.
        return buildStructured();
    }

    public StructuredEventBuilder buildStructured() throws ErrorCodeException {
        // This must name super.buildTimed() explicitly, because an unqualified buildTimed() would
        // call the override above and recurse without end.
        super.buildTimed();

        // Validate that action and category are not null or empty - both are required
        if (this.action.isEmpty() || this.category.isEmpty()) {
            DdtLog.error("apiDDT", "StructedEvent action and category are requried");
            throw new ErrorCodeException(-5);
        }

        // Start this progression by setting the action field
        withAttribute("action", action);
        // next, set the category field for the attribute
        withAttribute("category", category);
        withAttribute("eventDesc", this.eventDesc);

        // then add the optional attributes that were defined (label, source, property, value)
        if (label != null) {
            withAttribute("label", label);
        }
        if( source != null){
            withAttribute("source", source);
        }
        if( property != null){
            withAttribute("property", property);
        }
        if (value != null) {
            withAttribute("value", value);
        }

        DdtLog.debug("apiDDT", "StructedEventBuilder  - Completed build");

        return this;
    }

    /**
     * Capitalize the first letter in a string.
     */
    private String capitalize(String val) {
        // Only the first character changes: "dOWN" becomes "DOWN" and "x" becomes "X".
        return (val == null || val.isEmpty()) ? "" :
                ("" + Character.toUpperCase(val.charAt(0)) + val.substring(1));
    }

    /**
     * Get all reserved attributes for this (structured) event type. The base reserved attributes
     * inherited from TimedEventBuilder and EventBuilder
     * are also included in the list. These reserved attributes can be lower case (ie. appname)
     *
     * @return List<String> of reservedAttributes reserved for this type of
     * event
     */
    @Override
    public List<String> getReservedAttributes() {

        // All of these are written by buildStructured, so callers may not set them directly.
        List<String> _reservedAttrs = Arrays.asList(

                "action".toLowerCase(),
                "category".toLowerCase(),
                "label".toLowerCase(),
                "source".toLowerCase(),
                "property".toLowerCase(),
                "value".toLowerCase(),
                "eventDesc".toLowerCase()
        );

        List<String> _baseReservedAttrs = super.getReservedAttributes();

        List<String> _tempList = new ArrayList<>(_reservedAttrs.size() +
                _baseReservedAttrs.size());
        _tempList.addAll(_reservedAttrs);
        _tempList.addAll(_baseReservedAttrs);

        DdtLog.verbose("apiDDT",
                "StructedEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" +
                        _tempList.size());

        return _tempList;
    }
}
