/*
 * Mirrors a response holding a success flag, callback, tips and code, with the ComicPic list
 * nested under data.
 */
package com.zaldetra.oneoneseven.data.bean.pics;

import com.zaldetra.oneoneseven.data.bean.ComicPic;

import java.util.List;

public class ResponseRoot {

    public boolean success;
    public String call_back;
    public String tips;
    public int code;

    public Data data;

    public class Data{

        public List<ComicPic> list;

    }

}
