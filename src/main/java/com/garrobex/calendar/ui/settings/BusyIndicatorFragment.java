/*
 * Lists busy indicator choices in a RecyclerView, with one IndicatorChoiceView per choice number
 * from BusyIndicatorActivity.getDefaultChoices(). The adapter builds each row view, binds a choice
 * number to it and marks it selected when it matches the stored choice. A click on a row writes
 * that choice to shared preferences under the busy indicator key, then calls the host activity's
 * back handling.
 */
package com.garrobex.calendar.ui.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.common.ui.util.Preconditions;

import java.util.List;

/**
 * This fragment displays a list of busy indicator choices for the user to pick from. Tapping
 * an indicator choice stores it as the selected one.
 */
public class BusyIndicatorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final Context context = inflater.getContext();
        final View view =
                inflater.inflate(R.layout.busy_indicator_fragment, container, false);
        final RecyclerView recyclerView =
                (RecyclerView) view.findViewById(R.id.busy_indicator_fragment_recycler_view);
        // The adapter keeps the fragment so it can reach the current activity for preferences when
        // binding and clicking.
        final BusyIndicatorAdapter adapter =
                new BusyIndicatorAdapter(this, BusyIndicatorActivity.getDefaultChoices());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        return view;
    }

    /**
     * One adapter serves as the click listener for every row it creates, and tells rows apart by
     * the choice each view holds.
     */
    public static class BusyIndicatorAdapter extends RecyclerView.Adapter
            implements View.OnClickListener {

        private final BusyIndicatorFragment fragment;
        private final List<Integer> choices;

        public BusyIndicatorAdapter(BusyIndicatorFragment fragment, List<Integer> choices) {
            Preconditions.checkNotNull(fragment);
            Preconditions.checkNotNull(choices);

            this.fragment = fragment;
            this.choices = choices;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChoiceViewHolder(parent, viewType);
        }

        public ChoiceViewHolder createChoiceViewHolder(ViewGroup parent, int viewType) {
            final IndicatorChoiceView choiceView = new IndicatorChoiceView(parent.getContext());

            // Set here, once per created view, so recycled holders keep the same listener.
            choiceView.setOnClickListener(this);

            return new ChoiceViewHolder(choiceView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindChoice((ChoiceViewHolder) holder, position);
        }

        /**
         * Takes the choice number at this position and rebuilds the view's preview, title and
         * description for it through setChoice.
         */
        public void bindChoice(ChoiceViewHolder holder, int position) {
            final int choice = choices.get(position);

            // Now update the view with the data for this position.
            final IndicatorChoiceView choiceView = holder.choiceView;

            choiceView.setChoice(choice);

            final Activity activity = fragment.getActivity();

            if (activity != null) {
                // Skipped while the fragment is detached, when getActivity() returns null. Only
                // setSelected(true) is called here, so the view's background is changed only when
                // the choice matches.
                if (BusyIndicatorActivity.getStoredChoice(
                        Preferences.getSharedPreferences(activity)) == choice) {
                    choiceView.setSelected(true);
                }
            }
        }

        @Override
        public int getItemCount() {
            return choices.size();
        }

        /**
         * Ignores clicks on any view that is not an IndicatorChoiceView.
         */
        @Override
        public void onClick(View view) {
            if (view instanceof IndicatorChoiceView) {
                final IndicatorChoiceView choiceView = (IndicatorChoiceView) view;
                final Activity activity = fragment.getActivity();

                // apply() writes the preference to disk asynchronously, so the next step does not
                // wait for it.
                Preferences.getSharedPreferences(activity).edit().putInt(
                        "preferences_busy_indicator",
                        choiceView.getChoice())
                        .apply();

                // The back handling in BusyIndicatorActivity puts the saved palette size mode back
                // and then finishes.
                activity.onBackPressed();
            }
        }
    }

    /**
     * Keeps the typed row view so bindChoice can reach it without a cast or lookup.
     */
    public static class ChoiceViewHolder extends RecyclerView.ViewHolder {

        private final IndicatorChoiceView choiceView;

        public ChoiceViewHolder(IndicatorChoiceView choiceView) {
            super(choiceView);

            this.choiceView = choiceView;
        }
    }
}
