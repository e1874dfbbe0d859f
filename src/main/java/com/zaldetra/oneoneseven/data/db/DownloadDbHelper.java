/*
 * Keeps a SQLite table of downloaded chapters as comic id and chapter id pairs. Callers add pairs
 * singly or a comic's chapters in one transaction, read them back as a map, and delete one pair or
 * every row. Each method gets its connection from getWritableDatabase, which SQLiteOpenHelper
 * opens, creating the table on first use.
 */
package com.zaldetra.oneoneseven.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaldetra.oneoneseven.data.bean.Chapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDbHelper extends SQLiteOpenHelper{

    public static final String DB_NAME="download.db";
    public static final int DB_VERSION=1;
    public static final String TABLE_NAME="download";


    public DownloadDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // No key or unique constraint is declared, so the same pair can be inserted more than
        // once; comic_id is column 0 and chapter_id column 1, which getDownloads relies on.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + "("
                + "comic_id TEXT NOT NULL,"
                + "chapter_id TEXT NOT NULL"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public Map<String, String> getDownloads(){
        Map<String, String> map = new HashMap<>();
        // Keyed by comic id, so a comic with several rows keeps only one chapter: rows (7, a) and
        // (7, b) yield a single entry for 7 holding whichever chapter came later.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);
        while(cursor.moveToNext()){
            map.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return map;
    }

    public void addDownload(String comic_id, String chapter_id){
        ContentValues contentValues = new ContentValues();
        contentValues.put("comic_id", comic_id);
        contentValues.put("chapter_id", chapter_id);
        getWritableDatabase().insert(TABLE_NAME, null, contentValues);
    }

    public void addDownloads(String comic_id, List<Chapter> chapters){
        // All inserts commit together once setTransactionSuccessful and endTransaction run; an
        // empty list commits nothing.
        getWritableDatabase().beginTransaction();
        for(Chapter chapter : chapters) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("comic_id", comic_id);
            contentValues.put("chapter_id", chapter.chapter_id);
            getWritableDatabase().insert(TABLE_NAME, null, contentValues);
        }
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    public void deleteDownload(String comic_id, String chapter_id){
        // Values are bound as arguments, so the ids are never spliced into the SQL text.
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME + " WHERE comic_id = ? AND chapter_id = ?",
                new Object[]{comic_id, chapter_id});
    }

    public void deleteAll(){
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME);
    }
}
