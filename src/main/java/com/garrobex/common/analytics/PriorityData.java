/*
 * Moves a set of timestamps, scores, interaction counters and byte flags across an Android Parcel.
 * writeToParcel writes the fields in one fixed order, and the private Parcel constructor, reached
 * through CREATOR, reads them back in exactly that order. The two must therefore change together:
 * any field added, removed or moved in one must match in the other.
 */
package com.garrobex.common.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds data used for generating the priority score.
 */

public class PriorityData implements Parcelable {

    /**
     * Starts at -1, and finalScore also starts at -1, so an instance built with the blank
     * constructor can be told apart from one holding real values.
     */
    private long timestamp = -1;

    private long lastSeen = 0;

    private float recencyScore = 0.0f;

    private float frequencyScore = 0.0f;

    private float senderScore = 0.0f;

    private float contentScore = 0.0f;

    private float urgencyScore = 0.0f;

    private float sizeScore = 0.0f;

    private float ageScore = 0.0f;

    /**
     * Long.MAX_VALUE stands for a deadline that was never set.
     */
    private long deadline = Long.MAX_VALUE;

    private float finalScore = -1;

    private byte flagA = 0;
    private byte flagB = 0;

    private long forwardCount = 0;

    private long messageCount = 0;

    private long replyCount = 0;
    private long openCount = 0;
    private long clickCount = 0;
    private long dismissCount = 0;
    private long moveCount = 0;
    private long archiveCount = 0;

    // Not written to the parcel
    private byte flagC = 0;
    /**
     * These two fields are skipped by writeToParcel, so a copy rebuilt from a parcel has both at 0
     * whatever the source held.
     */
    private byte flagD = 0;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);

        dest.writeLong(lastSeen);
        dest.writeFloat(recencyScore);
        dest.writeFloat(frequencyScore);
        dest.writeFloat(senderScore);
        dest.writeFloat(contentScore);
        dest.writeFloat(urgencyScore);
        dest.writeFloat(sizeScore);
        dest.writeFloat(ageScore);
        dest.writeLong(deadline);

        dest.writeLong(forwardCount);
        dest.writeLong(messageCount);
        dest.writeLong(replyCount);
        dest.writeLong(openCount);
        dest.writeLong(clickCount);
        dest.writeLong(dismissCount);
        dest.writeLong(moveCount);
        dest.writeLong(archiveCount);

        // finalScore and the flags are written after the counters rather than next to the other
        // floats, and the reader takes them last in the same way.
        dest.writeFloat(finalScore);
        dest.writeByte(flagA);
        dest.writeByte(flagB);
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values needs special parcel handling.
        return 0;
    }

    // Required field to support Parcelable
    public static final Creator<PriorityData> CREATOR = new Creator<PriorityData>() {
        @Override
        public PriorityData createFromParcel(Parcel in) {
            return new PriorityData(in);
        }

        @Override
        public PriorityData[] newArray(int size) {
            return new PriorityData[size];
        }
    };

    public PriorityData() {
        // blank constructor
    }

    /**
     * Must read each value with the same type and in the same position as writeToParcel wrote it,
     * or every later field picks up the wrong bytes.
     */
    private PriorityData(Parcel in) {
        timestamp = in.readLong();
        lastSeen = in.readLong();

        recencyScore = in.readFloat();
        frequencyScore = in.readFloat();
        senderScore = in.readFloat();
        contentScore = in.readFloat();
        urgencyScore = in.readFloat();
        sizeScore = in.readFloat();
        ageScore = in.readFloat();
        deadline = in.readLong();

        forwardCount = in.readLong();
        messageCount = in.readLong();
        replyCount = in.readLong();
        openCount = in.readLong();
        clickCount = in.readLong();
        dismissCount = in.readLong();
        moveCount = in.readLong();
        archiveCount = in.readLong();

        finalScore = in.readFloat();
        flagA = in.readByte();
        flagB = in.readByte();
    }
}
