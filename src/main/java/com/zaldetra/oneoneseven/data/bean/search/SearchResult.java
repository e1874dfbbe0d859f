package com.zaldetra.oneoneseven.data.bean.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldetra.oneoneseven.data.bean.Comic;

import java.util.List;

public class SearchResult implements Parcelable{

    public int code;
    public Data data;

    /**
     * Both getters need data and data.returnData to be non-null.
     */
    public List<Comic> getComics(){
        return data.returnData.comicList;
    }

    public int getComicCount(){
        return data.returnData.comicNum;
    }

    /**
     * Ceiling division of the total by the size of the current page. For example, 45 comics at 20
     * per page gives 3 pages, 40 gives 2, and 20 or fewer gives 1. An empty list gives 1, as no
     * page size can be known from it.
     */
    public int getPageCount(){
        int comicCount = getComicCount();
        int eachPageCount = getComics().size();
        if(comicCount <= eachPageCount || eachPageCount == 0)
            return 1;
        else if(comicCount % eachPageCount == 0)
            return comicCount / eachPageCount;
        else
            return comicCount / eachPageCount +1;
    }


    /**
     * Reads code, then data, matching writeToParcel.
     */
    public SearchResult(Parcel in) {
        code = in.readInt();
        data = (Data) in.readValue(Data.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeValue(data);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
