/*
 * Fills a participant-response row from a TagEntity and opens that participant's details when the
 * row is tapped. bind picks an icon, tint and label from the accepted, declined or other state,
 * sets the name and email, and sizes a circular avatar to the measured height of the text block
 * before making the row visible. Touches on the row go first to a gesture detector, whose
 * TapListener reads the participant stored by the most recent bind call and shows the tag details
 * dialog.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.common.ui.participanttags.BitmapLoader;
import com.garrobex.common.ui.participanttags.TagDetailsFragment;
import com.garrobex.common.ui.participanttags.TagEntity;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

/**
 * Responsible for showing the participant who has responded to the meeting invitation on
 * the view event page.
 */
public class RespondedParticipantPresenter {

    private final View container;
    private final ImageView iconView;
    private final ImageView avatarView;
    private final View textContainer;
    private final TextView labelView;
    private final TextView nameView;
    private final TextView emailView;

    /**
     * Built in the constructor around TapListener, and fed every touch event on the row by the
     * container's touch listener.
     */
    private final GestureDetectorCompat gestureDetector;

    /**
     * Set only at the end of bind and replaced on each later bind; TapListener passes this value
     * to the details dialog.
     */
    private TagEntity respondedParticipant;

    public RespondedParticipantPresenter(View rootView) {
        Preconditions.checkNotNull(rootView);

        container = rootView.findViewById(R.id.view_event_fragment_participant_response_container);
        iconView = (ImageView) rootView.findViewById(R.id.view_event_fragment_participant_response_icon);
        avatarView = (ImageView) rootView.findViewById(R.id.view_event_fragment_participant_response_avatar);
        textContainer = rootView.findViewById(R.id.view_event_fragment_participant_response_text_container);
        labelView = (TextView) rootView.findViewById(R.id.view_event_fragment_participant_response_label);
        nameView = (TextView) rootView.findViewById(R.id.view_event_fragment_participant_response_name);
        emailView = (TextView) rootView.findViewById(R.id.view_event_fragment_participant_response_email);

        Preconditions.checkNotNull(container, "RespondedParticipantPresenter: main container view is null");
        Preconditions.checkNotNull(iconView, "RespondedParticipantPresenter: icon view is null");
        Preconditions.checkNotNull(avatarView, "RespondedParticipantPresenter: avatar view is null");
        Preconditions.checkNotNull(textContainer, "RespondedParticipantPresenter: text container view is null");
        Preconditions.checkNotNull(labelView, "RespondedParticipantPresenter: label view is null");
        Preconditions.checkNotNull(nameView, "RespondedParticipantPresenter: name view is null");
        Preconditions.checkNotNull(emailView, "RespondedParticipantPresenter: email view is null");

        gestureDetector = new GestureDetectorCompat(
                rootView.getContext(),
                new TapListener());
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The detector sees each event first; when it reports nothing handled, the view's
                // own onTouchEvent still runs, so normal touch handling on the row is kept.
                return gestureDetector.onTouchEvent(event) || view.onTouchEvent(event);
            }
        });
    }

    /**
     * Binds a participant, using them as the responded participant to show on the view event page.
     *
     * @param participant A {@link com.garrobex.common.ui.participanttags.TagEntity} with the
     *                    details of the participant to show.
     */
    public void bind(TagEntity participant) {
        Preconditions.checkNotNull(participant, "RespondedParticipantPresenter: respondedParticipant is null");

        Context context = container.getContext();

        int textColour;
        String statusLabel;

        // Any participant that is neither accepted nor declined falls through to the tentative
        // icon, colour and label.
        if (participant.isAccepted()) {
            iconView.setImageResource(R.drawable.ic_done_white_24dp);
            textColour = ContextCompat.getColor(context, R.color.accepted_icon_color);
            statusLabel = context.getString(R.string.accepted);
        } else if (participant.isDeclined()) {
            iconView.setImageResource(R.drawable.ic_block_white_24dp);
            textColour = ContextCompat.getColor(context, R.color.declined_icon_color);
            statusLabel = context.getString(R.string.declined);
        } else {
            iconView.setImageResource(R.drawable.ic_help_white_24dp);
            textColour = ContextCompat.getColor(context, R.color.tentative_icon_color);
            statusLabel = context.getString(R.string.tentative);
        }

        labelView.setText(statusLabel);
        labelView.setTextColor(textColour);
        // The same colour tints both the icon and the status label, so the two always match for a
        // given state.
        iconView.setColorFilter(textColour);

        nameView.setText(participant.getDisplayName());
        emailView.setText(participant.getDisplayEmail(true));

        // A size of 0 with UNSPECIFIED lets the text block report its natural height even before
        // layout. That height becomes the avatar size, so a text block measured at 120 px asks
        // BitmapLoader for a 120 px photo.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textContainer.measure(spec, spec);
        int avatarSize = textContainer.getMeasuredHeight();
        BitmapDrawable avatar = BitmapLoader.makeCircularDrawable(context, BitmapLoader.loadPhotoBitmap(context, participant.getPhotoUri(), avatarSize), true);
        avatarView.setImageDrawable(avatar);


        // Stored only after every view is updated, so a tap opens details for the participant now
        // on screen.
        respondedParticipant = participant;
        container.setVisibility(View.VISIBLE);
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Activity activity;
            Context context = container.getContext();

            // The dialog needs an Activity's fragment manager. With any other context, the tap
            // does nothing.
            if (context instanceof Activity) {
                activity = (Activity) context;
                // Tints the dialog with the theme's colorPrimary attribute, falling back to
                // light_colourPrimary.
                TagDetailsFragment.show(
                        activity.getFragmentManager(),
                        respondedParticipant,
                        ThemeManager.getInstance(activity)
                                .getThemeColor(activity, R.attr.colorPrimary, R.color.light_colourPrimary));
            }

            // Returns true whether or not the dialog was shown.
            return true;
        }
    }
}
