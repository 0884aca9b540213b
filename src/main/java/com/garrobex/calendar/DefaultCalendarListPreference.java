/*
 * Preference that opens a dialog listing calendars grouped by account and saves the tapped
 * calendar as the default. The adapter must be set through setAdapter before setSelectedCalendar
 * is called or the dialog view is bound. The choice is stored as the string built by
 * Preferences.calendarKey and passed to the change listener. setAccountDetails fills in the colour
 * circle and the owner text on the preference row once that row is bound.
 */
package com.garrobex.calendar;

import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DefaultCalendarListPreference extends DialogPreference {

    private View boundView;
    /**
     * -1 means no account details have been set yet, so onBindView leaves the row as inflated.
     */
    private int colour = -1;
    private CalendarListAdapter adapter;
    private long selectedCalendarId;
    private long selectedAccountKey;
    private String accountOwner;

    public DefaultCalendarListPreference(Context context) {
        super(context);
        // Empty positive-button text leaves the dialog without an OK button. Tapping a different
        // calendar closes it instead.
        setPositiveButtonText("");
    }

    public DefaultCalendarListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText("");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        boundView = view;

        // Details set before binding are applied now, because updateDisplay did nothing while
        // boundView was null.
        if (colour != -1) {
            updateDisplay();
        }
    }

    public void setSelectedCalendar(long calId, long accountKey) {
        selectedCalendarId = calId;
        selectedAccountKey = accountKey;

        // The adapter must already be set, since it is used here without a check.
        adapter.setSelectedCalendar(calId, accountKey);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        ExpandableListView listView = view.findViewById(R.id.account_list_view);

        // The empty view is built in code and appended to the dialog layout when that layout is a
        // ViewGroup, so the list shows the message when the adapter has no groups.
        TextView emptyView = new TextView(getContext());
        emptyView.setText(getContext().getString(R.string.accounts_preferences_empty));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        emptyView.setTextIsSelectable(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 25, 0, 25);

        if (view instanceof ViewGroup) {
            ((ViewGroup)view).addView(emptyView, params);
        }

        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        listView.setGroupIndicator(null);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CalendarRow cRow = (CalendarRow) adapter.getChild(groupPosition, childPosition);
                // Tapping the current default does nothing and keeps the dialog open. Only a
                // different calendar or account is persisted, reported and dismissed.
                if (cRow.id != selectedCalendarId || cRow.accountKey != selectedAccountKey) {
                    String defaultCalendarString = Preferences.calendarKey(cRow.id, cRow.accountKey);
                    persistString(defaultCalendarString);
                    callChangeListener(defaultCalendarString);
                    Dialog dialog = getDialog();
                    dialog.dismiss();
                }

                return true;
            }
        });
    }

    public void setAdapter(CalendarListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setAccountDetails(String accountOwner, int colour, String summary) {
        this.colour = colour;
        this.accountOwner = accountOwner;
        setSummary(summary);

        updateDisplay();
    }

    private void updateDisplay() {
        if (boundView != null) {
            CalendarColorCircle circle = (CalendarColorCircle) boundView.findViewById(R.id.calendar_colour);
            circle.setVisibility(View.VISIBLE);
            circle.setBackgroundColor(colour);

            ((TextView) boundView.findViewById(R.id.account_owner)).setText(accountOwner);
        }
    }
}
