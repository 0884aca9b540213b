/*
 * Holds one remote contact search: the query text, the contacts returned for it, and the listeners
 * told when results arrive or a contact is picked. startSearch hands the query to a ContactsHelper
 * along with resultsCallback; when the callback fires it stores the list, marks the data idle,
 * notifies state and update listeners, and may auto-select a result. A null result list means the
 * search has not answered yet, and the header text, the accessibility label and whether
 * startSearch queries again all depend on that. Only the query and results are parceled, so a
 * restored instance needs setSearcher before startSearch runs while results are still null.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garrobex.widget.tags.BaseTagData;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.internal.contacts.ContactsHelper;
import com.garrobex.widget.tags.internal.contacts.RemoteContactsLoader;
import com.garrobex.widget.tags.internal.contacts.RemoteQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class RemoteSearchData extends BaseTagData {

    private String query;
    private List<Contact> results;
    private UpdateListener updateListener;
    private SelectionListener selectionListener;

    /**
     * Not written to the parcel, so it is null after restoring from a Parcel until setSearcher is
     * called.
     */
    private ContactsHelper searcher;

    /**
     * Results are stored before markIdle and the notifications, so any listener that reads
     * hasResults or getResults already sees the new list.
     */
    private final RemoteContactsLoader.RemoteContactsListener resultsCallback = new RemoteContactsLoader.RemoteContactsListener() {
        @Override
        public void onRemoteContactsLoaded(List<Contact> contacts) {
            results = contacts;

            markIdle();
            notifyStateChanged();

            if (updateListener != null) {
                updateListener.onResultsUpdated();
            }

            // Auto-selects only a sole contact that has a lookup key: a list of one keyed contact
            // is selected at once, while one contact without a key is only displayed.
            if ((contacts.size() == 1) && (contacts.get(0).hasLookupKey())) {
                selectContact(contacts.get(0));
            }
        }
    };

    /* package */interface UpdateListener {
        void onResultsUpdated();
    }

    public interface SelectionListener {
        void onContactSelected(Contact contact);
    }

    public static final Parcelable.Creator<RemoteSearchData> CREATOR = new Parcelable.Creator<RemoteSearchData>() {
        @Override
        public RemoteSearchData createFromParcel(Parcel in) {
            return new RemoteSearchData(in);
        }

        @Override
        public RemoteSearchData[] newArray(int size) {
            return new RemoteSearchData[size];
        }
    };

    protected RemoteSearchData(Parcel in) {
        super(in);

        this.query = in.readString();

        // The 1/0 flag keeps null (search still pending) apart from an empty list (search answered
        // with nothing); it must match what writeToParcel writes.
        if (in.readInt() == 1) {
            results = new ArrayList<Contact>();
            in.readList(results, Contact.class.getClassLoader());
        } else {
            results = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (super fields, query, flag, list) must mirror the Parcel constructor
        // exactly, or the fields are read back shifted.
        super.writeToParcel(dest, flags);

        dest.writeString(query);

        if (results == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeList(results);
        }
    }

    public RemoteSearchData(String query, ContactsHelper searcher) {
        this.query = query;
        this.searcher = searcher;
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * Shows the generic matches text once results exist, and the header format filled with the
     * query while the search is pending.
     */
    public String getHeaderText(Context context) {
        if (hasResults()) {
            return context.getResources().getString(
                    TagResources.StringResources.tags_matches);
        } else {
            return String.format(
                    context.getResources().getString(
                            TagResources.StringResources.tags_remote_search_header),
                    this.query);
        }
    }

    public boolean hasResults() {
        return (results != null);
    }

    public void setSearcher(ContactsHelper searcher) {
        this.searcher = searcher;
    }

    /**
     * Does nothing once results exist, so repeated calls do not query again; the data is marked
     * busy after the query is dispatched.
     */
    public void startSearch(EnumSet<RemoteQuery.QueryType> allowedQueryTypes) {
        if (!hasResults()) {
            searcher.startRemoteQuery(query, allowedQueryTypes, resultsCallback);
            markBusy();
        }
    }

    public List<Contact> getResults() {
        return results;
    }

    /**
     * Counts only contacts with a lookup key, e.g. three results with one keyless contact give 2;
     * the header row turns to the error color when this is 0.
     */
    public int getMatchCount() {
        if (results == null) {
            return 0;
        } else {
            int ret = results.size();

            // Don't count contacts without a lookup key
            for (Contact contact : results) {
                if (!contact.hasLookupKey()) {
                    ret--;
                }
            }

            return ret;
        }
    }

    /**
     * The full contact is resolved through the match listener of the clicked contact's own helper,
     * and that resolved contact is what the selection listener receives; without a selection
     * listener only a warning is logged.
     */
    public void selectContact(Contact c) {
        if (selectionListener == null) {
            Log.w("RemoteSearchData",
                    "Selected listener isn't set; cannot select a contact");
        } else {
            // Retrieve the full contact and notify the listeners
            final Contact result = c.getContactsHelper().getMatchListener().matchContact(c.getDetails(), null);

            selectionListener.onContactSelected(result);
        }
    }

    /**
     * Despite its name, this sets the listener that selectContact notifies.
     */
    public void setStateListener(SelectionListener l) {
        selectionListener = l;
    }

    @Override
    public CharSequence getAccessibilityLabel(Context context) {
        // With results, the plural form is chosen by getMatchCount and filled with the query and
        // the count; while pending, the in-progress text wraps the formatted header string.
        String label;
        if (hasResults()) {
            int count = getMatchCount();
            label = context.getResources().getQuantityString(
                    TagResources.PluralResources.tags_lookup_results_spoken, count, query, count);
        } else {
            label = String.format(
                    context.getString(TagResources.StringResources.tags_lookup_in_progress_spoken),
                    String.format(context.getString(TagResources.StringResources.tags_remote_search_header), query));
        }

        return label;
    }

    /**
     * Only one update listener is held; RemoteSearchExpandedArea sets it when it takes this data
     * and clears it when it lets go.
     */
    public void setUpdateListener(UpdateListener l) {
        updateListener = l;
    }
}
