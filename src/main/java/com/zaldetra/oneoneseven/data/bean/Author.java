/*
 * Carries an author's avatar, name and id as strings and moves them through an Android Parcel,
 * reading the fields back in the same order that writeToParcel writes them.
 */
package com.zaldetra.oneoneseven.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Author implements Parcelable {
    public String avatar;
    public String name;
    public String id;

    /**
     * Reads the three strings in write order. Swapping any two reads here would silently swap
     * those field values.
     */
    public Author(Parcel in) {
        this.avatar = in.readString();
        this.name = in.readString();
        this.id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(avatar);
        dest.writeString(name);
        dest.writeString(id);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Author> CREATOR = new AuthorCreator();

    static class AuthorCreator implements Creator<Author> {

        @Override
        public Author createFromParcel(Parcel source) {
            return new Author(source);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    }
}
