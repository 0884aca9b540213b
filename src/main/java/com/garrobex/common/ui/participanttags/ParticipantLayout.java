/*
 * Shows participants as tags grouped into five sections: organiser, accepted, tentative, not
 * responded and declined. bindParticipants clears every section, wraps each TagEntity in a new
 * ParticipantTag and sorts it by status. It then fills only the sections that received at least
 * one tag, so empty sections stay hidden. A section counts as present when its container is
 * visible. Saving walks the visible sections and stores each tag's own state under a per-section
 * key, and restoring rebuilds new tags from those states into the same sections.
 */
package com.garrobex.common.ui.participanttags;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.R;

import org.apmem.tools.layouts.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ParticipantLayout extends FrameLayout {
  /**
   * The organiser section has no title, and its body is a plain FrameLayout holding at most one
   * tag. Each of the other sections pairs a container, a title that shows a count and a wrapping
   * FlowLayout body.
   */
  private final View organiserContainer;
  private final FrameLayout organiserBody;
  private final View acceptedContainer;
  private final TextView acceptedTitle;
  private final FlowLayout acceptedBody;
  private final View tentativeContainer;
  private final TextView tentativeTitle;
  private final FlowLayout tentativeBody;
  private final View notRespondedContainer;
  private final TextView notRespondedTitle;
  private final FlowLayout notRespondedBody;
  private final View declinedContainer;
  private final TextView declinedTitle;
  private final FlowLayout declinedBody;

  public ParticipantLayout(final Context context) {
    this(context, null);
  }

  public ParticipantLayout(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ParticipantLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  /**
   * All four constructors end here. The section layout is inflated into this view first because
   * every findViewById below searches those inflated children. A view missing from that layout
   * leaves its field null, and the section setters check for that.
   */
  public ParticipantLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    inflate(context, R.layout.commonui_participanttags_participants, this);
    organiserContainer = findViewById(R.id.participanttags_participants_organiser_container);
    organiserBody = (FrameLayout) findViewById(R.id.participanttags_participants_organiser_body);
    acceptedContainer = findViewById(R.id.participanttags_participants_accepted_container);
    acceptedTitle = (TextView) findViewById(R.id.participanttags_participants_accepted_title);
    acceptedBody = (FlowLayout) findViewById(R.id.participanttags_participants_accepted_body);
    tentativeContainer = findViewById(R.id.participanttags_participants_tentative_container);
    tentativeTitle = (TextView) findViewById(R.id.participanttags_participants_tentative_title);
    tentativeBody = (FlowLayout) findViewById(R.id.participanttags_participants_tentative_body);
    notRespondedContainer = findViewById(R.id.participanttags_participants_not_responded_container);
    notRespondedTitle = (TextView) findViewById(R.id.participanttags_participants_not_responded_title);
    notRespondedBody = (FlowLayout) findViewById(R.id.participanttags_participants_not_responded_body);
    declinedContainer = findViewById(R.id.participanttags_participants_declined_container);
    declinedTitle = (TextView) findViewById(R.id.participanttags_participants_declined_title);
    declinedBody = (FlowLayout) findViewById(R.id.participanttags_participants_declined_body);
  }

  /**
   * Binds with a null source id, which each tag passes on to the details popup when tapped.
   */
  public void setParticipants(final List<TagEntity> participants) {
    bindParticipants(participants, null);
  }

  /**
   * Rebuilds all sections from scratch on every call, creating new tags each time. participants is
   * iterated directly, so it must not be null.
   */
  public void bindParticipants(final List<TagEntity> participants, final Integer sourceId) {
    final Context context = getContext();

    // If this layout is hosted in an activity, dismiss the participant tag details if it's visible
    if (context instanceof Activity) {
      // Any open details popup describes the previous data, so it is closed before the tags are
      // replaced; outside an activity this step is skipped.
      final TagDetailsFragment fragment = TagDetailsFragment.findFragment(((Activity)context).getFragmentManager());
      if (fragment != null && fragment.isVisible()) {
        fragment.dismiss();
      }
    }

    // Clearing hides every section, so a status with no participants this time does not keep
    // showing the previous tags.
    clearParticipantSection(organiserContainer, organiserBody);
    clearParticipantSection(acceptedContainer, acceptedBody);
    clearParticipantSection(tentativeContainer, tentativeBody);
    clearParticipantSection(notRespondedContainer, notRespondedBody);
    clearParticipantSection(declinedContainer, declinedBody);

    final List<ParticipantTag> accepted = new ArrayList<>();
    final List<ParticipantTag> tentative = new ArrayList<>();
    final List<ParticipantTag> notResponded = new ArrayList<>();
    final List<ParticipantTag> declined = new ArrayList<>();

    for (final TagEntity participant : participants) {
      final ParticipantTag tag = new ParticipantTag(getContext());
      tag.bindParticipant(participant, sourceId);

      // Checks run in this order, so a participant flagged as organiser appears only in the
      // organiser section even if also accepted. Anyone matching no status lands in not responded.
      // With several organisers only the last one is shown, because each call replaces the
      // previous tag.
      if (participant.isOrganizer()) {
        setOrganiserParticipant(tag);
      } else if (participant.isAccepted()) {
        accepted.add(tag);
      } else if (participant.isTentative()) {
        tentative.add(tag);
      } else if(participant.isDeclined()) {
        declined.add(tag);
      } else {
        notResponded.add(tag);
      }
    }

    // A section is filled only when non-empty, so a section without tags stays hidden instead of
    // showing a zero-count title.
    if (!accepted.isEmpty()) {
      setAcceptedParticipants(accepted);
    }
    if (!tentative.isEmpty()) {
      setTentativeParticipants(tentative);
    }
    if (!notResponded.isEmpty()) {
      setNotRespondedParticipants(notResponded);
    }
    if (!declined.isEmpty()) {
      setDeclinedParticipants(declined);
    }
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Bundle bundle = new Bundle();

    if (organiserContainer.getVisibility() == View.VISIBLE) {
      // The organiser body only ever holds one tag, so child 0 is the whole section.
      bundle.putParcelable(STATE_KEY_ORGANISER_TAG, ((ParticipantTag)organiserBody.getChildAt(0)).onSaveInstanceState());
    }

    if (acceptedContainer.getVisibility() == View.VISIBLE) {
      final ArrayList<Parcelable> bodies = new ArrayList<>();
      // Tag states are stored in child order, so a restored section keeps the order it had when
      // saved.
      for(int i = 0, n = acceptedBody.getChildCount(); i < n; i++) {
        final ParticipantTag tag = (ParticipantTag) acceptedBody.getChildAt(i);
        bodies.add(tag.onSaveInstanceState());
      }
      bundle.putParcelableArrayList(STATE_KEY_ACCEPTED_TAGS, bodies);
    }

    if (tentativeContainer.getVisibility() == View.VISIBLE) {
      final ArrayList<Parcelable> bodies = new ArrayList<>();
      for(int i = 0, n = tentativeBody.getChildCount(); i < n; i++) {
        final ParticipantTag tag = (ParticipantTag) tentativeBody.getChildAt(i);
        bodies.add(tag.onSaveInstanceState());
      }
      bundle.putParcelableArrayList(STATE_KEY_TENTATIVE_TAGS, bodies);
    }

    if (notRespondedContainer.getVisibility() == View.VISIBLE) {
      final ArrayList<Parcelable> bodies = new ArrayList<>();
      for(int i = 0, n = notRespondedBody.getChildCount(); i < n; i++) {
        final ParticipantTag tag = (ParticipantTag) notRespondedBody.getChildAt(i);
        bodies.add(tag.onSaveInstanceState());
      }
      bundle.putParcelableArrayList(STATE_KEY_NOT_RESPONDED_TAGS, bodies);
    }

    if (declinedContainer.getVisibility() == View.VISIBLE) {
      final ArrayList<Parcelable> bodies = new ArrayList<>();
      for(int i = 0, n = declinedBody.getChildCount(); i < n; i++) {
        final ParticipantTag tag = (ParticipantTag) declinedBody.getChildAt(i);
        bodies.add(tag.onSaveInstanceState());
      }
      bundle.putParcelableArrayList(STATE_KEY_DECLINED_TAGS, bodies);
    }

    bundle.putParcelable(STATE_KEY_SUPER_STATE, super.onSaveInstanceState());
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(final Parcelable state) {
    // Expects the Bundle built by onSaveInstanceState, from which the superclass state is
    // unwrapped before being passed up.
    final Bundle bundle = (Bundle) state;

    super.onRestoreInstanceState(bundle.getParcelable(STATE_KEY_SUPER_STATE));
    final Context context = getContext();

    // Each restored tag is a new view rebuilt from its saved state, and only sections whose key
    // was saved are refilled and shown. For example, a save holding two accepted tags and one
    // declined tag restores those three tags in two visible sections.
    if (bundle.containsKey(STATE_KEY_ORGANISER_TAG)) {
      final ParticipantTag tag = new ParticipantTag(context);
      tag.onRestoreInstanceState(bundle.getParcelable(STATE_KEY_ORGANISER_TAG));
      setOrganiserParticipant(tag);
    }

    if (bundle.containsKey(STATE_KEY_ACCEPTED_TAGS)) {
      final ArrayList<Parcelable> bodies = bundle.getParcelableArrayList(STATE_KEY_ACCEPTED_TAGS);
      final List<ParticipantTag> tags = new ArrayList<>();
      for (final Parcelable body : bodies) {
        final ParticipantTag tag = new ParticipantTag(context);
        tag.onRestoreInstanceState(body);
        tags.add(tag);
      }

      setAcceptedParticipants(tags);
    }

    if (bundle.containsKey(STATE_KEY_TENTATIVE_TAGS)) {
      final ArrayList<Parcelable> bodies = bundle.getParcelableArrayList(STATE_KEY_TENTATIVE_TAGS);
      final List<ParticipantTag> tags = new ArrayList<>();
      for (final Parcelable body : bodies) {
        final ParticipantTag tag = new ParticipantTag(context);
        tag.onRestoreInstanceState(body);
        tags.add(tag);
      }

      setTentativeParticipants(tags);
    }

    if (bundle.containsKey(STATE_KEY_NOT_RESPONDED_TAGS)) {
      final ArrayList<Parcelable> bodies = bundle.getParcelableArrayList(STATE_KEY_NOT_RESPONDED_TAGS);
      final List<ParticipantTag> tags = new ArrayList<>();
      for (final Parcelable body : bodies) {
        final ParticipantTag tag = new ParticipantTag(context);
        tag.onRestoreInstanceState(body);
        tags.add(tag);
      }

      setNotRespondedParticipants(tags);
    }

    if (bundle.containsKey(STATE_KEY_DECLINED_TAGS)) {
      final ArrayList<Parcelable> bodies = bundle.getParcelableArrayList(STATE_KEY_DECLINED_TAGS);
      final List<ParticipantTag> tags = new ArrayList<>();
      for (final Parcelable body : bodies) {
        final ParticipantTag tag = new ParticipantTag(context);
        tag.onRestoreInstanceState(body);
        tags.add(tag);
      }

      setDeclinedParticipants(tags);
    }
  }

  /**
   * Replaces any tag already in the organiser body and shows the section; missing views are only
   * logged.
   */
  private void setOrganiserParticipant(final ParticipantTag tag) {
    if (organiserBody != null) {
      organiserBody.removeAllViews();
      organiserBody.addView(tag);
    } else {
      Logger.warning(LOG_TAG, "setOrganiserParticipant body layout is null");
    }

    if (organiserContainer != null) {
      organiserContainer.setVisibility(View.VISIBLE);
    } else {
      Logger.warning(LOG_TAG, "setOrganiserParticipant container is null");
    }
  }

  /**
   * The four status setters differ only in their views and title string. Each logs and skips its
   * section if any of the three views is missing, so fillParticipantSection never receives a null
   * view.
   */
  private void setAcceptedParticipants(final List<ParticipantTag> tags) {
    if (acceptedBody == null) {
      Logger.warning(LOG_TAG, "setAcceptedParticipants body layout is null");
    } else if (acceptedTitle == null) {
      Logger.warning(LOG_TAG, "setAcceptedParticipants title view is null");
    } else if (acceptedContainer == null) {
      Logger.warning(LOG_TAG, "setAcceptedParticipants container is null");
    } else {
      fillParticipantSection(acceptedContainer, acceptedBody, acceptedTitle, R.string.commonui_participanttags_participants_accepted_title, tags);
    }
  }

  private void setTentativeParticipants(final List<ParticipantTag> tags) {
    if (tentativeBody == null) {
      Logger.warning(LOG_TAG, "setTentativeParticipants body layout is null");
    } else if (tentativeTitle == null) {
      Logger.warning(LOG_TAG, "setTentativeParticipants title view is null");
    } else if (tentativeContainer == null) {
      Logger.warning(LOG_TAG, "setTentativeParticipants container is null");
    } else {
      fillParticipantSection(tentativeContainer, tentativeBody, tentativeTitle, R.string.commonui_participanttags_participants_tentative_title, tags);
    }
  }

  private void setNotRespondedParticipants(final List<ParticipantTag> tags) {
    if (notRespondedBody == null) {
      Logger.warning(LOG_TAG, "setNotRespondedParticipants body layout is null");
    } else if (notRespondedTitle == null) {
      Logger.warning(LOG_TAG, "setNotRespondedParticipants title view is null");
    } else if (notRespondedContainer == null) {
      Logger.warning(LOG_TAG, "setNotRespondedParticipants container is null");
    } else {
      fillParticipantSection(notRespondedContainer, notRespondedBody, notRespondedTitle, R.string.commonui_participanttags_participants_not_responded_title, tags);
    }
  }

  private void setDeclinedParticipants(final List<ParticipantTag> tags) {
    if (declinedBody == null) {
      Logger.warning(LOG_TAG, "setDeclinedParticipants body layout is null");
    } else if (declinedTitle == null) {
      Logger.warning(LOG_TAG, "setDeclinedParticipants title view is null");
    } else if (declinedContainer == null) {
      Logger.warning(LOG_TAG, "setDeclinedParticipants container is null");
    } else {
      fillParticipantSection(declinedContainer, declinedBody, declinedTitle, R.string.commonui_participanttags_participants_declined_title, tags);
    }
  }

  /**
   * Tolerates null views because it runs for every section before any check for missing views.
   */
  private void clearParticipantSection(final View container, final ViewGroup body) {
    if (body != null) {
      body.removeAllViews();
    }
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  /**
   * Empties the body before adding, so filling the same section twice does not duplicate tags. The
   * tags must not already have a parent, which holds for the new tags passed in by every caller.
   */
  private void fillParticipantSection(final View container, final FlowLayout body, final TextView title, final int titleString, final List<ParticipantTag> tags) {
    body.removeAllViews();

    for (final ParticipantTag tag : tags) {
      body.addView(tag);
    }

    // The tag count is the format argument, so three accepted tags produce the accepted title
    // string formatted with 3.
    title.setText(getContext().getString(titleString, tags.size()));
    container.setVisibility(View.VISIBLE);
  }

  private static final String LOG_TAG = "ParticipantLayout";
  /**
   * Bundle keys for this layout's saved state; each section has its own key.
   */
  private static final String STATE_KEY_SUPER_STATE = "state_key_super_state";
  private static final String STATE_KEY_ORGANISER_TAG = "state_key_organiser_tag";
  private static final String STATE_KEY_ACCEPTED_TAGS = "state_key_accepted_tags";
  private static final String STATE_KEY_TENTATIVE_TAGS = "state_key_tentative_tags";
  private static final String STATE_KEY_NOT_RESPONDED_TAGS = "state_key_not_responded_tags";
  private static final String STATE_KEY_DECLINED_TAGS = "state_key_declined_tags";
}
