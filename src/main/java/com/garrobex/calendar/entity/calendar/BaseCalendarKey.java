/*
 * Identifies a calendar by profile id, calendar id and account name, on top of three abstract
 * getters. In equals, an id of 0 or an account name of "*" on the receiving key acts as a
 * wildcard. compareKeys instead orders strictly by all three values. toString digests the account
 * name unless it is the wildcard.
 */
package com.garrobex.calendar.entity.calendar;

import android.text.TextUtils;

import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

public abstract class BaseCalendarKey implements Comparable {
    @Override
    public int compareTo(Object another) {
        // Unchecked cast: comparing against a non-key throws ClassCastException.
        return compareKeys((BaseCalendarKey) another);
    }

    @Override
    public int hashCode() {
        // Mixes only the profile id and the id. For example, profile 1 with id 5 gives 36, and
        // Long's hashCode of 36 is 36. The account name is left out, so keys that differ only by
        // name share a hash.
        Long longValue = getProfileId() * 31 + getId();
        return longValue.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = true;

        if (!(o instanceof BaseCalendarKey)) {
            ret = false;
        } else if (o != this) {
            final BaseCalendarKey a = (BaseCalendarKey) o;

            // An id of 0 or an account name of "*" matches any value
            long id = getId();
            String accountName = getAccountName();
            // Wildcards are read from this key only: when this id is 0 it accepts any a.getId(),
            // while a key with a real id still needs an exact match even if a's id is 0.
            if (getProfileId() != a.getProfileId()
                    || (id != 0 && id != a.getId())
                    || (!TextUtils.equals(accountName, "*")
                            && !TextUtils.equals(
                                    accountName, a.getAccountName()))) {
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public String toString() {
        String accountName = getAccountName();
        // "*" stays readable because it is the wildcard rather than an account; for example,
        // profile 0, id 3 and "*" print as "0: 3, (*)".
        if (!TextUtils.equals(accountName, "*")) {
            accountName = LogUtils.sha1Base64(accountName);
        }
        String retVal = String.valueOf(getProfileId()) + ": "
                + String.valueOf(getId()) + ", (" + accountName + ")";
        return retVal;
    }

    public abstract long getProfileId();

    public abstract long getId();

    public abstract String getAccountName();

    /**
     * Orders by profile id, then id, then account name via String.compareTo, and applies no
     * wildcard rule.
     */
    public int compareKeys(BaseCalendarKey another) {
        Preconditions.checkNotNull(another);

        int ret = 1;
        final long thisProfileId = getProfileId();
        final long anotherProfileId = another.getProfileId();
        if (thisProfileId > anotherProfileId) {
            ret = 1;
        } else if (thisProfileId < anotherProfileId) {
            ret = -1;
        } else {
            final long thisId = getId();
            final long anotherId = another.getId();
            if (thisId > anotherId) {
                ret = 1;
            } else if (thisId < anotherId) {
                ret = -1;
            } else {
                final String thisAccountName = getAccountName();
                final String anotherAccountName = another.getAccountName();
                ret = thisAccountName.compareTo(anotherAccountName);
            }
        }
        return ret;
    }
}
