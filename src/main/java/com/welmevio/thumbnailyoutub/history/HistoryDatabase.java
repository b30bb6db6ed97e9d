/*
 * Keeps a history of video and thumbnail URL pairs in an SQLite database named "history", in one
 * table, entries, keyed by timestamp. saveEntry adds a row, loadEntries reads all rows back as
 * HistoryEntry objects, and clearEntries deletes every row.
 */
package com.welmevio.thumbnailyoutub.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatabase extends SQLiteOpenHelper {

    public HistoryDatabase(Context context) {
        super(context, "history", null, 1);

    }

    public List<HistoryEntry> loadEntries() {
        List<HistoryEntry> entries = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT  * FROM entries", null);
        // On an empty table moveToFirst returns false, so the loop is skipped and an empty list
        // comes back.
        if (cursor.moveToFirst()) {
            do {
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                String image_url = cursor.getString(cursor.getColumnIndex("image_url"));
                String video_url = cursor.getString(cursor.getColumnIndex("video_url"));
                // HistoryEntry takes the video URL before the thumbnail URL, the reverse of the
                // column read order above.
                entries.add(new HistoryEntry(time, video_url, image_url));
            } while(cursor.moveToNext());
        }

        cursor.close();
        return entries;
    }

    public void saveEntry(HistoryEntry entry) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("time", entry.getTimestamp());
        contentValues.put("image_url", entry.getThumbnailUrl());
        contentValues.put("video_url", entry.getVideoUrl());
        // Because time is the integer primary key, a second entry with the same timestamp is
        // rejected: insert returns -1 and the row is not stored.
        sqLiteDatabase.insert("entries", null, contentValues);
        sqLiteDatabase.close();
    }

    public void clearEntries() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.delete("entries", null, null);
        sqLiteDatabase.close();
    }
    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE entries(time INTEGER PRIMARY KEY,image_url TEXT,video_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        // On a schema upgrade the table is dropped, so all saved history is discarded before the
        // empty table is recreated.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS entries");
        onCreate(sQLiteDatabase);
    }
}
