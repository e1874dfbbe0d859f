/*
 * Holds one chapter's metadata as strings, plus a downloaded count and a flag, and round-trips it
 * through a Parcel. The Parcel constructor and writeToParcel must stay in lockstep: nine strings,
 * then one int, then one byte.
 */
package com.zaldetra.oneoneseven.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Chapter implements Parcelable {
    public String name;
    public String image_total;
    public String chapter_id;
    public String type;
    public String size;
    public String pass_time;
    public String release_time;
    public String prise;
    public String is_free;
    public int downloadedTotal;
    public boolean hasDownloadedDetailData;

    public Chapter(String name, String image_total, String chapter_id, String type, String size, String pass_time, String release_time, String prise, String is_free, int downloadedTotal, boolean hasDownloadedDetailData) {
        this.name = name;
        this.image_total = image_total;
        this.chapter_id = chapter_id;
        this.type = type;
        this.size = size;
        this.pass_time = pass_time;
        this.release_time = release_time;
        this.prise = prise;
        this.is_free = is_free;
        this.downloadedTotal = downloadedTotal;
        this.hasDownloadedDetailData = hasDownloadedDetailData;
    }

    /**
     * Rebuilds a chapter written by writeToParcel. Any new field must be added at the same
     * position in both methods, or every later read shifts onto the wrong value.
     */
    public Chapter(Parcel in) {
        this.name = in.readString();
        this.image_total = in.readString();
        this.chapter_id = in.readString();
        this.type = in.readString();
        this.size = in.readString();
        this.pass_time = in.readString();
        this.release_time = in.readString();
        this.prise = in.readString();
        this.is_free = in.readString();
        this.downloadedTotal = in.readInt();
        // The flag is stored inverted: a byte of 0 means true. A chapter with the flag set writes
        // 0 and reads back true here, so changing the encoding on only one side flips the value on
        // every round trip.
        this.hasDownloadedDetailData = in.readByte() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.image_total);
        dest.writeString(this.chapter_id);
        dest.writeString(this.type);
        dest.writeString(this.size);
        dest.writeString(this.pass_time);
        dest.writeString(this.release_time);
        dest.writeString(this.prise);
        dest.writeString(this.is_free);
        dest.writeInt(this.downloadedTotal);
        dest.writeByte((byte) (hasDownloadedDetailData ? 0 : 1));
    }

    /**
     * The platform finds this public static field by name to recreate chapters from a Parcel, so
     * it must keep its name and modifiers.
     */
    public static final Parcelable.Creator<Chapter> CREATOR = new ChapterCreator();

    static class ChapterCreator implements Creator<Chapter> {

        @Override
        public Chapter createFromParcel(Parcel source) {
            return new Chapter(source);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
}
