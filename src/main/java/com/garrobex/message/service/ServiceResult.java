/*
 * Carries a response code and message across a Parcel; writeToParcel writes the int and then the
 * string, and readFromParcel reads them back in that same order.
 */
package com.garrobex.message.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulate service results
 *
 */
public class ServiceResult implements Parcelable {
    private int responseCode;
    private String responseMessage;

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(responseCode);
        out.writeString(responseMessage);
    }

    public static final Creator<ServiceResult> CREATOR = new Creator<ServiceResult>() {
        public ServiceResult newResult (Parcel input) {return new ServiceResult(input);};
        public ServiceResult[] newResultArray (int size) {return new ServiceResult[size];};
        public ServiceResult createFromParcel(Parcel in) {return newResult(in);}
        public ServiceResult[] newArray(int size) {return newResultArray(size);}
    };

    /**
     * The code stays 0 and the message null until readFromParcel fills them.
     */
    public ServiceResult() {
    }

    public ServiceResult(Parcel in) {
        // Delegates to readFromParcel, so a new instance and an existing one read a parcel the
        // same way.
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        responseCode = in.readInt();
        responseMessage = in.readString();
    }
}
