/*
 * Value object for one contact date, such as a birthday, an anniversary or another
 * contacts-provider event type, together with its year, month, day and owning account. The main
 * constructor derives a display title from the type using string resources, which is why it needs
 * a Context. The copy constructor carries the computed title over instead of recomputing it.
 * toString digests names and title before printing.
 */
package com.garrobex.calendar.entity.contact;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Event;

import com.garrobex.calendar.R;
import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

public class ContactEvent {
    public final long profileId;
    public final long id;
    /**
     * Stored exactly as given; the constructor does no range check on year, month or day.
     */
    public final int startYear, month, day;
    public final int type;
    public final String title, contactName;
    public final String accountName, accountType;

    public ContactEvent(Context context, long profileId, long id, int startYear,
            int month, int day, int type, String contactName, String accountName,
            String accountType) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotEmptyString(contactName);
        Preconditions.checkNotEmptyString(accountName);
        Preconditions.checkNotEmptyString(accountType);

        this.profileId = profileId;
        this.id = id;
        this.startYear = startYear;
        this.month = month;
        this.day = day;
        this.type = type;
        this.contactName = contactName;
        this.accountName = accountName;
        this.accountType = accountType;
        // Birthday and anniversary titles format the contact name into R.string.birthday_title or
        // R.string.anniversary_title; any other type, including TYPE_OTHER or a custom type, makes
        // the title exactly contactName.
        switch (type) {
            case Event.TYPE_BIRTHDAY: {
                title = context.getString(R.string.birthday_title, contactName);
                break;
            }
            case Event.TYPE_ANNIVERSARY: {
                title = context.getString(R.string.anniversary_title, contactName);
                break;
            }
            default: {
                title = contactName;
                break;
            }
        }

        LogUtils.debug("ContactEvent", "construct ContactEvent with id=%d title=%s, day=%d-%d, startYear=%d, accountName=%s", id, title, month, day, startYear, accountName);
    }

    /**
     * Copies the title instead of rebuilding it, so no Context is needed and the copy always
     * matches the original's title.
     */
    public ContactEvent(ContactEvent e) {
        Preconditions.checkNotNull(e);
        profileId = e.profileId;
        id = e.id;
        startYear  = e.startYear;
        month = e.month;
        day = e.day;
        type = e.type;
        contactName = e.contactName;
        accountName = e.accountName;
        accountType = e.accountType;
        title = e.title;
    }

    @Override
    public String toString() {
        // Contact name, account name and title pass through LogUtils.sha1Base64 before printing;
        // ids, date parts, type and account type appear as they are.
        final String shownName = LogUtils.sha1Base64(contactName);
        final String shownAccountName = LogUtils.sha1Base64(accountName);
        final String titleName = LogUtils.sha1Base64(title);
        return "ContactEvent profileId=" + profileId + " | id=" + id + " | startYear=" + startYear + " | month=" + month + " | day=" + day + " | type=" + type + " | contactName=" + shownName + " | accountName=" + shownAccountName + " | accountType=" + accountType + " | title=" + titleName;
    }
}
