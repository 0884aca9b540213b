/*
 * Gives subclasses the host activity, held twice as both activity and context, plus selection and
 * last-load fields that they fill in themselves.
 */
package com.garrobex.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * Base of the app's platform fragments: keeps the activity and context it is attached to, the
 * profile whose data it shows and its view (edit) mode, -1 until one is chosen.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    protected Context mContext;
    protected long profileId = -1;
    protected int viewMode = -1;
    /** The times and id of the event last loaded, kept for the next load. */
    protected long lastStartMillis = -1;
    protected long lastEndMillis = -1;
    protected long lastEventId = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The two fields are assigned only here, so they hold null until the fragment is attached.
        this.activity = activity;
        this.mContext = activity;
    }
}
