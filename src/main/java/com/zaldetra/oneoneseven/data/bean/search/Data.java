/*
 * Carries a search response's state code, message and nested SearchReturnData, and lets it travel
 * through an Android Parcel; the Parcel constructor must read the three fields in exactly the
 * order writeToParcel writes them.
 */
package com.zaldetra.oneoneseven.data.bean.search;

import android.os.Parcel;
import android.os.Parcelable;

public class Data implements Parcelable{

    public int stateCode;
    public String message;
    public SearchReturnData returnData;


    public Data(Parcel in) {
        stateCode = in.readInt();
        message = in.readString();
        // readValue looks up the nested Parcelable's CREATOR with this class loader, pairing with
        // the writeValue call in writeToParcel.
        returnData = (SearchReturnData) in.readValue(SearchReturnData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stateCode);
        dest.writeString(message);
        dest.writeValue(returnData);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
}
