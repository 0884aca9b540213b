/*
 * Drives an EmailTags widget end to end under Robolectric. The tests type into its TagTextView,
 * read suggestions from its completions adapter, turn typed or picked addresses into tags, and
 * record each add and removal through an ItemListener. open grants permissions, attaches the
 * widget to a fresh activity and focuses the text. addContact writes a raw contact with a name row
 * and a work email row. await spins the main looper while worker threads finish. Each test either
 * calls Hosts.register or installs only ContactsStoreProvider, and the test names tie suggestions
 * to the contacts store, recent contacts or a remote directory. The last test checks that
 * EmailAddress equality ignores the stored id.
 */
package com.garrobex.widget.tags.contact.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.garrobex.stubs.ContactsStoreProvider;
import com.garrobex.stubs.Hosts;
import com.garrobex.widget.tags.ItemListener;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.TagTextView;
import com.garrobex.widget.tags.contact.BaseContactTags;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.internal.activity.TagsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EmailTagsTest {

    private Activity activity;
    private EmailTags tags;
    private TagTextView text;
    /**
     * Each entry is + or - followed by the active address, in callback order.
     */
    private final List<String> events = new ArrayList<>();

    private void open() {
        Hosts.grantPermissions();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tags = new EmailTags(activity);
        activity.setContentView(tags);
        text = tags.getTextView();
        text.requestFocus();
        tags.setOnTagListChanged(new ItemListener<EmailContact>() {
            @Override
            public void onItemAdded(EmailContact item) {
                events.add("+" + item.getActiveEmailAddress().getValue());
            }

            @Override
            public void onItemRemoved(EmailContact item) {
                events.add("-" + item.getActiveEmailAddress().getValue());
            }

            // Updates are not recorded, so events holds only adds and removals.
            @Override
            public void onItemUpdated(EmailContact item) {
            }
        });
    }

    /** Adds a contact to the contacts store; returns the data URI of its email row. */
    private Uri addContact(String name, String address) {
        final ContentResolver resolver = activity.getContentResolver();
        // The raw contact is inserted empty. Its id, parsed from the returned URI, ties the name
        // row and the work email row to it.
        final long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        final ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        final ContentValues mail = new ContentValues();
        mail.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        mail.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        mail.put(Email.ADDRESS, address);
        mail.put(Email.TYPE, Email.TYPE_WORK);
        // The returned URI names the email data row. The picker test hands it back as the picked
        // result.
        return resolver.insert(ContactsContract.Data.CONTENT_URI, mail);
    }

    /** Runs the main looper until the condition holds: filters and tag lookups run on worker threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about 5 s in all, stopping early once the
        // condition holds. The final idle delivers anything posted during the last sleep; the
        // check then fails with timed out if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private List<String> tagAddresses() {
        final List<String> addresses = new ArrayList<>();
        for (EmailContact contact : tags.getTagValues()) {
            addresses.add(contact.getActiveEmailAddress().getValue());
        }
        return addresses;
    }

    private EmailContact suggestionFor(String typed) throws InterruptedException {
        // Appending text starts filtering. Once any suggestion arrives, the first entry is
        // returned.
        text.append(typed);
        final ListAdapter adapter = tags.getCompletionsAdapter();
        await(() -> adapter.getCount() > 0);
        return (EmailContact) adapter.getItem(0);
    }

    @Test
    public void withoutTheInfrastructureAppTypingPartOfANameSuggestsFromTheContactsStore() throws Exception {
        // Only the contacts store provider is installed, under its authority, and Hosts.register
        // is not called, so the suggestion is expected to come from the contacts data.
        final ProviderInfo info = new ProviderInfo();
        info.authority = ContactsStoreProvider.AUTHORITIES;
        Robolectric.buildContentProvider(ContactsStoreProvider.class).create(info);
        open();
        addContact("Ada Lovelace", "ada@example.com");

        final EmailContact suggested = suggestionFor("Lovel");
        assertEquals("Ada Lovelace", suggested.getName());
        // A suggestion from the contacts store is expected to carry a lookup key.
        assertTrue(suggested.hasLookupKey());

        // Picking entry 0 directly, with null views, should turn the suggestion into a tag and
        // fire one add.
        text.onItemClick(null, null, 0, 0);
        assertEquals(List.of("ada@example.com"), tagAddresses());
        assertEquals(List.of("+ada@example.com"), events);
    }

    @Test
    public void withTheInfrastructureAppTheRecentContactsAreSuggested() throws Exception {
        Hosts.register();
        open();
        final ContentValues recent = new ContentValues();
        recent.put("display_name", "Grace Hopper");
        recent.put("address", "grace@example.com");
        // Inserts a recent contact at the recent-contact URI. After Hosts.register, typing part of
        // its name is expected to suggest it.
        activity.getContentResolver().insert(Uri.parse("content://com.garrobex.analytics/contact/recent"), recent);

        assertEquals("Grace Hopper", suggestionFor("Hop").getName());
    }

    @Test
    public void withARemoteDirectoryTheLastSuggestionLooksTheTextUpThereAndPickingItRunsTheLookup() throws Exception {
        Hosts.register();
        open();
        addContact("Ada Lovelace", "ada@example.com");
        final ContentValues directory = new ContentValues();
        // Adds a row to the Directory table. The widget is then expected to end its suggestion
        // list with a RemoteSearchData entry for the typed text.
        directory.put(ContactsContract.Directory.DISPLAY_NAME, "Company directory");
        activity.getContentResolver().insert(ContactsContract.Directory.CONTENT_URI, directory);

        text.append("Lovel");
        final ListAdapter adapter = tags.getCompletionsAdapter();
        // Waiting on the count alone could stop while the last entry is still a local contact, so
        // the wait also checks the last entry's type.
        await(() -> adapter.getCount() > 0 && adapter.getItem(adapter.getCount() - 1) instanceof RemoteSearchData);
        final RemoteSearchData lookup = (RemoteSearchData) adapter.getItem(adapter.getCount() - 1);
        assertEquals("Lovel", lookup.getQuery());

        // Clicking the remote entry runs its lookup. The results come later, so they are awaited
        // before the stored contact is read from them.
        text.onItemClick(null, null, adapter.getCount() - 1, 0);
        await(lookup::hasResults);
        assertEquals("Ada Lovelace", lookup.getResults().get(0).getName());
    }

    @Test
    public void aTypedAddressBecomesATagAndDeletingIntoItRemovesIt() throws Exception {
        Hosts.register();
        open();
        text.append("bob@example.com");
        // IME_ACTION_DONE commits the typed address. The tag appears asynchronously, so the test
        // waits for it.
        text.onEditorAction(text, EditorInfo.IME_ACTION_DONE, null);
        await(() -> !tags.getTagValues().isEmpty());
        assertEquals(List.of("bob@example.com"), tagAddresses());

        // Deletes one character inside the tag's text, the one before the last. The whole tag
        // should go, firing a single removal.
        text.getText().delete(text.length() - 2, text.length() - 1);
        assertTrue(tags.getTagValues().isEmpty());
        assertEquals(List.of("+bob@example.com", "-bob@example.com"), events);
    }

    @Test
    public void aTypedAddressOutsideTheHostDomainIsMarkedExternal() throws Exception {
        Hosts.register();
        open();
        // Addresses not ending in @example.com count as external. Phone numbers never do, and
        // selection returns false.
        tags.setOnEmailAddressIsExternalListener(new BaseContactTags.OnEmailAddressIsExternalListener() {
            @Override
            public boolean isExternalEmailAddress(String email) {
                return !email.endsWith("@example.com");
            }

            @Override
            public boolean isExternalPhoneNumber(String rawPhoneNumber) {
                return false;
            }

            @Override
            public boolean onEmailAddressSelected(Contact contact, Contact.EmailAddress defaultEmail) {
                return false;
            }
        });
        text.append("bob@outside.org");
        text.onEditorAction(text, EditorInfo.IME_ACTION_DONE, null);
        await(() -> !tags.getTagValues().isEmpty());
        // isPrimary on the active address is what the test reads for the external address.
        assertTrue(tags.getTagValues().get(0).getActiveEmailAddress().isPrimary());
    }

    @Test
    public void theAddButtonOpensTheContactPickerThroughTagsActivityWhichRelaysThePick() throws Exception {
        Hosts.register();
        open();
        final Uri picked = addContact("Alan Turing", "alan@example.com");

        // The add button starts TagsActivity rather than picking directly. TagsActivity in turn
        // starts the email pick.
        tags.findViewById(TagResources.IdResources.ctvAddContactButton).performClick();
        final Intent toTags = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TagsActivity.class.getName(), toTags.getComponent().getClassName());

        // The relay activity is built from the captured intent, so it gets whatever the widget put
        // in it.
        final TagsActivity relay = Robolectric.buildActivity(TagsActivity.class, toTags).setup().get();
        final ShadowActivity.IntentForResult pick = Shadows.shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Email.CONTENT_TYPE, pick.intent.getType());

        // Returning the email row's URI should finish the relay. After the lookup, the widget
        // should hold one tag with the contact's name and address.
        Shadows.shadowOf(relay).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(relay.isFinishing());
        await(() -> !tags.getTagValues().isEmpty());
        assertEquals("Alan Turing", tags.getTagValues().get(0).getName());
        assertEquals(List.of("alan@example.com"), tagAddresses());
    }

    @Test
    public void anAddressTypedAndTheSameAddressFromTheContactsStoreAreOneInAHashSet() {
        // Two addresses with the same text, one of them also carrying a store id of 42, should be
        // equal and hash alike, so the set keeps only one.
        final Contact.EmailAddress typed = new Contact.EmailAddress("ann@example.com");
        final Contact.EmailAddress stored = new Contact.EmailAddress("ann@example.com");
        stored.setId(42);
        assertEquals(typed, stored);
        assertEquals(1, new HashSet<>(List.of(typed, stored)).size());
    }
}
