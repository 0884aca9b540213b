/*
 * Holds one immutable permission request: the RuntimePermission list, how the outcome is delivered
 * (a listener, or a PendingIntent with notification icon, title and text resource ids) and three
 * flags. Instances come only from PermissionRequestBuilder or from a Parcel. The builder can also
 * copy an existing request, so a caller can change one field and build again. Parcelling writes
 * everything except the Context and the listener. A request read back from a Parcel has both null
 * and must be rebuilt with a Context before use, as the request activity does.
 */
package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of {@link RuntimePermission}s asked for together, with the way its result goes back: a
 * {@link PermissionRequestListener}, or a PendingIntent (which also shows a notification).
 * The context and the listener are not parcelled.
 */
public class PermissionRequest implements Parcelable {

    /**
     * These two are null on a request read from a Parcel; only the builder path sets them.
     */
    private final Context context;
    private final PermissionRequestListener listener;
    /**
     * This is the builder's list, not a copy, and getRuntimePermissions hands out this same list.
     * States set on its permissions are therefore seen by everyone holding the request.
     */
    private final ArrayList<RuntimePermission> runtimePermissions;
    private final PendingIntent pendingIntent;
    private final Intent intent;
    /**
     * These are resource ids for the notification, and each is 0 when it was never set.
     */
    private final int notificationIconId;
    private final int notificationTitleId;
    private final int notificationTextId;
    private final boolean implicit;
    private final boolean showRationale;
    private final boolean blocking;

    private PermissionRequest(PermissionRequestBuilder builder) {
        context = builder.context;
        listener = builder.listener;
        runtimePermissions = builder.runtimePermissions;
        pendingIntent = builder.pendingIntent;
        intent = builder.intent;
        notificationIconId = builder.notificationIconId;
        notificationTitleId = builder.notificationTitleId;
        notificationTextId = builder.notificationTextId;
        implicit = builder.implicit;
        showRationale = builder.showRationale;
        blocking = builder.blocking;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding or moving a field
     * means changing both methods together; otherwise every later field is read from the wrong
     * slot.
     */
    private PermissionRequest(Parcel in) {
        context = null;
        listener = null;
        runtimePermissions = in.createTypedArrayList(RuntimePermission.CREATOR);
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        intent = in.readParcelable(Intent.class.getClassLoader());
        notificationIconId = in.readInt();
        notificationTitleId = in.readInt();
        notificationTextId = in.readInt();
        // Booleans travel as ints, written as 1 or 0, and any nonzero value reads back as true.
        implicit = in.readInt() != 0;
        showRationale = in.readInt() != 0;
        blocking = in.readInt() != 0;
    }

    public Context getContext() {
        return context;
    }

    public PermissionRequestListener getListener() {
        return listener;
    }

    public List<RuntimePermission> getRuntimePermissions() {
        return runtimePermissions;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getNotificationIconId() {
        return notificationIconId;
    }

    public int getNotificationTitleId() {
        return notificationTitleId;
    }

    public int getNotificationTextId() {
        return notificationTextId;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public boolean shouldShowRationale() {
        return showRationale;
    }

    public boolean isBlocking() {
        return blocking;
    }

    /**
     * No builder option makes a request exempt, so every listener request counts as the first
     * run of the permissions flow.
     */
    public boolean isFirstRunExempt() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(runtimePermissions);
        dest.writeParcelable(pendingIntent, flags);
        dest.writeParcelable(intent, flags);
        dest.writeInt(notificationIconId);
        dest.writeInt(notificationTitleId);
        dest.writeInt(notificationTextId);
        dest.writeInt(implicit ? 1 : 0);
        dest.writeInt(showRationale ? 1 : 0);
        dest.writeInt(blocking ? 1 : 0);
    }

    /**
     * This is the creator Parcelable requires, and Intent extras holding a request are read back
     * through it.
     */
    public static final Creator<PermissionRequest> CREATOR = new Creator<PermissionRequest>() {
        @Override
        public PermissionRequest createFromParcel(Parcel in) {
            return new PermissionRequest(in);
        }

        @Override
        public PermissionRequest[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };

    /**
     * Every field that the constructor does not set starts at its Java default: null, 0 or false.
     */
    public static class PermissionRequestBuilder {
        private Context context;
        private PermissionRequestListener listener;
        private ArrayList<RuntimePermission> runtimePermissions;
        private PendingIntent pendingIntent;
        private Intent intent;
        private int notificationIconId;
        private int notificationTitleId;
        private int notificationTextId;
        private boolean implicit;
        private boolean showRationale;
        private boolean blocking;

        public PermissionRequestBuilder(Context context, List<RuntimePermission> runtimePermissions,
                                        PermissionRequestListener listener) {
            // Only the context and the list are checked. A null listener is accepted, so the
            // request can answer through a PendingIntent instead, and an empty list is accepted
            // too.
            if (context == null || runtimePermissions == null) {
                throw new IllegalArgumentException("context and permissions are required");
            }
            this.context = context;
            // The caller's list is copied, so later changes to it do not reach the built request;
            // the RuntimePermission objects themselves are shared.
            this.runtimePermissions = new ArrayList<RuntimePermission>(runtimePermissions);
            this.listener = listener;
        }

        /**
         * Copies every field of the request, sharing its RuntimePermission instances.
         */
        public PermissionRequestBuilder(PermissionRequest request) {
            // When copying a parcelled request, the context and listener arrive null and build
            // does not check them. The copy keeps them null unless setListener is called.
            context = request.context;
            listener = request.listener;
            runtimePermissions = new ArrayList<RuntimePermission>(request.runtimePermissions);
            pendingIntent = request.pendingIntent;
            intent = request.intent;
            notificationIconId = request.notificationIconId;
            notificationTitleId = request.notificationTitleId;
            notificationTextId = request.notificationTextId;
            implicit = request.implicit;
            showRationale = request.showRationale;
            blocking = request.blocking;
        }

        /**
         * Each setter overwrites one field and returns this for chaining. Nothing is validated, so
         * a 0 id or a null PendingIntent is kept as given.
         */
        public PermissionRequestBuilder setListener(PermissionRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public PermissionRequestBuilder setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public PermissionRequestBuilder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public PermissionRequestBuilder setSmallIcon(int iconId) {
            this.notificationIconId = iconId;
            return this;
        }

        public PermissionRequestBuilder setTitle(int titleId) {
            this.notificationTitleId = titleId;
            return this;
        }

        public PermissionRequestBuilder setText(int textId) {
            this.notificationTextId = textId;
            return this;
        }

        public PermissionRequestBuilder setImplicit(boolean implicit) {
            this.implicit = implicit;
            return this;
        }

        public PermissionRequestBuilder setShowRationale(boolean showRationale) {
            this.showRationale = showRationale;
            return this;
        }

        public PermissionRequestBuilder setBlocking(boolean blocking) {
            this.blocking = blocking;
            return this;
        }

        /**
         * The new request shares this builder's list, so calling build twice gives two requests
         * with one permission list.
         */
        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
