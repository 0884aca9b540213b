/*
 * Robolectric tests of the dialogs opened from the event screens, each shown on a bare Activity.
 * Covered are ResponseBarDialogFragment (reply with an optional message and scope),
 * AlertDialogFragment used as a scope chooser, JoinNowDialog dialing a number and
 * ForwardEventDialogFragment enabling send once an invitee is entered. Each test shows its dialog,
 * then flushes pending fragment transactions and idles the main looper so the dialog exists and is
 * showing before its views are looked up. It then clicks real buttons or list items and checks the
 * listener calls, started intents, toasts and dialog state.
 */
package com.garrobex.calendar.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.bbmc.AccessCode;
import com.garrobex.bbmc.BbmcInfo;
import com.garrobex.bbmc.JoinNowManagerImpl;
import com.garrobex.bbmc.NumberEntry;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.dialog.AlertDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The reply and scope dialogs opened from the panes and the event screens. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;
    /**
     * One Object[] per onResponse call, holding button id, silent flag, message text and scope in
     * that order; the tests index it 0 to 3.
     */
    private final List<Object[]> responses = new ArrayList<>();
    private final ResponseBarDialogFragment.ResponseListener listener =
            new ResponseBarDialogFragment.ResponseListener() {
                @Override
                public void onResponse(int buttonId, boolean silent, CharSequence message,
                        EditScopes.Scope scope) {
                    // The message is stored as a String so assertEquals can compare it with a
                    // plain literal.
                    responses.add(new Object[] {buttonId, silent, message.toString(), scope});
                }
            };

    @Before
    public void setUp() {
        // A plain Activity is enough as host because the fragments only need its fragment manager.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows the reply dialog for "Lunch" with 3 as the id later reported as the button.
     * recurrenceOptions decides whether a scope comes back as the series. It returns the fragment
     * only after the show has been committed and posted work has run, so getDialog() is not null.
     */
    private ResponseBarDialogFragment open(boolean recurrenceOptions) {
        ResponseBarDialogFragment dialog = ResponseBarDialogFragment.newInstance(activity,
                activity.getFragmentManager(), 3, "Lunch", 0, recurrenceOptions, true, true, listener);
        // newInstance only queues the show; without this flush the dialog would not exist yet.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void replyWithAMessageReportsButtonCheckboxMessageAndScope() {
        ResponseBarDialogFragment dialog = open(true);
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.view_event_response_bar_dialog_title, "Lunch"),
                org.robolectric.Shadows.shadowOf(shown).getTitle().toString());
        EditText message = (EditText) shown.findViewById(R.id.view_event_response_bar_dialog_edit_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        message.setText("running late");

        // The positive button calls the listener synchronously, so responses can be checked
        // straight after the click.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(1, responses.size());
        // 3 is the id given in open, and the second value is true with the checkbox left as shown.
        assertEquals(3, responses.get(0)[0]);
        assertEquals(true, responses.get(0)[1]);
        assertEquals("running late", responses.get(0)[2]);
        // THE_SERIES comes back because open(true) turned the recurrence options on.
        assertEquals(EditScopes.Scope.THE_SERIES, responses.get(0)[3]);
    }

    @Test
    public void uncheckingHidesTheMessageAndSendWorksWithoutRecurrenceOptions() {
        ResponseBarDialogFragment dialog = open(false);
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        CheckBox checkbox = (CheckBox) shown.findViewById(R.id.view_event_response_bar_dialog_checkbox);
        // Unchecking the box hides the message field (GONE) yet leaves the send button enabled.
        checkbox.setChecked(false);
        assertEquals(View.GONE,
                shown.findViewById(R.id.view_event_response_bar_dialog_edit_text).getVisibility());
        assertTrue(shown.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Opening again reuses the dialog found by its tag, with the box checked again.
        ResponseBarDialogFragment again = open(true);
        // assertSame proves the second open returned the existing fragment instead of adding
        // another.
        assertSame(dialog, again);
        assertSame(dialog, ResponseBarDialogFragment.findOrCreate(activity.getFragmentManager()));
        // The checkbox held from the first show is checked again, so the reused dialog's views
        // were reset in place.
        assertTrue(checkbox.isChecked());
    }

    @Test
    public void scopeChooserReportsTheChosenItemAndCloses() {
        final List<Integer> chosen = new ArrayList<>();
        AlertDialogFragment chooser = new AlertDialogFragment();
        // Two scope choices; the click below picks the second, "All events", at position 1.
        chooser.setItems(new CharSequence[] {"Only this event", "All events"}, 0);
        chooser.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosen.add(which);
            }
        });
        // Shown under the tag "AlertDialogFragment", then flushed so getDialog() returns the live
        // dialog.
        chooser.show(activity.getFragmentManager(), "AlertDialogFragment");
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog shown = (AlertDialog) chooser.getDialog();
        ListView list = shown.getListView();
        // Idling lets the list lay out its rows, so getChildAt(1) below is not null.
        ShadowLooper.idleMainLooper();

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The dismissal removes the fragment through a transaction, which must run before
        // isAdded() is checked.
        activity.getFragmentManager().executePendingTransactions();

        assertEquals(1, chosen.size());
        assertEquals(Integer.valueOf(1), chosen.get(0));
        // Choosing an item also closed the chooser.
        assertFalse(chooser.isAdded());
    }

    @Test
    public void tappingADialInNumberCallsItWithTheAccessCode() {
        // The primary number is also the first entry of numbers, so the London number sits at
        // position 1 of the entries built from it.
        BbmcInfo info = new BbmcInfo();
        info.primaryNumber = number("+1 555 0100", "Toronto");
        info.numbers.add(info.primaryNumber);
        info.numbers.add(number("+44 20 7946 0000", "London"));
        info.accessCode = new AccessCode();
        info.accessCode.text = "1234";
        JoinNowDialog dialog = new JoinNowDialog(activity, new JoinNowManagerImpl().getNumberEntries(info), info);
        dialog.show();
        ListView numbers = (ListView) dialog.findViewById(R.id.listOfNumbers);
        ShadowLooper.idleMainLooper();

        // Tapping row 1 dials London: the expected data is the number, a comma, access code "1234"
        // and "#".
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();

        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        assertEquals("+44 20 7946 0000,1234#", call.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.dialing_join_now_toast, "+44 20 7946 0000"),
                ShadowToast.getTextOfLatestToast());
        // The dialog dismisses itself after starting the call.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMessageInvitationCanBeForwardedOnceItHasAnInvitee() throws Exception {
        // newInstanceForMessage shows the fragment itself, as no show call follows; the flush and
        // idle then bring the dialog up.
        ForwardEventDialogFragment forward = ForwardEventDialogFragment.newInstanceForMessage(activity, "7",
                null, 0, -1, "ann@example.com", "com.example", null);
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        AlertDialog shown = (AlertDialog) forward.getDialog();
        com.garrobex.widget.tags.contact.email.EmailTags tags =
                (com.garrobex.widget.tags.contact.email.EmailTags) shown.findViewById(R.id.invitees_tag);
        tags.getTextView().append("carl@example.com");
        // Sending IME_ACTION_DONE is what turns the typed address into a tag.
        tags.getTextView().onEditorAction(tags.getTextView(), android.view.inputmethod.EditorInfo.IME_ACTION_DONE, null);
        // The tag appears only after posted work runs, so this polls the main looper every 10 ms
        // for up to 10 seconds; the asserts below fail if it never shows up.
        for (long end = System.currentTimeMillis() + 10000; tags.getTagValues().isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }

        assertEquals(1, tags.getTagValues().size());
        // With one invitee in place, the send button is enabled.
        assertTrue(shown.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * Builds an entry with only number and label set; other fields keep their defaults.
     */
    private static NumberEntry number(String number, String label) {
        NumberEntry entry = new NumberEntry();
        entry.number = number;
        entry.label = label;
        return entry;
    }
}
