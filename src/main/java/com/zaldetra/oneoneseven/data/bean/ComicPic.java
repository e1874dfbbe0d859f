/*
 * Plain mutable holder for one image's ids, size, location and flags. Unlike its siblings, it is
 * not Parcelable.
 */
package com.zaldetra.oneoneseven.data.bean;

public class ComicPic {
    public boolean hasLoaded;
    public boolean hasDownloaded;
    public int imageId;
    public int chapterId;
    public int userId;
    public int width;
    public int height;
    public int webp;
    public int comicId;
    public String location;
    public int isVip;
}
