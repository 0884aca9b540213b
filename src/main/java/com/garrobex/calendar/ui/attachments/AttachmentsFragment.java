/*
 * Shows a calendar event's attachments in a RecyclerView list with dividers, backed by an
 * AttachmentsAdapter that receives the saved state when the view is created and is told to clean
 * up when the view is destroyed.
 */
package com.garrobex.calendar.ui.attachments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.R;

/**
 * <p>
 *     A {@link Fragment} that renders all available attachments for a calendar event.
 * </p>
 */
public class AttachmentsFragment extends Fragment {
    private AttachmentsAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.attachments_fragment, container, false);

        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.attachments_fragment_recycler_view);
        // The list's own size is declared independent of its items' content.
        recyclerView.setHasFixedSize(true);

        adapter = new AttachmentsAdapter(recyclerView, savedInstanceState);
        recyclerView.setAdapter(adapter);

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // getLayoutManager returns null when no manager is set, and then no divider is added.
        if (linearLayoutManager != null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(root.getContext(),
                    linearLayoutManager.getOrientation()));
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // The adapter is created in onCreateView, so this relies on that method having run first.
        adapter.onDestroy();

        super.onDestroyView();
    }
}
