/*
 * A clickable text view showing one participant's name, with an optional circular contact photo on
 * the left. bindParticipant sets the name, a content description for the participant's status, the
 * photo and the padding, and keeps the participant and source id. A confirmed single tap passes
 * those to TagDetailsFragment when the tag sits in an activity. Saved state holds the
 * participant's own state plus the view state, and restoring rebinds from a new TagEntity.
 */
package com.garrobex.common.ui.participanttags;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;

import com.garrobex.common.ui.R;
import com.garrobex.common.ui.util.ThemeColours;

/**
 * A small version of the participant tag.
 * Tap on one of these tags to see the full (large) tag.
 */
public class ParticipantTag extends AppCompatTextView {
  public ParticipantTag(final Context context) {
    this(context, null);
  }

  public ParticipantTag(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ParticipantTag(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Created here because onTouchEvent uses it for every event.
    gestureDetector = new GestureDetectorCompat(context, new TapListener());
    defaultGravity = getGravity();

    setBackgroundResource(R.drawable.commonui_participanttags_participant_tag_material_background);
    setClickable(true);

    setTextColor(ThemeColours.getPrimaryTextColour(context));
  }

  public void setParticipant(final TagEntity participant) {
    bindParticipant(participant, null);
  }

  /**
   * The photo is applied after setText because its size comes from measuring the text. Tags with a
   * lookup key get only right padding. The others get 15 top and 20 bottom padding, the same
   * amounts added to a photo's size.
   */
  public void bindParticipant(final TagEntity participant, final Integer sourceId) {
    final String participantName = participant.getDisplayName();
    setText(participantName);

    // Set content description string
    final Resources resources = getContext().getResources();
    final String format;

    // Same status order as ParticipantLayout's sorting, so the spoken description matches the
    // section the tag appears in.
    if (participant.isOrganizer()) {
      format = resources.getString(R.string.commonui_participanttags_participants_organiser_content_description, participantName);
    } else if (participant.isAccepted()) {
      format = resources.getString(R.string.commonui_participanttags_participants_accepted_content_description, participantName);
    } else if (participant.isTentative()) {
      format = resources.getString(R.string.commonui_participanttags_participants_tentative_content_description, participantName);
    } else if(participant.isDeclined()) {
      format = resources.getString(R.string.commonui_participanttags_participants_declined_content_description, participantName);
    } else {
      format = resources.getString(R.string.commonui_participanttags_participants_not_responded_content_description, participantName);
    }
    setContentDescription(format);

    // Show the contact photo, if any, as the left drawable
    applyPhotoDrawable(participant);

    if (participant.hasContactLookupKey()) {
      // Only 35 padding on the right
      setPadding(0, 0, 35, 0);
    } else {
      // Set 35 left & right padding, 15 top padding, 20 bottom padding
      setPadding(35, 15, 35, 20);
    }

    this.participant = participant;
    this.sourceId = sourceId;
  }

  @Override
  public Parcelable onSaveInstanceState() {
    final Bundle bundle = new Bundle();

    bundle.putParcelable(STATE_KEY_SUPER_STATE, super.onSaveInstanceState());
    bundle.putParcelable(STATE_KEY_PARTICIPANT, participant.onSaveInstanceState());

    return bundle;
  }

  @Override
  public void onRestoreInstanceState(final Parcelable state) {
    final Bundle bundle = (Bundle) state;

    // Only the participant is saved, so a restored tag is bound with a null source id. Binding
    // comes before the superclass restore, so the text view's own saved state is applied last.
    setParticipant(new TagEntity(bundle.getParcelable(STATE_KEY_PARTICIPANT)));

    super.onRestoreInstanceState(bundle.getParcelable(STATE_KEY_SUPER_STATE));
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // The detector sees every event first; normal press and click handling runs only when the
    // detector does not report the event as consumed.
    return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
  }

  private void applyPhotoDrawable(final TagEntity participant) {
    // Resetting the drawable and gravity first means rebinding to a participant without a photo,
    // or whose photo fails to load, leaves no stale picture.
    setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    setGravity(defaultGravity);
    if (participant.hasContactLookupKey()) {
      final Context context = getContext();

      // Measure unconstrained to get the text height, so the photo can be sized to the
      // full tag height including the padding that will be added.
      measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // Add 15 for top padding and 20 for bottom padding
      final int drawableSize = getMeasuredHeight() + 15 + 20;

      // A measured height of 50 gives 85, so the photo is scaled to 85 by 85 and then clipped to a
      // circle.
      final Bitmap bitmap = BitmapLoader.loadPhotoBitmap(context, participant.getPhotoUri(), drawableSize);
      if (bitmap != null) {
        setCompoundDrawablesWithIntrinsicBounds(BitmapLoader.makeCircularDrawable(context, bitmap, true), null, null, null);
        setCompoundDrawablePadding(20);
        // Centring vertically lines the name up with the middle of the photo, with 20 pixels
        // between them.
        setGravity(Gravity.CENTER_VERTICAL);
      }
    }
  }

  /**
   * onSingleTapConfirmed fires only after the detector rules out a double tap. Outside an activity
   * the tap is still reported as handled, but nothing opens.
   */
  private class TapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
      final Context context = getContext();

      if (context instanceof Activity) {
        TagDetailsFragment.show(((Activity)context).getFragmentManager(), participant, sourceId);
      }

      return true;
    }
  }


  // Participant this tag represents
  private TagEntity participant;
  /**
   * Null when bound through setParticipant or restored from saved state; passed unchanged to the
   * details popup.
   */
  private Integer sourceId;
  private final GestureDetectorCompat gestureDetector;
  /**
   * Gravity from construction time, reapplied whenever a new participant is bound.
   */
  private final int defaultGravity;

  private static final String STATE_KEY_SUPER_STATE = "state_key_super_state";
  private static final String STATE_KEY_PARTICIPANT = "state_key_participant";
}
