/*
 * Joins a view presenter (ViewEventFragmentView) to a ViewEventDataSource and passes lifecycle
 * events and activity requests on to them. The presenter is built in onCreateView and the data
 * source in onActivityCreated, so both exist before onResume starts loading and onPause stops it.
 * onSaveInstanceState writes both into the bundle that onActivityCreated later reads. The public
 * methods that ViewEventActivity calls are one-line forwards to the presenter.
 */
package com.garrobex.calendar.ui.viewevent;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.viewevent.datasource.RestorableEventViewState;
import com.garrobex.calendar.ui.viewevent.datasource.ViewEventDataSource;
import com.garrobex.common.logging.Logger;

public class ViewEventFragment extends Fragment {
    private static final String TAG = "ViewEventFragment";

    /**
     * Created in onActivityCreated; onResume, onPause and onSaveInstanceState use it without a
     * null check, so they rely on that order.
     */
    private ViewEventDataSource controller;
    /**
     * Created in onCreateView; it supplies the root view and handles menus, touchpad motion and
     * timezone calls.
     */
    private ViewEventFragmentView presenter;

    @Override
    public void onAttach(Context context) {
        Logger.trace(TAG, "enter onAttach()");
        super.onAttach(context);
        Logger.trace(TAG, "exit onAttach()");
    }

    @Override
    public void onAttach(Activity activity) {
        Logger.trace(TAG, "enter onAttach()");
        super.onAttach(activity);
        Logger.trace(TAG, "exit onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace(TAG, "enter onCreate()");
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        Logger.trace(TAG, "exit onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.trace(TAG, "enter onCreateView()");

        super.onCreateView(inflater, container, savedInstanceState);

        presenter = new ViewEventFragmentView(getFragmentManager(), inflater, container);

        Logger.trace(TAG, "exit onCreateView()");

        return presenter.getRootView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.trace(TAG, "enter onActivityCreated()");

        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // Create state machine to drive UI
        presenter.attachActivity(activity);
        // The data source is built only after the presenter has the activity, and it receives the
        // saved bundle and the presenter; the presenter then restores its own state from the same
        // bundle.
        controller = ViewEventDataSource.create(activity, savedInstanceState, presenter);
        presenter.restoreState(activity, savedInstanceState);

        Logger.trace(TAG, "exit onActivityCreated()");
    }

    @Override
    public void onResume() {
        Logger.trace(TAG, "enter onResume()");
        super.onResume();
        presenter.updateBannerPadding();
        // Loading runs only while the fragment is resumed; onPause stops it.
        controller.startLoading();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.trace(TAG, "enter onCreateOptionsMenu()");

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.view_event, menu);

        Logger.trace(TAG, "exit onCreateOptionsMenu()");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Logger.trace(TAG, "enter onPrepareOptionsMenu()");
        super.onPrepareOptionsMenu(menu);

        presenter.onPrepareOptionsMenu(menu);

        Logger.trace(TAG, "exit onPrepareOptionsMenu()");
    }

    @Override
    public void onPause() {
        controller.stopLoading();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        presenter.onDestroyView();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The presenter handles the item first, and unhandled items fall back to the default,
        // which returns false.
        return presenter.handleMenuItem(getActivity(), menuItem)
            || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        Logger.trace(TAG, "enter onSaveInstanceState()");
        super.onSaveInstanceState(out);

        // The data source writes its state first, then the presenter writes into the same bundle.
        RestorableEventViewState.saveState(controller, out);
        presenter.onSaveInstanceState(out);

        Logger.trace(TAG, "exit onSaveInstanceState()");
    }

    public boolean handleGenericMotion(MotionEvent motionEvent) {
        return presenter.handleOverflowTouch(motionEvent);
    }

    public void setProgressVisible(boolean visible) {
        presenter.setTimezoneBannerVisible(visible);
    }

    public void showLoading() {
        presenter.onTimezoneShown();
    }

    public void showError() {
        presenter.onTimezoneHidden();
    }

    public void hideLoading() {
        presenter.onTimezoneDismissed();
    }

    public void onEdit(final Activity activity) {
        // Edit, delete and reply requests are passed to the presenter's onResume, onPause and
        // onStop respectively, each with the activity.
        presenter.onResume(activity);
    }

    public void onDelete(final Activity activity) {
        presenter.onPause(activity);
    }

    public void onReply(final Activity activity) {
        presenter.onStop(activity);
    }

    public void applyTimezone(UserTimezone newTimezone) {
        // Called from the activity on every resume and on each timezone change.
        presenter.onTimezoneChanged(newTimezone);
    }

    public void onMenuOpened() {
        // Paired with onPanelClosed; the presenter keeps the open or closed state of the overflow
        // menu.
        presenter.markOverflowMenuOpen();
    }

    public void onPanelClosed() {
        presenter.markOverflowMenuClosed();
    }
}
