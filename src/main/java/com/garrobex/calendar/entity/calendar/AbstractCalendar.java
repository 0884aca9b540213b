/*
 * Base for calendar entities: subclasses supply a fixed set of getters, and this class builds
 * equality, ordering, a log string and access checks on those getters alone. The static get...From
 * helpers each read one field from a ContentValues row, keyed by CalendarContract.Calendars
 * columns plus two custom keys for profile id and calendar id. When the value is absent, or empty
 * for strings, a helper logs and substitutes a default, so callers never receive null.
 * ImmutableCalendar's ContentValues constructor and its writeCalendar call every one of these
 * helpers.
 */
package com.garrobex.calendar.entity.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import com.garrobex.calendar.R;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.account.AccountUtils;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

public abstract class AbstractCalendar implements Comparable {
    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing against anything that is not an AbstractCalendar
        // throws ClassCastException; the order itself comes from compareCalendars.
        return compareCalendars((AbstractCalendar) another);
    }

    public abstract long getProfileId();

    public abstract long getId();

    public abstract int getColor();

    public abstract String getDisplayName();

    public abstract String getOwnerAccount();

    public abstract String getAccountName();

    public abstract String getAccountType();

    public abstract boolean isSyncing();

    public abstract boolean isVisible();

    public abstract boolean isPrimary();

    public abstract int getAccessLevel();

    /**
     * Reads the custom profile-id extra; a missing or null value becomes 0 with a warning rather
     * than a null return.
     */
    public static long getProfileIdFrom(ContentValues values) {
        Preconditions.checkNotNull(values);

        Long val = values.getAsLong("com.garrobex.extras.profile.id");
        if (val == null) {
            LogUtils.warn("AbstractCalendar", "Had to generate a default profile id");
            val = 0L;
        }
        return val;
    }

    /**
     * Same fallback for the calendar id: a missing value becomes 0, which still passes
     * ImmutableCalendarKey's id >= 0 check and isValid's id > -1 test.
     */
    public static long getCalendarIdFrom(ContentValues values) {
        Preconditions.checkNotNull(values);

        Long val = values.getAsLong("com.garrobex.calendar.entity.calendar.ID");
        if (val == null) {
            LogUtils.warn("AbstractCalendar", "Had to generate a default id");
            val = 0L;
        }
        return val;
    }

    /**
     * A missing colour is replaced by the theme's colorPrimary attribute, looked up through
     * ThemeManager with light_colourPrimary passed as the resource alternative; this fallback logs
     * at debug level, unlike the warning used for the ids.
     */
    public static int getColorFrom(Context context, ContentValues values) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(values);

        Integer val = values.getAsInteger(Calendars.CALENDAR_COLOR);
        if (val == null) {
            LogUtils.debug("AbstractCalendar", "Had to generate a default colour");
            val = ThemeManager
                    .getInstance(context)
                    .getThemeColor(context, R.attr.colorPrimary,
                            R.color.light_colourPrimary);
        }
        return val;
    }

    public static String getDisplayNameFrom(Context context,
            ContentValues values) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(values);

        String val = values.getAsString(Calendars.CALENDAR_DISPLAY_NAME);
        // TextUtils.isEmpty catches both a missing column and an empty string, so the display name
        // is never blank; the R.string.events text is used instead.
        if (TextUtils.isEmpty(val)) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default display name");
            val = context.getString(R.string.events);
        }
        return val;
    }

    public static String getOwnerAccountFrom(Context context,
            ContentValues values) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(values);

        String val = values.getAsString(Calendars.OWNER_ACCOUNT);
        // Owner account and account name share the same fallback,
        // AccountUtils.getDefaultAccountName, so a row lacking both ends up with identical values
        // in the two fields.
        if (TextUtils.isEmpty(val)) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default owner account");
            val = AccountUtils.getDefaultAccountName(context);
        }
        return val;
    }

    public static String getAccountNameFrom(Context context,
            ContentValues values) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(values);

        String val = values.getAsString(Calendars.ACCOUNT_NAME);
        if (TextUtils.isEmpty(val)) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default account name");
            val = AccountUtils.getDefaultAccountName(context);
        }
        return val;
    }

    public static String getAccountTypeFrom(ContentValues values) {
        Preconditions.checkNotNull(values);

        String val = values.getAsString(Calendars.ACCOUNT_TYPE);
        if (TextUtils.isEmpty(val)) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default account type");
            // The fallback account type is a fixed constant, which is why this helper needs no
            // Context.
            val = "com.garrobex.email.unified";
        }
        return val;
    }

    public static boolean isSyncingFrom(ContentValues values) {
        Preconditions.checkNotNull(values);

        Boolean val = values.getAsBoolean(Calendars.SYNC_EVENTS);
        // Sync and visibility default to true and primary defaults to false, so a bare row behaves
        // as a shown, syncing, non-primary calendar.
        if (val == null) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default isSyncing");
            val = true;
        }
        return val;
    }

    public static boolean isVisibleFrom(ContentValues values) {
        Preconditions.checkNotNull(values);

        Boolean val = values.getAsBoolean(Calendars.VISIBLE);
        if (val == null) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default isVisible");
            val = true;
        }
        return val;
    }

    public static boolean isPrimaryFrom(ContentValues values) {
        Preconditions.checkNotNull(values);

        Boolean val = values.getAsBoolean(Calendars.IS_PRIMARY);
        if (val == null) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default isPrimary");
            val = false;
        }
        return val;
    }

    public static int getAccessLevelFrom(ContentValues values) {
        Preconditions.checkNotNull(values);

        Integer val = values.getAsInteger(Calendars.CALENDAR_ACCESS_LEVEL);
        // A default of 0 is not above CAL_ACCESS_READ, so a row without an access level makes
        // isReadOnly true and isWritable false.
        if (val == null) {
            LogUtils.debug("AbstractCalendar",
                    "Had to generate a default access level");
            val = 0;
        }
        return val;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = true;

        if (!(o instanceof AbstractCalendar)) {
            ret = false;
        } else if (o != this) {
            final AbstractCalendar a = (AbstractCalendar) o;

            // Every getter takes part, including colour and the flags, so two snapshots of one
            // calendar stop being equal after any attribute changes; strings use TextUtils.equals,
            // which treats two nulls as equal.
            if (getProfileId() != a.getProfileId() ||
                    getId() != a.getId() ||
                    getColor() != a.getColor() ||
                    !TextUtils.equals(getDisplayName(), a.getDisplayName()) ||
                    !TextUtils
                            .equals(getOwnerAccount(), a.getOwnerAccount()) ||
                    !TextUtils.equals(getAccountName(), a.getAccountName()) ||
                    !TextUtils.equals(getAccountType(), a.getAccountType()) ||
                    isSyncing() != a.isSyncing() ||
                    isVisible() != a.isVisible() ||
                    isPrimary() != a.isPrimary() ||
                    getAccessLevel() != a.getAccessLevel()) {
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public String toString() {
        // Display name, owner account and account name go through LogUtils.sha1Base64 rather than
        // being printed as they are; ids, account type and flags appear unchanged.
        final String shownDisplayName = LogUtils.sha1Base64(getDisplayName());
        final String shownOwnerAccount = LogUtils.sha1Base64(getOwnerAccount());
        final String shownAccountName = LogUtils.sha1Base64(getAccountName());
        return "Calendar profileId=" + getProfileId() + " | id=" + getId()
                + " | displayName=" + shownDisplayName + " | ownerAccount="
                + shownOwnerAccount + " | accountName=" + shownAccountName
                + " | accountType=" + getAccountType() + " | isSyncing="
                + isSyncing() + " | isPrimary=" + isPrimary();
    }

    /**
     * Orders by owner account string, then primary before non-primary, then ascending id. For
     * example, with the same owner, a primary calendar with id 9 against a non-primary one with id
     * 2 returns -1, so the primary sorts first despite its larger id. The starting value 1 is
     * replaced on every branch.
     */
    public int compareCalendars(AbstractCalendar another) {
        Preconditions.checkNotNull(another);

        int ret = 1;
        final String thisOwner = getOwnerAccount();
        final String anotherOwner = another.getOwnerAccount();
        if (!TextUtils.equals(thisOwner, anotherOwner)) {
            ret = thisOwner.compareTo(anotherOwner);
        } else {
            boolean thisPrimary = isPrimary();
            boolean anotherPrimary = another.isPrimary();
            if (thisPrimary && !anotherPrimary) {
                ret = -1;
            } else if (!thisPrimary && anotherPrimary) {
                ret = 1;
            } else {
                final long thisId = getId();
                final long anotherId = another.getId();
                if (thisId > anotherId) {
                    ret = 1;
                } else if (thisId < anotherId) {
                    ret = -1;
                } else {
                    ret = 0;
                }
            }
        }
        return ret;
    }

    /**
     * Contributor level or higher counts as writable; levels between read and contributor are
     * neither writable nor read-only.
     */
    public boolean isWritable() {
        return getAccessLevel() >= Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    public boolean isReadOnly() {
        return getAccessLevel() <= Calendars.CAL_ACCESS_READ;
    }

    public boolean isOwner() {
        return getAccessLevel() == Calendars.CAL_ACCESS_FREEBUSY;
    }

    /**
     * A calendar is valid when its id is non-negative and its owner account, account name and
     * account type are all non-empty; the default id 0 from getCalendarIdFrom passes.
     */
    public boolean isValid() {
        return (getId() > -1 && !TextUtils.isEmpty(getOwnerAccount())
                && !TextUtils.isEmpty(getAccountName()) && !TextUtils
                    .isEmpty(getAccountType()));
    }
}
