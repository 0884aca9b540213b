/*
 * Opens a TagDetailsFragment card for a participant and checks its labels and the intents its
 * buttons start. card builds a fresh activity, shows the fragment through that activity's fragment
 * manager with an accent colour, idles the main looper so the pending fragment transaction runs,
 * and returns the fragment's view. The activity stays in a field so a test can read the intents it
 * started. The TagEntity's fifth argument supplies the card title and its seventh the last path
 * segment of the contact URI; with both null the card offers to add a contact instead.
 */
package com.garrobex.common.ui.participanttags;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.garrobex.common.ui.UiResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TagDetailsFragmentTest {

    /**
     * Set by card; each call replaces it with a new activity.
     */
    private Activity activity;

    private View card(TagEntity participant) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TagDetailsFragment fragment = TagDetailsFragment.show(activity.getFragmentManager(), participant, 0xFF3F51B5);
        // Before idling, the show transaction has not run and the fragment has no view yet.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    private String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void aKnownContactsCardOpensTheContactAndWritesToTheParticipant() {
        final View card = card(new TagEntity("ada@example.com", "Ada", -1, 1, "Ada Lovelace", null, "ada-key"));
        assertEquals("Ada Lovelace", text(card, UiResources.id.legacy_tag_details_fragment_card_title));
        assertEquals("ada@example.com", text(card, UiResources.id.legacy_tag_details_fragment_card_email));
        assertEquals("View contact", text(card, UiResources.id.legacy_tag_details_fragment_primary_action_button));

        // With a seventh argument present, the primary button opens the contact with an
        // ACTION_VIEW intent whose URI ends in that value.
        card.findViewById(UiResources.id.legacy_tag_details_fragment_primary_action_button).performClick();
        final Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ada-key", view.getData().getLastPathSegment());

        // The secondary button starts a mail to the participant through a mailto URI built from
        // the address.
        card.findViewById(UiResources.id.legacy_tag_details_fragment_secondary_action_button).performClick();
        final Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ada@example.com", mail.getData().toString());
    }

    @Test
    public void anUnknownParticipantsCardOffersToAddTheContact() {
        final View card = card(new TagEntity("bob@example.com", "Bob", -1, 1, null, null, null));
        assertEquals("Add to contacts", text(card, UiResources.id.legacy_tag_details_fragment_primary_action_button));

        // Tapping the card's touch sink, not just the primary button, starts the insert intent
        // with the participant's address prefilled as the email extra.
        card.findViewById(UiResources.id.legacy_tag_details_fragment_card_touch_sink).performClick();
        final Intent insert = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("bob@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void showingTheCardAgainWhileItIsOpenReusesIt() {
        final TagEntity ada = new TagEntity("ada@example.com", "Ada", -1, 1, "Ada Lovelace", null, "ada-key");
        final View card = card(ada);
        // findFragment returns the card that the manager already holds.
        final TagDetailsFragment open = TagDetailsFragment.findFragment(activity.getFragmentManager());

        // Calling show while the card is open returns that same fragment, still added and with the
        // same view, so no second card is created.
        final TagDetailsFragment again = TagDetailsFragment.show(activity.getFragmentManager(), ada, 0xFF3F51B5);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertSame(open, again);
        org.junit.Assert.assertSame(card, again.getView());
        org.junit.Assert.assertTrue(again.isAdded());
    }
}
