/*
 * Gives each fragment an integer id taken from a process-wide counter and uses it to fetch its
 * delegate from the host activity. The id is written to the saved state and read back in onCreate.
 * The counter is then raised above any restored id, so fragments created later never take an id
 * that a restored fragment already holds.
 */
package com.garrobex.common.ui.delegate;

import android.app.Fragment;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fragment that asks its activity, a {@link DelegateProvider}, for the delegate registered under
 * the fragment's unique id. The id survives the fragment's re-creation.
 *
 * @param <T> the type of the delegate.
 */
public abstract class DelegateFragment<T extends Delegate> extends Fragment {

    /**
     * Implemented by the activity that hosts delegate fragments.
     */
    public interface DelegateProvider {
        Delegate getDelegate(int id);
    }

    private static final String KEY_UNIQUE_ID = "com.garrobex.common.ui.delegate.UNIQUE_ID";

    /**
     * Starts at 1 when the process starts. After the process is re-created, restored ids can be
     * higher than the counter, which onCreate handles.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * Assigned when the instance is constructed. A restored fragment overwrites it in onCreate, so
     * the freshly drawn number just goes unused.
     */
    private int uniqueId = NEXT_ID.getAndIncrement();

    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * @return the delegate that the activity keeps for this fragment's id. Throws a
     * NullPointerException while the fragment is not attached.
     */
    @SuppressWarnings("unchecked")
    protected T getDelegate() {
        // Throws ClassCastException when the activity does not implement DelegateProvider. The
        // unchecked cast to T fails only where the caller uses the result.
        return (T) ((DelegateProvider) getActivity()).getDelegate(uniqueId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // With no saved key, the fresh id is kept.
            uniqueId = savedInstanceState.getInt(KEY_UNIQUE_ID, uniqueId);
            int next = NEXT_ID.get();
            // Compare-and-set retries whenever another thread has moved the counter in the
            // meantime. For example, with the counter at 3 and a restored id of 7, the counter
            // becomes 8; with the counter already at 9, the loop does not run.
            while (next <= uniqueId && !NEXT_ID.compareAndSet(next, uniqueId + 1)) {
                next = NEXT_ID.get();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_UNIQUE_ID, uniqueId);
    }
}
