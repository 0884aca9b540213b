/*
 * Reads every account row of the current profile on a background task into a map from account key
 * to colour, then hands the map to the listener. resolveIcon turns an account's name and type into
 * a round drawable coloured from that map. The map is built and read with the same key function,
 * so a colour is found only when both name and type match.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;

import com.garrobex.calendar.account.AccountUtils;
import com.garrobex.profile.ProfileManager;

import java.util.HashMap;

/**
 * Loads each account's colour from the infrastructure app's account provider, keyed by
 * {@link AccountUtils#makeAccountKey}, and gives an account's icon in its colour.
 */
public class AccountIconResolver {

    private static final String TAG = "AccountIconResolver";
    private static final int DEFAULT_COLOR = Color.GRAY;
    private static final int ICON_SIZE = 48;

    private final MapListener listener;

    public AccountIconResolver(Context context, MapListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the colours off the calling thread; the listener gets the map (empty without the
     * infrastructure app) on the calling thread.
     */
    public void loadColors(final Context context) {
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, HashMap<String, Integer>>() {
            @Override
            protected HashMap<String, Integer> doInBackground(Void... voids) {
                return readColors(appContext);
            }

            @Override
            protected void onPostExecute(HashMap<String, Integer> colors) {
                listener.onMapReady(colors);
            }
        }.execute();
    }

    static HashMap<String, Integer> readColors(Context context) {
        HashMap<String, Integer> colors = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = AccountUtils.queryAccounts(context, ProfileManager.getCurrentProfile(context));
            // A null cursor leaves the map empty. Rows with the same key overwrite each other, so
            // the last one wins.
            while (cursor != null && cursor.moveToNext()) {
                // ACCOUNT_PROJECTION: 2 name, 3 color, 4 type.
                colors.put(AccountUtils.makeAccountKey(cursor.getString(2), cursor.getString(4)), cursor.getInt(3));
            }
        } catch (RuntimeException e) {
            // Any provider failure is logged and the colours read so far are still returned. The
            // finally block closes the cursor either way.
            LogUtils.errorWithThrowable(TAG, e, "could not read account colours");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return colors;
    }

    /** The account's icon: a disc in its colour, grey when its colour is not known. */
    public static Drawable resolveIcon(String accountName, String accountType, HashMap<String, Integer> colors) {
        // A null map, e.g. one not yet delivered by loadColors, gives the grey default just like a
        // missing key.
        Integer color = colors == null ? null : colors.get(AccountUtils.makeAccountKey(accountName, accountType));
        ShapeDrawable icon = new ShapeDrawable(new OvalShape());
        icon.setIntrinsicWidth(ICON_SIZE);
        icon.setIntrinsicHeight(ICON_SIZE);
        icon.getPaint().setColor(color != null ? color : DEFAULT_COLOR);
        return icon;
    }
}
