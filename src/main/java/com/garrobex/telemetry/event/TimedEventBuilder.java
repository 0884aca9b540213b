package com.garrobex.telemetry.event;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garrobex.telemetry.DdtLog;
import com.garrobex.telemetry.errors.ErrorCodeException;

/**
 * Description:
 * TimedEventBuilder is a specialized subclass of EventBuilder that provides
 * the ability to capture timing attributes of an event when using pause() and resume()
 * during an event
 */
public abstract class TimedEventBuilder extends EventBuilder {

    /**
     * A value of -1 means not set. Times come from SystemClock.elapsedRealtime(), so they count
     * from boot, not from the Unix epoch, and clock changes do not affect them.
     */
    protected long startTime;
    protected long endTime;
    protected long pauseStart;
    protected long duration;
    protected boolean paused;

    protected TimedEventBuilder(Event.EventType type, ApplicationInfo2 appInfo){
        super(type, appInfo);

        this.startTime = -1;
        this.endTime = -1;
        this.pauseStart = -1;
        this.duration = 0;
        // The builder starts paused, so the first resume() begins timing.
        this.paused = true;
    }

    /**
     * Resume the event, capturing the event start/resume time.
     *
     * @return Returns the builder for chaining with other TimedEventBuilder
     * methods.
     */
    public final TimedEventBuilder resume() {
        // Start time is set only if timer has not been started
        if (paused) {
            // The first resume sets startTime. Later resumes mark the start of a new running span
            // in pauseStart, leaving startTime at the first start.
            if (startTime == -1) {
                startTime = SystemClock.elapsedRealtime();
            } else {
                pauseStart = SystemClock.elapsedRealtime();
            }
            paused = false;

        }
        return this;
    }

    /**
     * Pause the event, capturing the event end/pause time.
     *
     * @return Returns the builder for chaining with other TimedEventBuilder methods.
     */
    public final TimedEventBuilder pause() {
        // Ending the timer if it has not been ended already
        if (!paused) {
            endTime = SystemClock.elapsedRealtime();
            // Adds only the span that has just ended, so the time spent paused is excluded.
            accumulateDuration();
            paused = true;
        }
        return this;
    }

    /**
     * Validates this builders event (timed event) and base event
     *
     * @throws ErrorCodeException If error
     */
    @Override
    public EventBuilder build() throws ErrorCodeException {
        // Delegating lets a subclass override buildTimed() and still be reached through build().
        return buildTimed();
    }

    /**
     * Validates the base event via EventBuilder.build() and then sets the timed event attributes
     *
     * @throws ErrorCodeException if the base event is invalid
     */
    public TimedEventBuilder buildTimed() throws ErrorCodeException {
        // Run super's build method

        super.build();
        // Make sure that the start time was set, otherwise don't set the rest
        if (startTime != -1) {

            // if the timer is still running, update end and total time now
            if (!paused) {
                // Closes the running span so that the duration includes the time up to the build.
                endTime = SystemClock.elapsedRealtime();
                accumulateDuration();
            }

            // Set the timing attributes
            event.setAttribute("eventStart", startTime);
            // eventEnd is the latest stop time, and eventDuration is the sum of running spans
            // only.
            event.setAttribute("eventEnd", endTime);
            event.setAttribute("eventDuration", duration);

        }
        DdtLog.debug("apiDDT", "TimedEventBuilder  - Completed build");
        return this;
    }

    /**
     * Adds the time since the latest start/resume to the duration
     */
    private void accumulateDuration() {
        // Use the latest start time
        if (pauseStart != -1) {
            // Example: a start at 1000 and a pause at 1500 give a duration of 500. A resume at
            // 2000 and a pause at 2300 then add 300, for a total of 800.
            duration += endTime - pauseStart;
        } else if (startTime != -1) {
            duration += endTime - startTime;
        }
    }


    /**
     * Get all reserved attributes for this (timed) event type. The base reserved attributes
     * inherited from EventBuilder
     * are also included in the list. These reserved attributes can be lower case (ie. appname)
     *
     * @return List<String> of reservedAttributes reserved for this type of
     * event
     */
    @Override
    public List<String> getReservedAttributes() {

        // These are set by buildTimed after validation, so callers may not set them directly.
        List<String> _reservedAttrs = Arrays.asList(

                "eventStart".toLowerCase(),
                "eventEnd".toLowerCase(),
                "eventDuration".toLowerCase()
        );

        List<String> _baseReservedAttrs = super.getReservedAttributes();

        List<String> _tempList = new ArrayList<>(_reservedAttrs.size() +
                _baseReservedAttrs.size());
        _tempList.addAll(_reservedAttrs);
        _tempList.addAll(_baseReservedAttrs);

        DdtLog.verbose("apiDDT",
                "TimedEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" +
                        _tempList.size());

        return _tempList;
    }
}
