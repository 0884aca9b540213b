/*
 * Lets the user pick a meeting start time from suggestions built out of free/busy data for the
 * organizer and invitees, over an eight-day window that starts at the chosen day's midnight.
 * onCreate reads the intent extras, works out the working-hour slot bounds and the query range,
 * registers a broadcast receiver and asks CalendarSyncRequester for data. The receiver slices each
 * returned availability string into per-day maps and, once enough data is present, calls
 * showSuggestions. That method runs findMeetingTimes for the chosen day and findFutureSuggestions
 * for the other weekdays, and fills two SuggestedTimesAdapter lists. Picking a row, or changing
 * the duration, writes the new start and end into the result intent. All times are handled as
 * 30-minute slots, 48 per day, with one availability character per slot.
 */
package com.garrobex.calendar.availability;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.common.logging.Logger;
import com.garrobex.g.profilesync.CalendarSyncRequester;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AvailabilityActivity extends Activity implements AdapterView.OnItemClickListener {

    // STRINGS
    private static final String AVAIL_ACTIVITY_TAG = "AvailabilityActivity";

    /**
     * Meeting lengths in milliseconds, in spinner order: 30, 60, 90, 120 and 180 minutes. The
     * duration listener indexes this array by spinner position, so it must stay aligned with the
     * entries of the duration array resource used in setupDurationSpinner.
     */
    private static final long[] meetingDurations = {
            30L * 60L * 1000L,
            60L * 60L * 1000L,
            90L * 60L * 1000L,
            120L * 60L * 1000L,
            180L * 60L * 1000L};

    // UI
    SuggestedTimesAdapter suggestedTimesAdapter, futureTimesAdapter;
    ListView suggestedTimesList;
    ListView futureTimesList;
    LinearLayout loadedLayout;
    ProgressBar progressBar;
    Spinner durationSpinner;
    TextView selectedStartDate;

    // STATS

    // slots of the working day, 30 minutes each
    private int startSlot;
    /**
     * Holds the working-hours start slot taken from preferences. startSlot may later be pushed
     * past the current time when the chosen day is today, so the other days are searched from this
     * value instead.
     */
    private int futureStartSlot;
    /**
     * Last slot index at which a meeting may start, because the search loops use <=. It is rounded
     * up from the working-hours end, so 1700 gives 17 hours, or slot 34.
     */
    private int endSlot;

    private final int hoursPerDay = 24;
    /**
     * 48 slots per day. This is also the length of one day's availability string, and the receiver
     * uses it to slice each backend string into days.
     */
    private final int slotsPerDay = hoursPerDay * 2;
    private final long slotLength = 30L * 60L * 1000L; // 30 minutes in ms, backend works and responds in 30 min slots


    // DATA
    private ArrayList noDataAttendees; // emails of invitees who backend has no data on
    private String organizerEmail;
    private String accountType;
    private ArrayList emailList; // invitee emails
    private HashMap<String,String> emailNamesMap; // name lookup for emails with <email,name>
    // start and end milliseconds for availability query
    private Calendar startDay; // selected day at midnight
    /**
     * This is the exact instant passed in (or now), not midnight. It is also the start of the
     * range returned when the duration changes.
     */
    private long startMillis; // number of millis since epoch
    private long rangeStart; // in millis
    private long rangeEnd; // in millis
    /**
     * Sets both the length of the query range and how many 48-character chunks the receiver reads
     * from each attendee's string.
     */
    private final int numDays = 8; // total number of days for availability
    private long meetingDuration; // user selected meeting length
    /**
     * Meeting duration in whole slots, rounded up, so 90 minutes gives 3. It is also read by
     * getConflictingAttendees for the length of the window it checks.
     */
    private int numSlots;

    // used to account for users whose data is not loaded into the backend
    private int attendeesWithDataCount;

    // organizer data is keyed by day, invitee data by millis of the day with an inner map of email to avail string
    private Map<Calendar,String> organizerAvailDataMap;
    /**
     * Outer key is the day's midnight in millis, computed by the receiver as startDay plus the day
     * index. showSuggestions looks up the first day with startDay.getTimeInMillis(), which yields
     * the same value.
     */
    private Map<Long,Map<String, String>> inviteesAvailDataMap;

    // contains suggestions
    private Set<Pair<Long,Integer>> topSuggestions;
    /**
     * A LinkedHashSet keeps the sorted order and drops duplicate pairs. The adapter and
     * onItemClick each copy the same set into a list, so a clicked position maps to the same pair
     * in both.
     */
    private Set<Pair<Long,Integer>> futureSuggestions;

    // listener for meeting duration spinner
    private final AdapterView.OnItemSelectedListener durationSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Logger.info(AVAIL_ACTIVITY_TAG,"onItemSelected() from the duration spinner...");
                    // The spinner starts at position 1, which equals the default meetingDuration
                    // set in onCreate. So the first selection callback changes nothing and sends
                    // no second request.
                    long newDuration = meetingDurations[position];
                    if (newDuration != meetingDuration) {
                        meetingDuration = newDuration;
                        // Rounds up to whole slots. For example, 5,400,000 ms / 1,800,000 ms = 3
                        // slots, and any length that is not a multiple of 30 minutes gains a
                        // partial slot.
                        int newSlots = (int) Math.ceil(newDuration / (double) slotLength);
                        numSlots = newSlots;
                        // The old suggestions are hidden behind the progress bar until the
                        // receiver brings data back and showSuggestions rebuilds both lists with
                        // the new numSlots.
                        progressBar.setVisibility(View.VISIBLE);
                        loadedLayout.setVisibility(View.GONE);
                        // The result is set now, so leaving through the up button still returns
                        // the new duration, anchored at startMillis.
                        returnSelectedRange(startMillis, startMillis + meetingDuration);
                        // The receiver overwrites entries in the day maps per day and per
                        // attendee, so repeated requests replace the older strings instead of
                        // piling them up.
                        requestAvailability();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /*
    Puts the new start and end times into the result intent with result code 300
     */
    public void returnSelectedRange(long start, long end) {
        // Both extras are milliseconds since the epoch. Result code 300 is what the caller
        // receives whether the range came from a duration change or from a picked row.
        Intent intent = new Intent();
        intent.putExtra("new_start_time",start);
        intent.putExtra("new_end_time", end);
        setResult(300,intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // The mask limits the change to the up arrow and the title. The up arrow is then handled
        // in onOptionsItemSelected by finishing the activity.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        setContentView(R.layout.activity_availability);

        // get intent extras
        Intent intent = getIntent();
        organizerEmail = intent.getStringExtra("organizer_email");
        accountType = intent.getStringExtra("account_type");
        emailList = intent.getStringArrayListExtra("email_list");
        emailNamesMap = (HashMap<String,String>) intent.getSerializableExtra("email_names_map");
        long suggestedDuration = intent.getLongExtra("meeting_duration", 3600L);
        Logger.info(AVAIL_ACTIVITY_TAG,"Meeting duration is %d", suggestedDuration);
        // Always 60 minutes here, to match spinner position 1 selected in setupDurationSpinner.
        // The duration listener's equality check depends on these two agreeing.
        meetingDuration = 60L * 60L * 1000L; // default duration
        // Must come after setContentView, because the spinner is found with findViewById.
        setupDurationSpinner();

        // 3,600,000 / 1,800,000 gives 2 slots for the default hour.
        int needToLookNumSlots = (int) Math.ceil(meetingDuration / (double) slotLength);
        // holds the number of time slots the suggested meeting needs to be open
        numSlots = needToLookNumSlots;
        Logger.info(AVAIL_ACTIVITY_TAG,"Need to look for numSlots available = %d", needToLookNumSlots);

        // get the selected day from the intent
        startMillis = intent.getLongExtra("start_day_milliseconds", GregorianCalendar.getInstance().getTimeInMillis()); // default is now

        // Must run before the isToday block, which compares the elapsed slots against the
        // startSlot this sets.
        loadWorkingHours();

        // hides the main view while views are loading
        loadedLayout = (LinearLayout) findViewById(R.id.loadedLayout);
        loadedLayout.setVisibility(View.GONE);

        // map to hold the organizerEmail's time availability data
        organizerAvailDataMap = new HashMap<Calendar,String>();

        // map to hold the invitee's time availability data
        inviteesAvailDataMap = new HashMap<Long,Map<String, String>>();

        // startRange is normalised to midnight and then kept as startDay. The receiver adds day
        // offsets to it, and showSuggestions uses it as the organizer map key for the first day.
        Calendar startRange = Calendar.getInstance();
        startRange.setTimeInMillis(startMillis);

        // zeroes out the time to start at midnight
        startRange.set(startRange.get(Calendar.YEAR), startRange.get(Calendar.MONTH),
                startRange.get(Calendar.DAY_OF_MONTH), 0, 0);
        // set(year, month, day, hour, minute) leaves the seconds and milliseconds of the current
        // time in place, so they are cleared separately to reach an exact midnight.
        startRange.set(Calendar.SECOND, 0);
        startRange.set(Calendar.MILLISECOND, 0);
        rangeStart = startRange.getTimeInMillis();
        startDay = startRange;

        // numDays after startDay marks the end of the availability range
        Calendar endRange = Calendar.getInstance();
        // Built on a fresh instance from startRange's date fields, so adding days here never moves
        // startRange itself.
        endRange.set(startRange.get(Calendar.YEAR), startRange.get(Calendar.MONTH),
                startRange.get(Calendar.DAY_OF_MONTH), 0, 0);
        // Adding to DAY_OF_MONTH carries over month and year ends. rangeEnd is midnight eight days
        // later, an exclusive end that covers 8 × 48 slots.
        endRange.add(Calendar.DAY_OF_MONTH, numDays);
        endRange.set(Calendar.SECOND, 0);
        endRange.set(Calendar.MILLISECOND, 0);
        rangeEnd = endRange.getTimeInMillis();

        Logger.info(AVAIL_ACTIVITY_TAG,"Avail startRange is %s",startRange.toString());
        Logger.info(AVAIL_ACTIVITY_TAG, "Avail endRange is %s", endRange.toString());

        // set the text of the textview for the user to see
        selectedStartDate = (TextView) this.findViewById(R.id.selectedStartDate);

        // updates date display text and updates start slot if necessary (going into the past makes no sense)
        if (isToday(startMillis)) {
            selectedStartDate.setText(R.string.today);
            // Despite the name, this counts 30-minute slots elapsed since midnight, rounded up. At
            // 10:10 that is 610 minutes / 30 = 20.33, giving slot 21, so the search begins at
            // 10:30.
            int minutesIntoday = (int) Math.ceil((Calendar.getInstance().getTimeInMillis() - rangeStart) / (double) slotLength);
            Logger.info(AVAIL_ACTIVITY_TAG, "old start slot was %d", startSlot);
            // if the day has already started, move the start slot past the slots already elapsed
            if (minutesIntoday > startSlot) {
                startSlot = minutesIntoday;
            }
            Logger.info(AVAIL_ACTIVITY_TAG, "new start slot is %d", startSlot);
        } else {
            selectedStartDate.setText(formatDate(startMillis));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrobex.calendar.suggestTimes");
        // Registered here and unregistered in onDestroy. The action string must match the one the
        // sync side broadcasts.
        registerReceiver(availabilityReceiver, filter);

        // progress bar - shows till all recipients data returns (with or without data)
        progressBar = (ProgressBar) this.findViewById(R.id.availability_progress);
        // The progress bar stays visible until the receiver decides enough data has arrived and
        // showSuggestions swaps it for the results.
        progressBar.setVisibility(View.VISIBLE);
        // call the backend for data
        requestAvailability();
    }

    /**
     * Sends two requests over the same range, one for the organizer alone and one for the invitee
     * list, both on the organizer's account. Each reply comes back through the receiver as a
     * separate broadcast.
     */
    private void requestAvailability() {
        ArrayList<String> organizerList = new ArrayList<String>(1);
        organizerList.add(organizerEmail);

        Logger.info(AVAIL_ACTIVITY_TAG,"Requesting availability data for organizer, range: %d - %d", rangeStart, rangeEnd);
        CalendarSyncRequester.requestCalendarSync(organizerEmail, accountType, rangeStart, rangeEnd, organizerList);

        Logger.info(AVAIL_ACTIVITY_TAG, "Requesting availability data for invitees, range: %d - %d", rangeStart, rangeEnd);
        CalendarSyncRequester.requestCalendarSync(organizerEmail, accountType, rangeStart, rangeEnd, emailList);
    }

    private void loadWorkingHours() {
        // Preferences store times as hhmm integers, so 930 means 9:30 and 1700 means 17:00.
        int startHours = CalendarUtils2.getIntPreference(this, "preferences_working_hours_start",
                900);
        int endHours = CalendarUtils2.getIntPreference(this, "preferences_working_hours_end",
                1700);

        // preference time values are '900' or '1700' etc
        long hoursMillis = 60L * 60L * 1000L * (startHours / 100); // gives int values so 2.5 hours -> 2
        long minMillis = 60L * 1000L * (startHours % 100); // gives number of minutes not yet counted in hour variable above
        long totalStartTime = hoursMillis + minMillis;
        long unneededTime = totalStartTime;

        // start and end hours for suggestions
        hoursMillis = 60L * 60L * 1000L * (endHours /100); // gives int values so 2.5 hours -> 2
        minMillis = 60L * 1000L * (endHours % 100); // gives number of minutes not yet counted in hour variable above
        long end = hoursMillis + minMillis;

        // get the slot numbers in which working hours occur.
        startSlot = (int) Math.floor(unneededTime / (double) slotLength);
        // use these slots for futureSuggestions.
        futureStartSlot = startSlot;
        // Rounds up, so an end of 17:15 gives 34.5, which becomes slot 35. A meeting may start at
        // this slot and run past the end of working hours.
        endSlot = (int) Math.ceil(end / (double) slotLength);

        Logger.info(AVAIL_ACTIVITY_TAG, "Starting slot is %d", startSlot);
        Logger.info(AVAIL_ACTIVITY_TAG, "Ending slot is %d", endSlot);
    }

    private void setupDurationSpinner() {
        // Needs the content view to be set already, which onCreate does before calling this.
        durationSpinner = (Spinner) this.findViewById(R.id.modify_duration_button);
        ArrayAdapter<CharSequence> modifyDurationButtonAdapter = ArrayAdapter.createFromResource(this,
                R.array.avail_meeting_duration_values, R.layout.duration_spinner_item);
        modifyDurationButtonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(modifyDurationButtonAdapter);
        // Position 1 is the 60-minute entry in meetingDurations.
        durationSpinner.setSelection(1); // 60 minutes by default
        durationSpinner.setOnItemSelectedListener(durationSelectedListener);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Logger.info(AVAIL_ACTIVITY_TAG,"AvailabilityActivity onDestroy()");
        // Pairs with the registration in onCreate. The receiver holds references to this
        // activity's maps and views.
        unregisterReceiver(availabilityReceiver);
    }

    /**
     * The receiver may call this more than once as replies arrive or durations change. Each call
     * builds new adapters and list heights from the current maps.
     */
    private void showSuggestions() {
        Logger.info(AVAIL_ACTIVITY_TAG,"Data returned from the backend, analyzing possible meeting times");

        // Finds starting slots for meetings and stores in arraylist
        Long startDayMillis = startDay.getTimeInMillis();

        // find the suggested meeting times for the start day and add option to see future free times
        topSuggestions = new LinkedHashSet<Pair<Long,Integer>>(findMeetingTimes(
                inviteesAvailDataMap.get(startDayMillis), organizerAvailDataMap.get(startDay), numSlots, startSlot, startDayMillis));
        suggestedTimesAdapter = new SuggestedTimesAdapter(this, new ArrayList<Pair<Long, Integer>>(topSuggestions), meetingDuration);

        suggestedTimesList = (ListView) this.findViewById(R.id.suggested_times_list);
        suggestedTimesList.setAdapter(suggestedTimesAdapter);

        // Each list is given a fixed height equal to its full content. Every row is inflated and
        // measured with measure(0, 0), an unspecified spec for both dimensions, so it reports its
        // natural height. Rows that are ViewGroups get WRAP_CONTENT LinearLayout params first, so
        // they have layout params to measure against.
        int totalHeight = suggestedTimesList.getPaddingTop() + suggestedTimesList.getPaddingBottom();
        int suggestedTimesAdapterCount = suggestedTimesAdapter.getCount();
        for (int i = 0; i < suggestedTimesAdapterCount; i++) {
            // three parameters are position, which view to reuse if not null, which parent needs it
            View listItem = suggestedTimesAdapter.getView(i, null, suggestedTimesList);

            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                );
            }
            listItem.measure(0, 0); // asks the view how much height it wants
            // add height measured to height counted so far to calculate total list height
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = suggestedTimesList.getLayoutParams();
        // n rows have n - 1 dividers between them, so 3 rows with 1px dividers add 2px.
        int dividerHeights = suggestedTimesList.getDividerHeight() * (suggestedTimesAdapterCount - 1);
        params.height = totalHeight + dividerHeights;
        suggestedTimesList.setLayoutParams(params);

        suggestedTimesList.setOnItemClickListener(this);
        View noMoreDayTimes = this.findViewById(R.id.no_more_meeting_times);
        // ListView shows this view instead of the list when the adapter has no rows.
        suggestedTimesList.setEmptyView(noMoreDayTimes);

        // now find the future mtgs
        futureTimesList = (ListView) this.findViewById(R.id.suggested_times_list_future);
        // Built from the other days in the invitee map. The order is sorted by
        // findFutureSuggestions and kept by the LinkedHashSet.
        futureSuggestions = new LinkedHashSet<Pair<Long,Integer>>(findFutureSuggestions());

        futureTimesAdapter = new SuggestedTimesAdapter(this, new ArrayList<Pair<Long, Integer>>(futureSuggestions), meetingDuration);
        futureTimesList.setAdapter(futureTimesAdapter);

        // resize list height
        int futurePresent = futureTimesList.getPaddingTop() + futureTimesList.getPaddingBottom();
        // Sized the same way as the top list, so all future rows are laid out at full height.
        int futureTimesAdapterCount = futureTimesAdapter.getCount();
        for (int i = 0; i < futureTimesAdapterCount; i++) {
            // three parameters are position, which view to reuse if not null, which parent needs it
            View listItem = futureTimesAdapter.getView(i, null, futureTimesList);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                );
            }
            listItem.measure(0, 0); // asks the view how much height it wants
            // add height measured to height counted so far to calculate total list height
            futurePresent += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams futureParams = futureTimesList.getLayoutParams();
        int futureDividerHeights = futureTimesList.getDividerHeight() * (futureTimesAdapterCount - 1);
        futureParams.height = futurePresent + futureDividerHeights;
        futureTimesList.setLayoutParams(futureParams);

        View noMoreFutureTimes = this.findViewById(R.id.no_more_future_times);
        futureTimesList.setEmptyView(noMoreFutureTimes);
        futureTimesList.setOnItemClickListener(this);

        // Results are shown only after both lists are populated and sized.
        progressBar.setVisibility(View.GONE);
        loadedLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean selected = false;
        // The home id is the up arrow enabled in onCreate. Finishing returns whatever result was
        // last set, such as the range stored after a duration change.
        if (item.getItemId() == android.R.id.home) {
            // up button pressed, close the activity
            this.finish();
            selected = true;
        } else {
            selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    /*
        Scans through each day's attendee's availability and returns a list of best meeting times for that day given the parameters
     */
    private ArrayList findMeetingTimes(Map<String, String> inviteeAvails, String organizerAvail, int numSlotsNeeded, int startMeetingIterationSlot, long startDayMillis){
        // minutes available
        int[] invitees = new int[slotsPerDay];
        int[] organize = new int[slotsPerDay];

        // A day with no invitee data yields no suggestions, even if the organizer is free. When
        // invitee data exists, organizerAvail must be a string of at least 48 digits, because it
        // is parsed for every slot.
        if (inviteeAvails == null || inviteeAvails.size() == 0) {
            return new ArrayList();
        }

        // each char gets turned to an int, then saved to avail
        // creates an int array with number of people at the same time
        // ie possible meeting times at time x
        // 0 = all are free, 1 means one attendee is busy and so on
        for (int i = 0; i < slotsPerDay; i++) {
            for (String avail: inviteeAvails.values()) {
                // Every availability string must be at least 48 digit characters long, and any
                // nonzero digit counts as busy. Three invitees showing 0, 2 and 0 in a slot give a
                // count of 1.
                if (Integer.parseInt(avail.substring(i, i + 1)) != 0) {

                    invitees[i]++;
                }
            }

            organize[i] = Integer.parseInt(organizerAvail.substring(i, i + 1)) == 0 ? 0 : 1;
        }

        // turns int arrays back to strings
        String attendeeAvailString = "";
        for (int i = 0; i < slotsPerDay; i++) {
            // Collapses the counts to a free/busy string that holds '0' only where every invitee
            // with data is free.
            attendeeAvailString += invitees[i] == 0 ? "0" : "1";
        }

        String organizerAvailString = "";
        for (int i = 0; i < slotsPerDay; i++) {
            organizerAvailString += Integer.toString(organize[i]);
        }

        // list to hold suggestions as pairs of start time and busyness rating
        ArrayList<Pair<Long,Integer>> suggestions = new ArrayList<Pair<Long,Integer>>();

        // String used later:
        String minStringLength = "";
        // A run of numSlotsNeeded zeros, such as "00" for a one-hour meeting. It is the pattern
        // that marks a fully free stretch.
        for (int i = 0; i < numSlotsNeeded; i++) {
            minStringLength += "0";
        }

        Logger.info(AVAIL_ACTIVITY_TAG,"Search substring is %s",minStringLength);
        Logger.info(AVAIL_ACTIVITY_TAG, "Starting slot is %d", startMeetingIterationSlot);
        Logger.info(AVAIL_ACTIVITY_TAG,"mEndingSlot is %d",endSlot);

        // add time slots where all work day attendees are available and the organizerEmail is too, needs numSlots in a row available
        for (int i = startMeetingIterationSlot; i <= endSlot; ) {
            Logger.info(AVAIL_ACTIVITY_TAG, "startIndex = %d", i);
            // Finds the first all-free run at or after i. It is accepted only when the run begins
            // exactly at i. With "1100…", a need of "00" and i = 0, the match at 2 is skipped, i
            // moves on to 1 and then 2, and the run is accepted at slot 2.
            int startIndex = attendeeAvailString.indexOf(minStringLength, i); // finds the next low busyness segment
            int endIndex = startIndex + numSlotsNeeded;
            boolean organizerAvailable = true;

            // no free run of attendees starts at i, move on by one slot
            if (startIndex == -1 || startIndex > i || i > endSlot) {
                i += 1;
                continue;
            }

            // verify that organizerEmail is available for full meeting duration
            // this means the organizerAvail string has minStringLength in a row with zeros
            for (int j = startIndex; j < endIndex; j++) {
                if (organize[j] != 0) {
                    organizerAvailable = false;
                }
            }

            // add the start time of the free slot to the list
            if (organizerAvailable) {
                // Start time is midnight plus slot × 30 minutes, so slot 20 gives midnight + 10
                // hours.
                Long calculatedStart = startDayMillis + (long) startIndex * slotLength;
                Pair<Long,Integer> suggestRatingPair = new Pair<Long, Integer>(calculatedStart, 0);
                suggestions.add(suggestRatingPair);
                Logger.info(AVAIL_ACTIVITY_TAG, "Found a start index at %d meetingStart= %d", startIndex, calculatedStart);
            }

            // advance one slot past the found start
            i = startIndex + 1;
        }
        Logger.info(AVAIL_ACTIVITY_TAG, "Number of total availability matches found %d", suggestions.size());

        // want to provide the user with the best suggestions close to work hours given to backend.
        int numSlotsRemaining = endSlot - startMeetingIterationSlot;
        Logger.info(AVAIL_ACTIVITY_TAG,"remaining num of possibile suggests are %d",numSlotsRemaining);

        // fill in the remaining suggestions with the least busy start slots
        if (numSlotsRemaining > 0) {
            Logger.info(AVAIL_ACTIVITY_TAG,"We have found %d options, need to suggest the rest", suggestions.size());
            // Each row holds a start slot and that start's busy score, and -1 in column 0 marks an
            // empty row.
            int[][] bestFit = new int[numSlotsRemaining][2];

            // each row of bestFit holds a start slot in [][0] and its busyness score in [][1]
            // mark every row as empty
            for (int i = 0; i < numSlotsRemaining; i++){
                bestFit[i][0] = -1;
            }

            // fill in start slots and their busyness score
            for ( ; startMeetingIterationSlot <= endSlot; startMeetingIterationSlot++) {
                int busyScore = 0;
                int something = -1;

                // calculate busyness score for this proposed meeting's start slot
                for (int i = 0; i < numSlotsNeeded; i++) {
                    // gets the number of people busy during each slot in the meeting's length
                    if (startMeetingIterationSlot + i < invitees.length){
                        busyScore += invitees[startMeetingIterationSlot + i];
                    }
                }

                int hbsIndex = 0;

                // Fills empty rows in order until the table is full. After that, the replacement
                // path below takes over.
                for (int i = 0; i < numSlotsRemaining; i++) {
                    // take the first empty row
                    if (bestFit[i][0] == -1) {
                        something = i;
                        bestFit[i][0] = startMeetingIterationSlot;
                        bestFit[i][1] = busyScore;
                        break;
                    }
                }

                // When the table is full, it finds the row with the highest score. Because of >=,
                // the last of several tied rows wins. That row is replaced only by a lower,
                // nonzero score. Scores count invitees only, and the organizer's busy slots play
                // no part.
                if (something == -1) {
                    hbsIndex = 0;

                    // find the highest busyScore so you can pop it out and insert a better one if there is one
                    // hbs = highest busy score, we're going for the lowest
                    for (int i = 0; i < numSlotsRemaining; i++){
                        if(bestFit[i][1] >= bestFit[hbsIndex][1]){
                            hbsIndex = i;
                        }
                    }

                    // if new busyScore is lower than highest busyScore in array, inserts at hbsIndex
                    // if busyScore is 0 do not replace
                    if (busyScore != 0 && busyScore < bestFit[hbsIndex][1]) {
                        bestFit[hbsIndex][0] = startMeetingIterationSlot;
                        bestFit[hbsIndex][1] = busyScore;
                    }
                }
            }

            // Every row is appended with its score. A free start found in the first pass can
            // appear twice, once with score 0 from each pass. The LinkedHashSet in the callers
            // merges such equal pairs.
            for (int i = 0; i < numSlotsRemaining; i++) {
                int startSlot = bestFit[i][0];
                int busyScore = bestFit[i][1];
                Long startTime = startDayMillis + (long) startSlot * slotLength;
                Pair startBusyScorePair = new Pair(startTime, busyScore);
                suggestions.add(startBusyScorePair);
            }
        }

        // remove start times at which every attendee with data has a conflict

        // iterate through suggestions, going backwards
        for (int i = suggestions.size() - 1; i >= 0 ; i--) {
            Long startTime = suggestions.get(i).first;
            // getConflictingAttendees checks a window of numSlots, which equals numSlotsNeeded at
            // every call site.
            ArrayList theStuff = getConflictingAttendees(startDayMillis, startTime);
            int conflicts = theStuff.size();
            if (conflicts == attendeesWithDataCount) {
                suggestions.remove(i);
            }
        }

        // Sorting puts the suggestions in start order, and entries with equal starts end up next
        // to each other.
        sortByStart(suggestions);

        return suggestions;
    }

    // finds suggestions on the other days of the range, skipping weekends
    private ArrayList findFutureSuggestions() {
        // Visits the days in the invitee map's HashMap order, and the final sort restores
        // chronological order. Days without invitee data are never visited.
        ArrayList<Pair<Long,Integer>> futureSuggestions = new ArrayList<Pair<Long,Integer>>(3);

        for (Long millis: inviteesAvailDataMap.keySet()) {
            // put the date into a calendar
            Calendar tempCal = Calendar.getInstance();
            tempCal.setTimeInMillis(millis);
            // don't include the start day that user selected, it has already been searched above
            // saturdays and sundays are skipped
            if (tempCal.getTimeInMillis() != startDay.getTimeInMillis() && !(tempCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || (tempCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))) {
                HashMap<String,String> tempMap = (HashMap<String,String>) inviteesAvailDataMap.get(millis);
                // Looks up the organizer by a new Calendar made from the same millis as the
                // receiver's key. The match relies on Calendar.equals comparing the two.
                String organAvail = organizerAvailDataMap.get(tempCal);
                Logger.info(AVAIL_ACTIVITY_TAG,"Availability searching future date %s",tempCal.getTime().toString());
                // Uses futureStartSlot, so the today cutoff applied to startSlot never trims other
                // days.
                futureSuggestions.addAll(findMeetingTimes(tempMap,organAvail, numSlots, futureStartSlot,millis));
            }
        }

        sortByStart(futureSuggestions);
        Logger.info(AVAIL_ACTIVITY_TAG,"futureSuggestions.size is %d",futureSuggestions.size());

        return futureSuggestions;
    }

    // sorts suggestion pairs by their start time in millis
    public void sortByStart(ArrayList suggestions) {
        // Compares by start millis only. Collections.sort is stable, so pairs with the same start
        // keep their earlier order.
        Collections.sort(suggestions, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return comparePairs((Pair<Long,Integer>)o,(Pair<Long,Integer>)o2);
            }

            public int comparePairs (Pair<Long,Integer> pair, Pair<Long,Integer> pair2) {
                return pair.first.compareTo(pair2.first);
            }
        });
    }

    @Override
    // handles when listview item is clicked, returns the selected range as the result
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.info(AVAIL_ACTIVITY_TAG,"Suggested meeting time has been selected");
        Intent returnIntent = new Intent();
        // need to set the new data for start time and calculate the end time.
        long newStart;
        // The parent's id tells the two lists apart. Each position indexes a list copied from the
        // same LinkedHashSet the adapter was built from, so the orders match.
        if (parent.getId() == R.id.suggested_times_list) {
            Logger.info(AVAIL_ACTIVITY_TAG,"Availability selected top list for day");
            // get the element at the position
            ArrayList<Pair<Long,Integer>> tempList = new ArrayList<Pair<Long,Integer>>(topSuggestions);
            newStart = tempList.get(position).first;
        } else {
            Logger.info(AVAIL_ACTIVITY_TAG,"Availability selected bottom list for future");
            // get the element at the position
            ArrayList<Pair<Long,Integer>> tempList = new ArrayList<Pair<Long,Integer>>(futureSuggestions);
            newStart = tempList.get(position).first;
        }

        // The end comes from the currently selected duration, so a pick always spans the length
        // shown in the spinner.
        long newEnd = newStart + meetingDuration;
        returnSelectedRange(newStart,newEnd);

        // close activity
        this.finish();
    }

    private String formatDate(long start) {
        GregorianCalendar startGreg = new GregorianCalendar();
        startGreg.setTimeInMillis(start);

        // Full weekday and month names in the default locale, used for days other than today.
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMMM d");
        return fmt.format(startGreg.getTime());
    }

    // determines if the user start day is today
    private boolean isToday(long startTime) {
        // Builds today's midnight and tomorrow's midnight. The check is a half-open range, so
        // tomorrow's midnight itself is not today.
        Calendar cal1 = Calendar.getInstance();
        cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 00, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH), 00, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);
        // the next day
        cal2.add(Calendar.DAY_OF_MONTH, 1);

        return (startTime >= cal1.getTimeInMillis() && startTime < cal2.getTimeInMillis());
    }

    /**
     * Handles one broadcast per reply. Each list item's toString must be "email;digits", with
     * numDays × 48 digits, and the intent also carries the recipients the backend had no data for.
     */
    private BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(AVAIL_ACTIVITY_TAG,"AvailabilityService has returned data to AvailabityActivity");
            ArrayList attendeeAvailArray = intent.getParcelableArrayListExtra("parceableArrayList");
            Logger.info(AVAIL_ACTIVITY_TAG, "Size of ArrayList returned from backend is %d",attendeeAvailArray.size());

            // deal with no avail attendees
            ArrayList recipientsNoDataList = intent.getStringArrayListExtra("recipients_no_data");
            // Rebuilt on every broadcast, so it reflects the latest reply. Known emails are
            // replaced by names for display in the conflicts dialog.
            noDataAttendees = new ArrayList();

            // find names for no data people and add them to names called noDataAttendees
            for (int j = 0, sz = recipientsNoDataList.size(); j < sz; j++) {
                String attendee = recipientsNoDataList.get(j).toString();
                if (emailNamesMap.containsKey(attendee)){
                    attendee = emailNamesMap.get(attendee);
                }
                noDataAttendees.add(attendee);
            }

            Logger.info(AVAIL_ACTIVITY_TAG,"Size of ArrayList of attendees with no data is %d", noDataAttendees.size());

            int attCount = attendeeAvailArray.size();

            // iterate through non empty entries, and put data into relevant maps
            for (int loopNum = 0; loopNum < attCount; loopNum++) {
                String wholeStr = attendeeAvailArray.get(loopNum).toString();
                // Splits at the first ';'. Each item must contain one, because substring(0, -1)
                // would throw.
                int semicolonLoc = wholeStr.indexOf(';');
                String attendee = wholeStr.substring(0, semicolonLoc);
                String availData = wholeStr.substring(semicolonLoc + 1);

                Logger.info(AVAIL_ACTIVITY_TAG,"avail string length is %d",availData.length());

                // put the availability for each day into the proper day's map
                for (int index = 0; index < numDays; index++) {
                    // Day k covers characters k × 48 up to k × 48 + 48, so day 2 is characters 96
                    // to 144. A short string stops the loop but keeps the days already stored.
                    int startIndex = index * slotsPerDay;
                    int endIndex = startIndex + slotsPerDay;

                    if (endIndex > availData.length()) {
                        Logger.warning(AVAIL_ACTIVITY_TAG,"avail string length %d is shorter than expected %d",availData.length(),endIndex);
                        break;
                    }

                    // substring of one day's availability
                    String dayData = availData.substring(startIndex, endIndex);

                    // Each day's key is startDay plus index days, still at midnight. For index 0
                    // it matches the key showSuggestions looks up.
                    Calendar dayCal = Calendar.getInstance();
                    dayCal.setTimeInMillis(startDay.getTimeInMillis());
                    dayCal.add(Calendar.DAY_OF_MONTH, index);

                    // handles organizerEmail or invitee with org emails
                    if (attendee.equalsIgnoreCase(organizerEmail)) {
                        organizerAvailDataMap.put(dayCal, dayData);
                    } else {
                        Long millisForCal = dayCal.getTimeInMillis();
                        // Creates the inner map for a day on its first invitee. Later replies
                        // overwrite the same attendee's entry for that day.
                        if (!inviteesAvailDataMap.containsKey(millisForCal)) {
                            Map<String,String> dayMap = new HashMap<String, String>();
                            inviteesAvailDataMap.put(millisForCal, dayMap);
                        }
                        inviteesAvailDataMap.get(millisForCal).put(attendee,dayData);
                    }
                }
            }

            // log the sizes of both maps
            Logger.info(AVAIL_ACTIVITY_TAG,"size of mOrganizerAvailDataMap is %d", organizerAvailDataMap.size());
            Logger.info(AVAIL_ACTIVITY_TAG,"size of mInviteesAvailDataMap is %d", inviteesAvailDataMap.size());

            // proceed once both maps are filled, or when no invitee has data but the organizer does
            if (!(inviteesAvailDataMap.isEmpty()) && !(organizerAvailDataMap.isEmpty())
                    || noDataAttendees.size() == emailList.size() && !(organizerAvailDataMap.isEmpty())) {
                Logger.info(AVAIL_ACTIVITY_TAG, "about to call loadingComplete()!!");
                // Counts the invitees with data, used by findMeetingTimes to drop starts where all
                // of them conflict. 5 invitees with 2 lacking data give 3.
                attendeesWithDataCount = emailList.size() - noDataAttendees.size();
                showSuggestions();
            }
        }
    };

    /**
     * Turns (start millis, busy score) pairs into list rows. It reads the activity's maps to
     * explain conflicts when a row is drawn.
     */
    public class SuggestedTimesAdapter extends BaseAdapter {
        // ArrayList is of pairs storing start times and busyness ratings
        private ArrayList suggestions;
        private LayoutInflater inflater;
        private long meetingDuration;

        public SuggestedTimesAdapter(Context context, ArrayList suggestions, long meetingDuration) {
            this.suggestions = suggestions;
            Logger.info(AVAIL_ACTIVITY_TAG,"SuggestedTimesListAdapter created with size = %d",suggestions.size());
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.meetingDuration = meetingDuration;
        }

        @Override
        public long getItemId(int position) {
            // The start millis doubles as the row id.
            return (Long) ((Pair)suggestions.get(position)).first;
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call. Each row gets its own click listener and its
            // own captured conflict list.
            convertView = inflater.inflate(R.layout.meeting_time_suggestion, parent, false);
            Pair thePair = (Pair) suggestions.get(position);
            ((TextView) convertView.findViewById(R.id.suggestedTimeDay)).setText(formatDay((Long) thePair.first));
            ((TextView) convertView.findViewById(R.id.suggestedTimeRange)).setText(formatTimeRange((Long) thePair.first));

            // gets the list item text views
            final TextView conflicts = (TextView) convertView.findViewById(R.id.conflicts);
            final TextView summaryAttendees = (TextView) convertView.findViewById(R.id.summaryAttendeesString);

            // uses busyness score of an arrayList item's pair to determine what text to display,
            // if there is no conflict summaryAttendees says so. if there is a potential conflict
            // summaryAttendees gets blue text and reads "X invitees may be unavailable"

            int thisScore = (Integer) thePair.second;
            Logger.info(AVAIL_ACTIVITY_TAG,"Busyness score is %d",thisScore);
            // A score of 0 shows the no-conflicts text. Any other score recounts the conflicting
            // invitees from the maps at draw time.
            if (thisScore == 0) {
                summaryAttendees.setText(getResources().getString(R.string.no_conflicts));
            } else {
                // hide the conflicts view
                conflicts.setVisibility(View.GONE);
                // calculates number of conflicting attendees
                Calendar calStart = Calendar.getInstance();
                calStart.setTimeInMillis((Long)thePair.first);
                // Rebuilds that day's midnight from the start time. It must equal the
                // inviteesAvailDataMap key written by the receiver.
                calStart.set(calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH), 00, 00, 00);
                calStart.set(Calendar.MILLISECOND, 0);

                final ArrayList conflictArray = getConflictingAttendees(calStart.getTimeInMillis(),(Long)thePair.first);
                int numConflictingAttendees = conflictArray.size();

                // This count of invitees can differ from the score, which adds up busy invitees
                // per slot: one invitee busy for two slots scores 2 but counts 1 here.
                String conStr = String.format("%d invitees may be unavailable",numConflictingAttendees);

                summaryAttendees.setTextColor(getResources().getColor(R.color.sky_blue));
                // sets the text string of the summaryAttendees TextView in its  list item
                summaryAttendees.setText(conStr);

                // returns a list of attendees that may be busy during suggested time
                summaryAttendees.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pass in an arraylist of attendees to show in AttendeesInfoDialog
                        AttendeesInfoDialog dialogFragment = new AttendeesInfoDialog();
                        Bundle args = new Bundle();
                        // pass in conflicting attendees names as an array
                        args.putStringArrayList("conflicts_array", conflictArray);
                        // pass in those in list with no data
                        args.putStringArrayList("no_data_array", noDataAttendees);

                        dialogFragment.setArguments(args);
                        dialogFragment.show(AvailabilityActivity.this.getFragmentManager(),
                                AvailabilityActivity.this.getResources().getString(R.string.attendee_dialog_frag));
                    }
                });
            }
            return convertView;
        }

        /**
         * The end is the start plus the adapter's duration, formatted as "h:mm a", giving a label
         * such as "9:30 AM - 10:30 AM".
         */
        private String formatTimeRange(long start) {
            GregorianCalendar startGreg = new GregorianCalendar();
            startGreg.setTimeInMillis(start);

            GregorianCalendar endGreg = new GregorianCalendar();
            endGreg.setTimeInMillis(startGreg.getTimeInMillis());
            endGreg.setTimeInMillis(startGreg.getTimeInMillis() + this.meetingDuration);

            SimpleDateFormat fmt = new SimpleDateFormat("h:mm a");
            return fmt.format(startGreg.getTime()) + " - " + fmt.format(endGreg.getTime());
        }

        private String formatDay(Long start) {
            GregorianCalendar startGreg = new GregorianCalendar();
            startGreg.setTimeInMillis(start);

            // Short weekday and month names, such as "Tue, Mar 4", in the default locale.
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, MMM d");
            return fmt.format(startGreg.getTime());
        }
    }

    // return ArrayList containing names / emails of attendees who have a busy block during a given meeting's time block
    private ArrayList getConflictingAttendees (long mapKey, long meetingStart) {
        // Returns names where emailNamesMap knows them, and emails otherwise.
        ArrayList tempList = new ArrayList();
        Long key = mapKey;

        // create a string 'numSlots' in length composed of zeros
        String minStringLength = "";
        // Zeros matching the current numSlots, the pattern for a fully free window.
        for (int i = 0; i < numSlots; i++) {
            minStringLength += "0";
        }

        // find how many slots exist between the start of the day and the meeting start
        // add that as an offset such that substring picks up busyness from correct time
        int slotOffset = (int) Math.ceil((meetingStart - mapKey)/(double) slotLength);

        // for each attendee check if calendar is free during timeFrame Substring
        for (String attImut : inviteesAvailDataMap.get(key).keySet()) {
            // The day key must be present in inviteesAvailDataMap. Both callers pass a midnight
            // taken from days the receiver filled.
            String avail = inviteesAvailDataMap.get(key).get(attImut);
            // The window is clipped to the string's end, so a meeting that runs past the last slot
            // is checked only for the slots inside the day.
            String timeFrame = avail.substring(slotOffset, Math.min(numSlots + slotOffset, avail.length()));

            // Compares against zeros of the same length, so any nonzero digit in the window counts
            // that attendee as conflicting.
            if (timeFrame.compareTo(minStringLength.substring(0, timeFrame.length())) != 0) {
                // use the name instead of the email when known
                if (emailNamesMap.containsKey(attImut)) {
                    attImut = emailNamesMap.get(attImut);
                }
                tempList.add(attImut);
                Logger.info(AVAIL_ACTIVITY_TAG,"Found an attendee with a conflict");
            }
        }
        return tempList;
    }
}
