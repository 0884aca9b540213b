/*
 * Describes one Android permission within a request: its name, optional rationale text, resource
 * id and icon, whether it is required or critical, and a mutable state that starts as Unknown. The
 * request activity sets the state as answers come in and reads usesStoredGrant to decide when to
 * store the user's consent. isGranted and isDenied test that state. Everything is parcelled,
 * including the state, so a permission passed in an Intent keeps how far its request got.
 */
package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Android permission taking part in a {@link PermissionRequest}, with the rationale shown for
 * it and the state the request has reached for it.
 */
public class RuntimePermission implements Parcelable {

    /**
     * Unknown until the request resolves the permission.
     */
    public enum PermissionState {
        Unknown,
        Granted,
        Denied
    }

    private final String name;
    private final int rationaleId;
    private final String rationale;
    private final LearnMoreActivity.RationaleIcon rationaleIcon;
    /**
     * A denied required permission marks the permission Denied; an optional one stays Unknown.
     */
    private final boolean required;
    /**
     * A critical permission needs the user's own consent, kept by
     * {@link PermissionManager#saveGrantState}, besides the system's grant.
     */
    private final boolean critical;
    /**
     * This is the only mutable field. Requests and their copies share instances, so every holder
     * sees a change.
     */
    private PermissionState state = PermissionState.Unknown;

    private RuntimePermission(RuntimePermissionBuilder builder) {
        name = builder.name;
        rationaleId = builder.rationaleId;
        rationale = builder.rationale;
        rationaleIcon = builder.rationaleIcon;
        required = builder.required;
        critical = builder.critical;
    }

    /**
     * Fields are read in the order writeToParcel writes them. The icon travels as its enum name or
     * null, and the state as its name. A name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RuntimePermission(Parcel in) {
        name = in.readString();
        rationaleId = in.readInt();
        rationale = in.readString();
        String icon = in.readString();
        rationaleIcon = icon == null ? null : LearnMoreActivity.RationaleIcon.valueOf(icon);
        required = in.readInt() != 0;
        critical = in.readInt() != 0;
        state = PermissionState.valueOf(in.readString());
    }

    public String getName() {
        return name;
    }

    public int getRationaleId() {
        return rationaleId;
    }

    public String getRationale() {
        return rationale;
    }

    public LearnMoreActivity.RationaleIcon getRationaleIcon() {
        return rationaleIcon;
    }

    public boolean isRequired() {
        return required;
    }

    public PermissionState getState() {
        return state;
    }

    public void setState(PermissionState state) {
        this.state = state;
    }

    public boolean isGranted() {
        return state == PermissionState.Granted;
    }

    public boolean isDenied() {
        return state == PermissionState.Denied;
    }

    /**
     * Reports the critical flag.
     */
    public boolean usesStoredGrant() {
        return critical;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(rationaleId);
        dest.writeString(rationale);
        // Writing a null string keeps the slot in place, so the reader maps it back to a null
        // icon.
        dest.writeString(rationaleIcon == null ? null : rationaleIcon.name());
        dest.writeInt(required ? 1 : 0);
        dest.writeInt(critical ? 1 : 0);
        dest.writeString(state.name());
    }

    public static final Creator<RuntimePermission> CREATOR = new Creator<RuntimePermission>() {
        @Override
        public RuntimePermission createFromParcel(Parcel in) {
            return new RuntimePermission(in);
        }

        @Override
        public RuntimePermission[] newArray(int size) {
            return new RuntimePermission[size];
        }
    };

    public static class RuntimePermissionBuilder {
        private final String name;
        private int rationaleId;
        private String rationale;
        private LearnMoreActivity.RationaleIcon rationaleIcon;
        private boolean required;
        private boolean critical;

        /**
         * The name is the only required value. Every other field defaults to 0, null or false, so
         * a permission is optional and not critical unless set otherwise.
         */
        public RuntimePermissionBuilder(String name) {
            if (name == null) {
                throw new IllegalArgumentException("permission name is null");
            }
            this.name = name;
        }

        /**
         * The rationale can be a resource id or literal text. When both are set, the rationale
         * dialog uses the text.
         */
        public RuntimePermissionBuilder setRationale(int rationaleId) {
            this.rationaleId = rationaleId;
            return this;
        }

        public RuntimePermissionBuilder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public RuntimePermissionBuilder setRationaleIcon(LearnMoreActivity.RationaleIcon icon) {
            this.rationaleIcon = icon;
            return this;
        }

        public RuntimePermissionBuilder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public RuntimePermissionBuilder setCritical(boolean critical) {
            this.critical = critical;
            return this;
        }

        public RuntimePermission build() {
            return new RuntimePermission(this);
        }
    }
}
