/*
 * Top-level holder for a numeric code and its Data body. It is not Parcelable.
 */
package com.zaldetra.oneoneseven.data.bean.detail;

public class ResponseRoot {
    public int code;
    public Data data;
}
