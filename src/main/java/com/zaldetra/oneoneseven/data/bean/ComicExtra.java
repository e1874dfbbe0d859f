/*
 * Holds a comic id and its counters (clicks, comments, favorites and two ticket totals), and
 * writes them to a Parcel as one int, one long and four ints in declaration order.
 */
package com.zaldetra.oneoneseven.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ComicExtra implements Parcelable {
    public int clickTotal;
    public long comicId;
    public int commentTotal;
    public int favoriteTotal;
    public int monthTicket;
    public int totalTicket;


    public ComicExtra(int clickTotal, long comicId, int commentTotal, int favoriteTotal, int monthTicket, int totalTicket) {
        this.clickTotal = clickTotal;
        this.comicId = comicId;
        this.commentTotal = commentTotal;
        this.favoriteTotal = favoriteTotal;
        this.monthTicket = monthTicket;
        this.totalTicket = totalTicket;
    }

    /**
     * Protected, so code outside this package and its subclasses gets instances through the
     * six-argument constructor or CREATOR. The reads must mirror writeToParcel. comicId is the
     * only long, so reading it as an int would misalign the four values after it.
     */
    protected ComicExtra(Parcel in) {
        this.clickTotal = in.readInt();
        this.comicId = in.readLong();
        this.commentTotal = in.readInt();
        this.favoriteTotal = in.readInt();
        this.monthTicket = in.readInt();
        this.totalTicket = in.readInt();
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.clickTotal);
        dest.writeLong(this.comicId);
        dest.writeInt(this.commentTotal);
        dest.writeInt(this.favoriteTotal);
        dest.writeInt(this.monthTicket);
        dest.writeInt(this.totalTicket);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ComicExtra> CREATOR = new ComicExtraCreator();

    static class ComicExtraCreator implements Creator<ComicExtra> {

        @Override
        public ComicExtra createFromParcel(Parcel source) {
            return new ComicExtra(source);
        }

        @Override
        public ComicExtra[] newArray(int size) {
            return new ComicExtra[size];
        }
    }
}
