/*
 * Package-private string fields holding fixed request addresses for search, comic detail and a
 * chapter image list. Their query values are written in rather than built from parameters.
 */
package com.zaldetra.oneoneseven.data;

public class Api {

    String search = "http://app.u17.com/v3/app/android/phone/search/rslist?q=%E4%B8%96%E7%95%8C&page=1&t=1461149315&v=2340099&android_id=63eb852c32348b95&key=null&come_from=baidu&model=Nexus+5";


    String comicDetail = "http://app.u17.com/v3/app/android/phone/comic/detail_static?comicid=68471";

    /**
     * Same detail request as comicDetail, with extra device and version query fields appended.
     */
    String comicDetailWithParams = "http://app.u17.com/v3/app/android/phone/comic/detail_static?comicid=68471&t=1460975764&v=2340099&android_id=63eb852c32348b95&key=null&come_from=baidu&model=Nexus+5";


    /**
     * chapter
     */
    String manHuaUrl = "http://m.u17.com/image/list?comicId=68471&chapterId=266667";


    String searchUrl = "http://m.u17.com/search/comic/key=鬼刀&page=1";
}
