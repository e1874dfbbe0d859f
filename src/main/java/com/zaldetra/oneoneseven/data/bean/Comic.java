/*
 * Carries a comic's catalogue fields, its download progress counters and its nested extra and
 * author objects, and flattens them into a Parcel and back. Primitive and string fields are
 * written one by one and booleans as single bytes. The two nested objects go through writeValue,
 * which tags each value so that readValue can rebuild it. The constructor must read in exactly the
 * order writeToParcel writes, because a Parcel holds no field names.
 */
package com.zaldetra.oneoneseven.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Comic implements Parcelable {

    public int accredit;
    public String nickname;
    public int cateId;
    public int chapter_num;
    public int comic_id;
    public String cover;
    public String ori;
    public String description;
    public String groupIds;
    public int is_vip;
    public long last_update_chapter_id;
    public String last_update_chapter_name;
    public long last_update_time;
    public String name;
    public int seriesStatus;
    public String themeIds;
    public long updateTime;
    public int userId;
    public boolean hasFadeIn;

    /**
     * These counters and flags travel through the Parcel like the catalogue fields, so adding one
     * also means adding it to both the constructor and writeToParcel.
     */
    public boolean hasGotDownloadProgress;
    public boolean hasChapterJsonDownloaded;
    public int downloadChapterNum;
    public int downloadedChapterNum;
    public int downloadPicNum;
    public int downloadedPicNum;
    public int downloadQueuePicNum;
    public int downloadedPicNumInQueue;

    public ComicExtra comicExtra;
    public Author author;

    public Comic(Parcel in) {
        this.accredit = in.readInt();
        this.nickname = in.readString();
        this.cateId = in.readInt();
        this.chapter_num = in.readInt();
        this.comic_id = in.readInt();
        this.cover = in.readString();
        this.ori = in.readString();
        this.description = in.readString();
        this.groupIds = in.readString();
        this.is_vip = in.readInt();
        this.last_update_chapter_id = in.readLong();
        this.last_update_chapter_name = in.readString();
        this.last_update_time = in.readLong();
        this.name = in.readString();
        this.seriesStatus = in.readInt();
        this.themeIds = in.readString();
        this.updateTime = in.readLong();
        this.userId = in.readInt();
        // Booleans read back as true for any nonzero byte, which matches the 1/0 that
        // writeToParcel writes. This is the opposite of Chapter's byte encoding, so don't copy one
        // class's encoding into the other.
        this.hasFadeIn = in.readByte() != 0;
        this.hasGotDownloadProgress = in.readByte() != 0;
        this.hasChapterJsonDownloaded = in.readByte() != 0;
        this.downloadChapterNum = in.readInt();
        this.downloadedChapterNum = in.readInt();
        this.downloadPicNum = in.readInt();
        this.downloadedPicNum = in.readInt();
        this.downloadQueuePicNum = in.readInt();
        this.downloadedPicNumInQueue = in.readInt();
        // readValue reads the type tag written by writeValue and uses the given class loader to
        // find the Parcelable class. A null written by writeValue reads back as null. Otherwise
        // the cast expects a ComicExtra in this slot.
        this.comicExtra = (ComicExtra) in.readValue(ComicExtra.class.getClassLoader());
        this.author = (Author) in.readValue(Author.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.accredit);
        dest.writeString(this.nickname);
        dest.writeInt(this.cateId);
        dest.writeInt(this.chapter_num);
        dest.writeInt(this.comic_id);
        dest.writeString(this.cover);
        dest.writeString(this.ori);
        dest.writeString(this.description);
        dest.writeString(this.groupIds);
        dest.writeInt(this.is_vip);
        dest.writeLong(this.last_update_chapter_id);
        dest.writeString(this.last_update_chapter_name);
        dest.writeLong(this.last_update_time);
        dest.writeString(this.name);
        dest.writeInt(this.seriesStatus);
        dest.writeString(this.themeIds);
        dest.writeLong(this.updateTime);
        dest.writeInt(this.userId);
        dest.writeByte((byte) (hasFadeIn ? 1 : 0));
        dest.writeByte((byte) (hasGotDownloadProgress ? 1 : 0));
        dest.writeByte((byte) (hasChapterJsonDownloaded ? 1 : 0));
        dest.writeInt(this.downloadChapterNum);
        dest.writeInt(this.downloadedChapterNum);
        dest.writeInt(this.downloadPicNum);
        dest.writeInt(this.downloadedPicNum);
        dest.writeInt(this.downloadQueuePicNum);
        dest.writeInt(this.downloadedPicNumInQueue);
        // The nested objects go last and in this order. The constructor reads comicExtra before
        // author, so reordering them here makes its casts fail.
        dest.writeValue(this.comicExtra);
        dest.writeValue(this.author);
    }

    /**
     * The platform looks up this field by reflection when it unparcels a Comic, including when the
     * Comic is nested inside another parcel through readValue.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Comic> CREATOR = new ComicCreator();

    static class ComicCreator implements Creator<Comic> {

        @Override
        public Comic createFromParcel(Parcel source) {
            return new Comic(source);
        }

        @Override
        public Comic[] newArray(int size) {
            return new Comic[size];
        }
    }
}
