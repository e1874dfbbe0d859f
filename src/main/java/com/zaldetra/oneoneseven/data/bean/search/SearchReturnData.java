/*
 * Holds a search's comic total and the returned comics, parcelled as an int followed by a list.
 * SearchResult divides comicNum by the list size to count pages, so comicNum can be larger than
 * the list's length.
 */
package com.zaldetra.oneoneseven.data.bean.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldetra.oneoneseven.data.bean.Comic;

import java.util.ArrayList;
import java.util.List;

public class SearchReturnData implements Parcelable {

    public int comicNum;
    public List<Comic> comicList;

    public SearchReturnData(Parcel in) {
        comicNum = in.readInt();
        // readList fills an existing list, so it has to be created first
        comicList = new ArrayList<>();
        in.readList(comicList, Comic.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(comicNum);
        // writeList writes each element with writeValue, so every Comic in the list must be
        // something a Parcel can write; the constructor reads them back after the int.
        dest.writeList(comicList);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SearchReturnData> CREATOR = new Parcelable.Creator<SearchReturnData>() {
        @Override
        public SearchReturnData createFromParcel(Parcel in) {
            return new SearchReturnData(in);
        }

        @Override
        public SearchReturnData[] newArray(int size) {
            return new SearchReturnData[size];
        }
    };
}
