/*
 * Pairs a Comic with its chapter list and parcels both. The comic goes in as a tagged value, and
 * the chapters go in as a list whose elements each carry their own type tag.
 */
package com.zaldetra.oneoneseven.data.bean.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldetra.oneoneseven.data.bean.Chapter;
import com.zaldetra.oneoneseven.data.bean.Comic;

import java.util.ArrayList;
import java.util.List;

public class ComicDetail implements Parcelable {
    public Comic comic;
    public List<Chapter> chapter_list;

    public ComicDetail(Parcel in) {
        this.comic = (Comic) in.readValue(Comic.class.getClassLoader());
        // The list is created before reading because readList appends into an existing list. After
        // unparcelling, chapter_list is therefore a fresh ArrayList, and it is empty when the
        // parcel held zero chapters.
        this.chapter_list = new ArrayList<>();
        in.readList(this.chapter_list, Chapter.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.comic);
        dest.writeList(this.chapter_list);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ComicDetail> CREATOR = new ComicDetailCreator();

    static class ComicDetailCreator implements Creator<ComicDetail> {

        @Override
        public ComicDetail createFromParcel(Parcel source) {
            return new ComicDetail(source);
        }

        @Override
        public ComicDetail[] newArray(int size) {
            return new ComicDetail[size];
        }
    }
}
