/*
 * Supplies one AttachmentView per attachment of the current profile to a RecyclerView.
 * AttachmentQueryHandler queries the unified accounts and the attachment rows; loading the
 * accounts starts a third query for account subtypes, and each loader marks one PendingId done in
 * AdapterUpdater. On completion, refreshServices builds a MessagingServiceWrapper for each account
 * and notifies the list, while getItemCount reports 0 until then. Binding hands each view its
 * attachment, any saved thumbnail, the theme colour and its account's service, and onDestroy tears
 * the services down.
 */
package com.garrobex.calendar.ui.attachments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MessagingServiceWrapper;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.metrics.MetricsReporter;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.AccountUris;
import com.garrobex.provider.MessageContract.AttachmentContract;
import com.garrobex.provider.MessageUris;
import com.garrobex.provider.MessageContract.AttachmentRowColumns;
import com.garrobex.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An adapter that supplies attachment views to a {@link RecyclerView}.
 */
public class AttachmentsAdapter extends RecyclerView.Adapter {

    private static final String TAG = "AttachmentsAdapter";

    /**
     * The ordinals serve as ids both in AdapterUpdater and in the handler's token map, so the two
     * stay in step as long as both go through ordinal().
     */
    private enum PendingId {
        ATTACHMENTS,
        ACCOUNTS,
        ACCOUNT_TYPES
    }

    /**
     * Bundles asynchronous update requests before updating this adapter.
     */
    private final AdapterUpdater updateScheduler = new AdapterUpdater();

    /**
     * A cached list of the attachments that are currently displayed.
     */
    private final List<EventAttachment> attachments = new ArrayList<>();

    /**
     * A cached map of the accounts, keyed by account id.
     */
    private final LongSparseArray<AccountValue> accounts = new LongSparseArray<>();

    /**
     * Subtype strings keyed by account id, filled by the subtype query and passed to each
     * MessagingServiceWrapper.
     */
    private final LongSparseArray<String> accountSubTypes = new LongSparseArray<>();

    /**
     * One wrapper per account id, created in refreshServices; they are released only through
     * onDestroy.
     */
    private final LongSparseArray<MessagingServiceWrapper> messagingServices =
            new LongSparseArray<>();

    /**
     * Thumbnails saved from recycled views, keyed by the list index of the attachment they belong
     * to, and cleared whenever the attachments reload.
     */
    private final LongSparseArray<BitmapDrawable> thumbnails = new LongSparseArray<>();

    /**
     * The recycler view that this adapter will be used for.
     */
    private final RecyclerView recyclerView;

    private final int themeColour;

    private final AttachmentQueryHandler queryHandler;

    public AttachmentsAdapter(final RecyclerView recyclerView, Bundle state) {
        Preconditions.checkNotNull(recyclerView);

        final Context context = recyclerView.getContext();

        this.recyclerView = recyclerView;
        // The handler starts its queries in its own constructor, so creating the adapter begins
        // loading at once.
        queryHandler = new AttachmentQueryHandler(context, this);

        // Resolved once here and given to every bound view as its display colour.
        themeColour = ThemeManager.getInstance(context).getThemeColor(context, R.attr.colorPrimary,
                R.color.light_colourPrimary);
    }

    /**
     * Walks all wrappers by index and destroys each; the owner calls this when the list goes away.
     */
    public void onDestroy() {
        final int count = messagingServices.size();
        for (int i = 0; i < count; i++) {
            messagingServices.valueAt(i).onDestroy();
        }
    }

    public static class AttachmentViewHolder extends RecyclerView.ViewHolder {

        public final AttachmentView view;

        /**
         * False for a new holder, so its first bind has no previous attachment whose thumbnail
         * could be saved.
         */
        public boolean bound;

        public AttachmentViewHolder(final AttachmentView view) {
            super(view);
            this.view = view;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * Each view is built in code, stretched to the list width, with its height wrapping the
     * content.
     */
    public AttachmentViewHolder newViewHolder(final ViewGroup parent, final int viewType) {
        final RecyclerView.LayoutParams layoutParams =
                new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
        final AttachmentView view = new AttachmentView(parent.getContext());
        view.setLayoutParams(layoutParams);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((AttachmentViewHolder) holder, position);
    }

    public void bindViewHolder(final AttachmentViewHolder holder, final int position) {
        // When a recycled holder is rebound, the thumbnail its view cached for the previous
        // attachment is stored under that attachment's list index, so binding that position again
        // can reuse it.
        if (holder.bound) {
            final AttachmentView view = holder.view;
            final EventAttachment attachments = view.getAttachment();
            if (attachments != null) {
                final int previous = this.attachments.indexOf(attachments);
                if (previous >= 0) {
                    thumbnails.put(previous, view.getCachedThumbnail());
                }
            }
        }

        final AttachmentView view = holder.view;

        final EventAttachment attachment = attachments.get(position);

        final long accountId = attachment.accountId;

        LogUtils.debug(TAG, "bind view for account id=%d", accountId);

        // thumbnails.get gives null when nothing was saved for this position, and bind accepts a
        // null thumbnail.
        view.bind(attachment, thumbnails.get(position));
        view.setDisplayColour(themeColour);

        // The lookup finds a service because loadAttachments keeps only attachments with a loaded
        // account, and refreshServices creates one wrapper per loaded account.
        view.setMessagingService(messagingServices.get(accountId));
        holder.bound = true;
    }

    @Override
    public int getItemCount() {
        // Reporting no items until all three loads are done keeps the RecyclerView from binding
        // rows before the services exist.
        return updateScheduler.isComplete() ? attachments.size() : 0;
    }

    private void refreshServices() {
        final Context context = recyclerView.getContext();
        final int accountCount = accounts.size();
        for (int i = 0; i < accountCount; i++) {
            final AccountValue account = accounts.valueAt(i);
            final long accountId = account.id;
            final String subType = accountSubTypes.get(accountId);
            LogUtils.debug(TAG, "setup service for account id=%d", accountId);
            // Each wrapper gets the account's id, name and type plus the subtype from the third
            // query; an account missing from accountSubTypes gets null.
            messagingServices.put(accountId, new MessagingServiceWrapper(context,
                    accountId, account.mName, account.type, subType));
        }

        // A full refresh, since the item count jumps from 0 to the list size at this point.
        notifyDataSetChanged();
    }

    /**
     * Singular utility to bundle asynchronous update requests.
     */
    private final class AdapterUpdater extends PendingIdTracker {
        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(PendingId.ATTACHMENTS.ordinal(),
                    PendingId.ACCOUNTS.ordinal(),
                    PendingId.ACCOUNT_TYPES.ordinal()
            );
        }

        @Override
        protected void onComplete() {
            refreshServices();
        }
    }

    /**
     * Asynchronous utility to retrieve attachments (and accounts) for this application.
     */
    private static class AttachmentQueryHandler extends ActivityDataManager {
        /**
         * A weak reference lets the adapter be collected while queries are pending; their results
         * are then dropped.
         */
        private final WeakReference<AttachmentsAdapter> adapterRef;

        /**
         * Maps each query token to the PendingId ordinal of the data it returns, so
         * onQueryComplete can dispatch to the right loader.
         */
        private final SparseIntArray tokenTypes = new SparseIntArray();

        /**
         * Holds the current profile's serial number and is passed first to every startQuery,
         * including the later subtype query.
         */
        private final long accountId;

        public AttachmentQueryHandler(final Context context,
                final AttachmentsAdapter adapter) {
            super(context);
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(adapter);

            adapterRef = new WeakReference<>(adapter);

            // Tokens are registered before the queries start, so each result can be matched to its
            // type.
            final int attachmentsToken = nextToken();
            final int accountsToken = nextToken();

            tokenTypes.put(attachmentsToken, PendingId.ATTACHMENTS.ordinal());
            tokenTypes.put(accountsToken, PendingId.ACCOUNTS.ordinal());

            accountId = ProfileManager.getCurrentProfile(context)
                    .serialNumber;

            // Query the unified accounts for the profile
            startQuery(accountId,
                    accountsToken,
                    null,
                    AccountUris.toAccountUri(AttachmentContract.AccountsContract.CONTENT_URI),
                    AttachmentContract.AccountsContract.PROJECTION,
                    "type=?",
                    new String[] { "com.garrobex.email.unified" },
                    null);

            // Query the attachments for the profile
            startQuery(accountId,
                    attachmentsToken,
                    null,
                    MessageUris.toMessageUri(AttachmentRowColumns.CONTENT_URI),
                    null,
                    null,
                    null,
                    "_id DESC");
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            LogUtils.debug(TAG, "onQueryComplete token=%d", token);

            // With the adapter gone, the cursor is closed and the result is ignored.
            final AttachmentsAdapter adapter = adapterRef.get();
            if (adapter == null) {
                LogUtils.error(TAG, "onQueryComplete but lost reference to parent");
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            if (cursor == null) {
                LogUtils.error(TAG, "onQueryComplete but cursor is null");
                return;
            }

            final int tokenType = tokenTypes.get(token);
            if (tokenType == PendingId.ATTACHMENTS.ordinal()) {
                loadAttachments(adapter, cursor);
            } else if (tokenType == PendingId.ACCOUNTS.ordinal()) {
                loadAccounts(adapter, cursor);
            } else if (tokenType == PendingId.ACCOUNT_TYPES.ordinal()) {
                loadAccountSubTypes(adapter, cursor);
            } else {
                LogUtils.error(TAG, "onQueryComplete but unknown token");
            }

            // Every handled cursor is closed here after its loader has read it, so loaders must
            // not keep a reference to it.
            cursor.close();
        }

        private void loadAttachments(final AttachmentsAdapter adapter, final Cursor attachmentsCursor) {
            final List<EventAttachment> list = adapter.attachments;
            // The list and the index-keyed thumbnails are cleared together, since old indexes
            // would no longer match the new rows.
            list.clear();
            adapter.thumbnails.clear();

            int messageCount = 0;
            while (attachmentsCursor.moveToNext()) {
                // Rows arrive in descending _id order. An attachment is kept only if its accountId
                // is already in adapter.accounts, so this result depends on the accounts load
                // having run; other rows are counted and logged with their account and event ids.
                EventAttachment attachment = EventAttachment.CREATOR.fromCursor(mContext, attachmentsCursor);

                // Make sure the given accountId has a matching account
                if (adapter.accounts.get(attachment.accountId) == null) {
                    messageCount++;
                    LogUtils.warn(TAG, "Attachment has invalid account ID: %d, eventId: %s", attachment.accountId, attachment.eventId);
                } else {
                    list.add(attachment);
                }
            }

            // When rows were dropped, the known account ids are logged for comparison and the
            // dropped count is sent as a metric.
            if (messageCount > 0) {
                LogUtils.warn(TAG, "Current list of Accounts (%d elements):", adapter.accounts.size());
                for (int index = 0; index < adapter.accounts.size(); index++) {
                    LogUtils.warn(TAG, "%02d: %d", index, adapter.accounts.keyAt(index));
                }
                // A reporting failure is caught so that ATTACHMENTS is still marked done below.
                try {
                    MetricsReporter.sendReport(mContext, 274, 4, messageCount, 0, 0);
                } catch (RuntimeException e) {
                    LogUtils.errorWithThrowable(TAG, e, "Failed to send quip report");
                }
            }
            adapter.updateScheduler.markDone(PendingId.ATTACHMENTS.ordinal());
        }

        private void loadAccounts(final AttachmentsAdapter adapter, final Cursor accountsCursor) {
            final LongSparseArray<AccountValue> accounts = adapter.accounts;
            accounts.clear();

            // With no accounts found, no subtype query is started.
            if (accountsCursor.getCount() == 0) {
                LogUtils.warn(TAG, "found no accounts");
            } else {
                // For accounts 7, 9 and 12 the selection becomes "account_key IN (?,?,?) AND
                // name=?" with arguments "7", "9", "12" and "AccountSubType"; the array has one
                // slot per row plus one for the name argument.
                StringBuilder selection = new StringBuilder(
                        "account_key IN (?"); // The first "?" is here, every further one is added with a leading ","
                final String[] selectionArgs = new String[accountsCursor.getCount() + 1]; // +1 for the trailing, static selectionArg.

                int selectionArgCount = 0;
                while (accountsCursor.moveToNext()) {
                    final AccountValue account = new AccountValue(accountsCursor);

                    if (selectionArgCount > 0) {
                        selection.append(",?");
                    }
                    selectionArgs[selectionArgCount] = String.valueOf(account.id); // This will be used for the account types query below
                    selectionArgCount++;

                    accounts.put(account.id, account);
                }

                selection.append(") AND ")
                        .append("name")
                        .append("=?");

                selectionArgs[selectionArgCount] = "AccountSubType";

                // The subtype token is registered before its query starts, so onQueryComplete
                // recognises the result.
                final int accountTypesToken = nextToken();
                tokenTypes.put(accountTypesToken, PendingId.ACCOUNT_TYPES.ordinal());

                startQuery(accountId,
                        accountTypesToken,
                        null,
                        AccountUris.toAccountUri(AttachmentContract.AccountSubTypeColumns.CONTENT_URI),
                        CalendarProjections.AccountColumns.ACCOUNT_SUBTYPE_PROJECTION,
                        selection.toString(),
                        selectionArgs,
                        null);

                // ACCOUNTS is marked done only on this branch, after the subtype query has been
                // queued.
                adapter.updateScheduler.markDone(PendingId.ACCOUNTS.ordinal());
            }
        }

        private void loadAccountSubTypes(final AttachmentsAdapter adapter, final Cursor accountSubTypesCursor) {
            final LongSparseArray<String> accountSubTypeValues = adapter.accountSubTypes;
            accountSubTypeValues.clear();

            while (accountSubTypesCursor.moveToNext()) {
                // Column 0 is read as the account id and column 1 as the subtype, so
                // ACCOUNT_SUBTYPE_PROJECTION must keep that order; if an id repeats, the last row
                // wins.
                accountSubTypeValues.put(accountSubTypesCursor.getLong(0), accountSubTypesCursor.getString(1));
            }

            adapter.updateScheduler.markDone(PendingId.ACCOUNT_TYPES.ordinal());
        }

    }

}
