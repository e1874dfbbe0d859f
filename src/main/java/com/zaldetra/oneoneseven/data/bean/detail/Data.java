/*
 * Wraps a status code and a message around a ComicDetail payload, and parcels all three in that
 * order.
 */
package com.zaldetra.oneoneseven.data.bean.detail;

import android.os.Parcel;
import android.os.Parcelable;

public class Data implements Parcelable {
    public int stateCode;
    public String message;
    public ComicDetail returnData;

    public Data(Parcel in) {
        this.stateCode = in.readInt();
        this.message = in.readString();
        // The payload goes through readValue, so a null returnData written by writeValue comes
        // back as null. The class loader lets the ComicDetail class be resolved.
        this.returnData = (ComicDetail) in.readValue(ComicDetail.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.stateCode);
        dest.writeString(this.message);
        dest.writeValue(this.returnData);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Data> CREATOR = new DataCreator();

    static class DataCreator implements Creator<Data> {

        @Override
        public Data createFromParcel(Parcel source) {
            return new Data(source);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    }
}
