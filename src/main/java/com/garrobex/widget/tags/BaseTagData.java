package com.garrobex.widget.tags;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable data of a tag, holding its state and a busy flag.
 */
public class BaseTagData implements Parcelable {

    /**
     * Default state is 1; only state 3 counts as invalid, so a new instance is valid.
     */
    private int state;
    private boolean busy;
    private StateListener stateListener = null;

    public BaseTagData() {
        this.state = 1;
        this.busy = false;
    }

    /**
     * Reads in the same order writeToParcel writes: the state int first, then the busy flag as 1
     * or 0.
     */
    protected BaseTagData(Parcel in) {
        this.state = in.readInt();
        // No listener can be set yet, so markBusy here fires no callback. busy starts false, so
        // markIdle changes nothing.
        if (in.readInt() == 1) {
            markBusy();
        } else {
            markIdle();
        }
    }

    /**
     * Called only when busy actually flips; a null listener is ignored.
     */
    protected void notifyStateChanged() {
        if (stateListener != null) {
            stateListener.onStateChanged();
        }
    }

    protected void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    protected StateListener getStateListener() {
        return stateListener;
    }

    /**
     * Checks if the data for this tag is valid.
     *
     * @return true if the tag state is not invalid (3), otherwise false.
     */
    public final boolean isValid() {
        return getState() != 3;
    }

    public int getState() {
        return this.state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        if (busy) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<BaseTagData> CREATOR = new Creator<BaseTagData>() {
        @Override
        public BaseTagData createFromParcel(Parcel in) {
            return readTag(in);
        }

        @Override
        public BaseTagData[] newArray(int size) {
            return newTagArray(size);
        }

        public BaseTagData readTag(Parcel in) {
            return new BaseTagData(in);
        }

        public BaseTagData[] newTagArray(int size) {
            return new BaseTagData[size];
        }
    };

    /**
     * Gets the spoken label for this tag's data, preferred by BaseTag.getAccessibilityText.
     * @param context Context for resources
     * @return the label, null by default
     */
    public CharSequence getAccessibilityLabel(Context context) {
        return null;
    }

    public void markBusy() {
        if (!busy) {
            busy = true;
            notifyStateChanged();
        }
    }

    public void markIdle() {
        if (busy) {
            busy = false;
            notifyStateChanged();
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public interface StateListener {
        void onStateChanged();
    }
}
