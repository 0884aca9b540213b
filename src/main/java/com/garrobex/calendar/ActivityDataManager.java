/*
 * Runs all work on one background HandlerThread, created on first use and shared by every
 * instance, so operations from all managers run one at a time on it. Each finished operation is
 * posted back to the handler of the looper that built the manager. There a cancelled token is
 * checked before anything is delivered. Queries can also run in every reachable profile and be
 * merged into one cursor tagged with each row's profile serial. requestSync asks for an expedited
 * upload sync of one account.
 */
package com.garrobex.calendar;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app's provider queries, updates and batches off the calling thread, each in the
 * profile it names (-1 for the current one), and hands the results back on the thread that made
 * the manager. Like AsyncQueryHandler, an operation is named by a token; a query's cursor arrives
 * in {@link #onQueryComplete}, an update's or batch's result in its {@link OperationCallback}.
 */
public class ActivityDataManager {

    private static final String TAG = "ActivityDataManager";

    /** The column that {@link #startQueryAllProfiles} adds: the profile serial of each row. */
    public static final String PROFILE_ID_COLUMN = "_PID_";

    /** The profile id that stands for the current profile. */
    public static final long CURRENT_PROFILE = -1L;

    /**
     * Told when an update (results: the Integer row count) or a batch (results: the
     * ContentProviderResult[], or null when it failed) has finished.
     */
    public interface OperationCallback {
        void onOperationsComplete(Object cookie, Object results);
    }

    /**
     * Shared by all instances, so tokens stay unique across managers. It starts at 0, so the first
     * token is 1.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger();
    /**
     * Created lazily by worker() under the class lock. Nothing in this class quits it, so its
     * thread lives as long as the process.
     */
    private static Handler worker;

    private final Context context;
    /** The context, for subclasses. */
    protected final Context mContext;
    private final Handler resultHandler;
    /**
     * Tokens whose next result should be dropped. It is guarded by its own lock because both the
     * thread calling cancelQuery and the result thread touch it.
     */
    private final Set<Integer> cancelled = new HashSet<>();

    public ActivityDataManager(Context context) {
        this.context = context;
        this.mContext = context;
        Looper looper = Looper.myLooper();
        // A thread without a looper, such as a plain background thread, gets its results on the
        // main thread instead.
        resultHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    private static synchronized Handler worker() {
        // Synchronized so two first calls cannot start two threads. getLooper waits until the new
        // thread's looper exists.
        if (worker == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }

    /** A token no other operation of the app has. */
    public int nextToken() {
        return TOKENS.incrementAndGet();
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    /** Drops the result of an operation not yet delivered. */
    public void cancelQuery(int token) {
        synchronized (cancelled) {
            // Marks the token so the next delivery for it is dropped. A token whose result was
            // already handed over has nothing left to drop.
            cancelled.add(token);
        }
    }

    private boolean takeCancelled(int token) {
        synchronized (cancelled) {
            // remove reports whether the token was present, so checking and clearing happen in one
            // locked step.
            return cancelled.remove(token);
        }
    }

    /** A query in the current profile. */
    public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        startQuery(CURRENT_PROFILE, token, cookie, uri, projection, selection, selectionArgs, orderBy);
    }

    /** A query in the profile with the given serial (-1: the current profile). */
    public void startQuery(final long profileId, final int token, final Object cookie, final Uri uri,
            final String[] projection, final String selection, final String[] selectionArgs, final String orderBy) {
        worker().post(new Runnable() {
            @Override
            public void run() {
                // query gives null on failure, and that null still reaches onQueryComplete unless
                // the token was cancelled.
                deliverQuery(token, cookie, query(profileId, uri, projection, selection, selectionArgs, orderBy));
            }
        });
    }

    /**
     * A query in every profile the app can reach, the rows of each with the column "_PID_"
     * holding its profile serial, one profile after the other.
     */
    public void startQueryAllProfiles(final int token, final Object cookie, final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String orderBy) {
        worker().post(new Runnable() {
            @Override
            public void run() {
                // When the availability check fails or no profiles are reported, only the current
                // profile is queried. The merged cursor then holds rows of that profile alone.
                ProfileValue[] profiles = CalendarUtils2.isBbciAvailable(context)
                        ? ProfileManager.getAccessibleProfiles(context) : null;
                if (profiles == null || profiles.length == 0) {
                    profiles = new ProfileValue[] { ProfileManager.getCurrentProfile(context) };
                }
                ArrayList<Cursor> cursors = new ArrayList<>();
                for (ProfileValue profile : profiles) {
                    Cursor cursor = query(profile.serialNumber, uri, projection, selection, selectionArgs, orderBy);
                    // A profile whose query failed is skipped and the others are still delivered.
                    // The result is null only when every query fails.
                    if (cursor != null) {
                        cursors.add(withProfileColumn(cursor, profile.serialNumber));
                    }
                }
                // E.g. two profiles with 3 and 2 rows give a 5-row MergeCursor with the first
                // profile's rows first. Each cursor's sort order holds only within its own
                // profile.
                deliverQuery(token, cookie, cursors.isEmpty() ? null
                        : new MergeCursor(cursors.toArray(new Cursor[cursors.size()])));
            }
        });
    }

    private Cursor query(long profileId, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        try {
            // The current profile goes straight to this context's content resolver; other serials
            // go through ProfileManager.
            if (profileId == CURRENT_PROFILE) {
                return context.getContentResolver().query(uri, projection, selection, selectionArgs, orderBy);
            }
            return ProfileManager.queryForProfile(context, profileId, uri, projection, selection, selectionArgs, orderBy);
        } catch (RuntimeException e) {
            // A provider failure becomes a null cursor, so the caller still gets a delivery.
            LogUtils.errorWithThrowable(TAG, e, "query of %s failed", uri);
            return null;
        }
    }

    private static Cursor withProfileColumn(Cursor cursor, long profileId) {
        try {
            String[] names = cursor.getColumnNames();
            // One column longer than the source, with the serial in the extra last column; e.g.
            // [_id, title] becomes [_id, title, _PID_].
            String[] columns = new String[names.length + 1];
            System.arraycopy(names, 0, columns, 0, names.length);
            columns[names.length] = PROFILE_ID_COLUMN;
            MatrixCursor result = new MatrixCursor(columns, cursor.getCount());
            MatrixCursor copy = CalendarUtils2.copyToMatrixCursor(null, cursor);
            // Rewinds to before the first row so the first moveToNext lands on row 0.
            copy.moveToPosition(-1);
            while (copy.moveToNext()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < names.length; i++) {
                    // Each cell is copied by its reported type, so integers stay longs, reals
                    // doubles and blobs byte arrays instead of becoming strings.
                    switch (copy.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = copy.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = copy.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = copy.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        default:
                            row[i] = copy.getString(i);
                    }
                }
                row[names.length] = profileId;
                result.addRow(row);
            }
            return result;
        } finally {
            // The source cursor is closed even when copying throws; only the new cursor is handed
            // on.
            cursor.close();
        }
    }

    private void deliverQuery(final int token, final Object cookie, final Cursor cursor) {
        resultHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the result thread just before delivery. A cancel made any time before
                // this point drops the result, and the cursor is closed here because no receiver
                // will get it.
                if (takeCancelled(token)) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                onQueryComplete(token, cookie, cursor);
            }
        });
    }

    /**
     * Called on the manager's thread with a query's result (null if it failed). The cursor is
     * the receiver's to close.
     */
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    /** An update in the current profile. */
    public void startUpdate(int token, Object cookie, Uri uri, ContentValues values, String selection,
            String[] selectionArgs, long delayMillis) {
        // Passes no callback, so this update's result is never reported, though its token can
        // still be cancelled.
        startUpdate(CURRENT_PROFILE, token, cookie, uri, values, selection, selectionArgs, delayMillis, null);
    }

    public void startUpdate(long profileId, int token, Object cookie, Uri uri, ContentValues values,
            String selection, String[] selectionArgs, long delayMillis) {
        startUpdate(profileId, token, cookie, uri, values, selection, selectionArgs, delayMillis, null);
    }

    /** An update in the profile with the given serial (-1: current), after the delay. */
    public void startUpdate(final long profileId, final int token, final Object cookie, final Uri uri,
            final ContentValues values, final String selection, final String[] selectionArgs, long delayMillis,
            final OperationCallback callback) {
        // The worker runs messages by due time, so an update with a delay runs after operations
        // posted later without one.
        worker().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A failed update reports a count of 0, the same as an update that matched no
                // rows.
                int count = 0;
                try {
                    if (profileId == CURRENT_PROFILE) {
                        count = context.getContentResolver().update(uri, values, selection, selectionArgs);
                    } else {
                        count = ProfileManager.update(context, profileId, uri, values, selection, selectionArgs);
                    }
                } catch (RuntimeException e) {
                    LogUtils.errorWithThrowable(TAG, e, "update of %s failed", uri);
                }
                deliverOperation(token, cookie, count, callback);
            }
        }, delayMillis);
    }

    public void startBatch(int token, Object cookie, String authority, ArrayList<ContentProviderOperation> operations,
            long delayMillis) {
        startBatchWithCallback(token, cookie, authority, operations, delayMillis, null);
    }

    /** Applies the operations to the authority as one batch, after the delay. */
    public void startBatchWithCallback(final int token, final Object cookie, final String authority,
            final ArrayList<ContentProviderOperation> operations, long delayMillis, final OperationCallback callback) {
        worker().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stays null when applyBatch throws, and the callback takes that null as the sign
                // of failure. Exception is caught because applyBatch declares checked exceptions.
                ContentProviderResult[] results = null;
                try {
                    results = context.getContentResolver().applyBatch(authority, operations);
                } catch (Exception e) {
                    LogUtils.errorWithThrowable(TAG, e, "batch of %d operations on %s failed",
                            operations.size(), authority);
                }
                deliverOperation(token, cookie, results, callback);
            }
        }, delayMillis);
    }

    private void deliverOperation(final int token, final Object cookie, final Object results,
            final OperationCallback callback) {
        resultHandler.post(new Runnable() {
            @Override
            public void run() {
                // The token is taken out of the cancelled set before the callback is checked, so
                // it is cleared even when there is no callback.
                if (!takeCancelled(token) && callback != null) {
                    callback.onOperationsComplete(cookie, results);
                }
            }
        });
    }

    /**
     * Asks the account's sync adapter to send the changes now; with a sync id, only that event's.
     */
    public void requestSync(String accountName, String accountType, String syncId) {
        // Without both a name and a type there is no account to sync, so nothing is requested.
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
            return;
        }
        Bundle extras = new Bundle();
        // Expedited asks the sync manager to run this sync ahead of waiting ones. Upload marks it
        // as sending local changes.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        if (!TextUtils.isEmpty(syncId)) {
            extras.putString("sync_id", syncId);
        }
        ContentResolver.requestSync(new Account(accountName, accountType), CalendarContract.AUTHORITY, extras);
    }
}
