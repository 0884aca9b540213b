/*
 * Shows an event's attachments under a header that opens and closes the list. The colour, event
 * id, account name, type and subtype, and the attachment list are each fed into an
 * AttachmentState, whose onComplete calls refresh. refresh rebuilds one AttachmentView per
 * attachment, all sharing a new MessagingServiceWrapper, then sets the count label and reveals the
 * section. The open or closed state lives in mClosed: header clicks toggle it, a Bundle key saves
 * and restores it, and setClosed applies it. destroy passes onDestroy to the last wrapper created.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MessagingServiceWrapper;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.attachments.AttachmentView;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.message.service.EventAttachment;

import java.util.Arrays;
import java.util.List;

import static com.garrobex.calendar.LogUtils.debug;
import static com.garrobex.calendar.LogUtils.warn;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;
import static com.garrobex.common.ui.util.Preconditions.checkNotEmptyStringWithMessage;

public class AttachmentPresenter
{
    private final View rootView;
    private final View container;
    private final TextView label;
    private final View control;
    private final View body;
    private final LinearLayout bodyList;

    private final int verticalMargin;

    /**
     * True when the body is hidden; the starting value comes from the body's visibility in the
     * layout.
     */
    private boolean mClosed;

    /**
     * Null until refresh has shown at least one attachment; destroy skips it then.
     */
    private MessagingServiceWrapper messagingService;

    private final AttachmentState attachmentState = new AttachmentState();

    public AttachmentPresenter(@NonNull View view)
    {
        checkNotNull(view, "AttachmentPresenter: root view is null");
        rootView = view;
        container = rootView.findViewById(R.id.view_event_fragment_attachments_container);
        View header = rootView.findViewById(R.id.view_event_fragment_attachments_header);
        label = (TextView) rootView.findViewById(R.id.view_event_fragment_attachments_label);
        control = rootView.findViewById(R.id.view_event_fragment_attachments_control);
        body = rootView.findViewById(R.id.view_event_fragment_attachments_body);
        bodyList = (LinearLayout) rootView.findViewById(R.id.view_event_fragment_attachments_body_list);

        checkNotNull(container, "AttachmentPresenter: container view is null");
        checkNotNull(header, "AttachmentPresenter: header view is null");
        checkNotNull(label, "AttachmentPresenter: label view is null");
        checkNotNull(control, "AttachmentPresenter: control view is null");
        checkNotNull(body, "AttachmentPresenter: body view is null");
        checkNotNull(bodyList, "AttachmentPresenter: body list view is null");

        header.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setClosed(!mClosed);
            }
        });

        mClosed = body.getVisibility() == View.GONE;

        verticalMargin = (int)rootView.getContext().getResources().getDimension(R.dimen.view_event_fragment_attachment_presenter_vertical_margin);
    }

    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            // A missing key means open. setClosed also reports the restored state to telemetry.
            setClosed(savedInstanceState.getBoolean("state_key_attachments_closed", false));
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        outState.putBoolean("state_key_attachments_closed", mClosed);
    }

    public void destroy()
    {
        if(messagingService != null)
        {
            messagingService.onDestroy();
        }
    }

    public void setColour(final int color)
    {
        attachmentState.setColour(color);
    }

    public void setEventId(final long eventId)
    {
        attachmentState.setEventId(eventId);
    }

    public void setAccountName(@NonNull String accountName)
    {
        // Account fields are rejected when empty, not only when null.
        checkNotEmptyStringWithMessage(accountName, "AttachmentPresenter: accountName is empty");
        attachmentState.setAccountName(accountName);
    }

    public void setAccountType(@NonNull String accountType)
    {
        checkNotEmptyStringWithMessage(accountType, "AttachmentPresenter: accountType is empty");
        attachmentState.setAccountType(accountType);
    }

    public void setAccountSubType(@NonNull String accountSubType)
    {
        checkNotEmptyStringWithMessage(accountSubType, "AttachmentPresenter: accountSubType is empty");
        attachmentState.setAccountSubType(accountSubType);
    }

    public void setAttachments(@NonNull final List<EventAttachment> attachments)
    {
        checkNotNull(attachments, "AttachmentPresenter: attachments is null");
        attachmentState.setAttachments(attachments);
    }

    private void refresh()
    {
        final List<EventAttachment> attachments = attachmentState.attachments;

        debug("AttachmentPresenter", "got %d attachments", attachments.size());

        // Clearing first stops repeated refreshes from stacking duplicate rows.
        bodyList.removeAllViews();

        // With no attachments, no rows are added and the container's visibility is left as it was.
        if(attachments.isEmpty())
        {
            warn("AttachmentPresenter", "Asked to present 0 attachments");
        }
        else
        {
            final Context context = rootView.getContext();
            // One wrapper, built from the stored event and account details, is shared by every
            // row.
            messagingService = new MessagingServiceWrapper(context, attachmentState.eventId, attachmentState.accountName,
                                                           attachmentState.accountType, attachmentState.accountSubType);
            final int color = attachmentState.colour;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                                      ViewGroup.LayoutParams.MATCH_PARENT,
                                                                      ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every row gets the same top and bottom margin, taken from a dimension resource.
            layoutParams.setMargins(0, verticalMargin, 0, verticalMargin);

            for(EventAttachment attachment : attachments)
            {
                final AttachmentView attachmentView = new AttachmentView(context);
                attachmentView.setLayoutParams(layoutParams);
                attachmentView.setDisplayColour(color);
                attachmentView.setAttachment(attachment);
                attachmentView.setMessagingService(messagingService);
                bodyList.addView(attachmentView);
            }

            int count = attachments.size();
            // The plural resource picks its form from count and also formats count into the text,
            // which doubles as the container's content description.
            final String contentCount = context.getResources().getQuantityString(R.plurals.Nattachments,
                                                                                 count,
                                                                                 count);
            label.setText(contentCount);
            container.setContentDescription(contentCount);

            //if they have more than 5 attachments collapse the list
            if(count >= 6)
            {
                // Six or more attachments close the list: e.g. 6 start closed, while 5 keep the
                // current state.
                setClosed(true);
            }
            container.setVisibility(View.VISIBLE);
        }
    }

    private void setClosed(boolean closed)
    {
        mClosed = closed;
        if(mClosed)
        {
            // A 180 degree X rotation with zero duration flips the control at once to mark the
            // closed state.
            control.animate().rotationX(180).setDuration(0).start();
            body.setVisibility(View.GONE);
        }
        else
        {
            control.animate().rotationX(0).setDuration(0).start();
            body.setVisibility(View.VISIBLE);
        }
        // Telemetry receives the open state, which is the inverse of closed.
        ViewEventTelemetry.reportAttachmentsBanner(rootView.getContext(), !closed);
    }

    /**
     * Holds every value refresh needs. refresh reads all six fields, so each setter must have run
     * first, and createPendingIds lists one id for each setter.
     */
    private class AttachmentState extends PendingIdTracker
    {
        private String accountName;
        private String accountType;
        private String accountSubType;
        private long eventId;
        private int colour;
        private List<EventAttachment> attachments;

        public void setColour(int colour)
        {
            this.colour = colour;
            markDone(5);
        }

        public void setEventId(long eventId)
        {
            this.eventId = eventId;
            markDone(30);
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
            markDone(31);
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
            markDone(32);
        }

        public void setAccountSubType(String accountSubType) {
            this.accountSubType = accountSubType;
            markDone(33);
        }

        public void setAttachments(@NonNull final List<EventAttachment> attachments)
        {
            this.attachments = attachments;
            markDone(60);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(5, 30, 31, 32, 33, 60);
        }

        @Override
        protected void onComplete()
        {
            refresh();
        }
    }
}
