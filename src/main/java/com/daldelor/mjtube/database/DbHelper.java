/*
 * Manages a local SQLite database with two tables: one tracks downloads by unique URL with their
 * progress, status and completion flag, and one holds a playing list keyed by unique video id. The
 * synchronized getHelper hands out one shared helper per process. Each write opens the writable
 * database, runs one statement inside a transaction and returns a row id, a count or a flag;
 * exceptions are printed and the default return value is kept. Reads either return an open Cursor
 * or scan a cursor and keep the value from the last matching row.
 */
package com.daldelor.mjtube.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getHelper call; the Context passed then is kept for the life of the
     * process, and later calls ignore their argument.
     */
    private static DbHelper instance;

    public static synchronized DbHelper getHelper(Context context) {
        if (instance == null)
            instance = new DbHelper(context);
        return instance;
    }

    public static final String DATABASE_NAME = "MusicJunction.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with a lower
     * version.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String MJ_TABLE_Download = "download";

    public static final String TUBIFY_TABLE_PLAYING_LIST = "playing_list";

    public static final String MJ_COLUMN_ID = "id";
    public static final String MJ_COLUMN_DATE = "date";
    public static final String MJ_COLUMN_TITLE = "title";
    public static final String MJ_COLUMN_URL = "url";
    public static final String MJ_COLUMN_IMAGE = "image";
    public static final String MJ_COLUMN_DOWNLOAD_ID = "downloadid";
    public static final String MJ_COLUMN_Path = "path";
    public static final String MJ_COLUMN_FILE_DOWNLOADED = "filedownloaded";
    public static final String MJ_COLUMN_TOTAL_SIZE = "totalsize";
    public static final String MJ_COLUMN_Status = "status";
    public static final String MJ_COLUMN_PROGRESS = "progress";
    public static final String MJ_COLUMN_ISDOWNLOAD = "isdownload";
    public static final String MJ_COLUMN_VideoId = "videoid";
    public static final String MJ_COLUMN_Duration = "duration";
    public static final String MJ_COLUMN_VideoType = "videotype";

    /**
     * url is unique, so a second insert with the same url fails; isdownload defaults to 0, meaning
     * not finished, which pauseDownload relies on.
     */
    private static final String CreateDownloadTable = "create table " + MJ_TABLE_Download + "(" + MJ_COLUMN_ID + " integer primary key autoincrement,"
            + MJ_COLUMN_DATE + " text," + MJ_COLUMN_TITLE + " text," + MJ_COLUMN_URL + " text unique,"
            + MJ_COLUMN_IMAGE + " text ," + MJ_COLUMN_DOWNLOAD_ID + " text," + MJ_COLUMN_Path + " text," +
            MJ_COLUMN_FILE_DOWNLOADED + " text," + MJ_COLUMN_TOTAL_SIZE + " text," +
            MJ_COLUMN_Status + " text," + MJ_COLUMN_PROGRESS + " integer," + MJ_COLUMN_ISDOWNLOAD +
            " integer default 0," + MJ_COLUMN_VideoType + " text" + ")";

    /**
     * videoid is unique, so the same video cannot be added to the playing list twice.
     */
    private static final String CreatePlayingTable = "create table " + TUBIFY_TABLE_PLAYING_LIST + "(" +
            MJ_COLUMN_ID + " integer primary key autoincrement," + MJ_COLUMN_TITLE + " text," +
            MJ_COLUMN_IMAGE + " text," + MJ_COLUMN_Duration + " text," + MJ_COLUMN_VideoId
            + " text unique," + MJ_COLUMN_URL + " text)";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; both tables are created at the
        // current version, already with the videotype column, so onUpgrade is not called on fresh
        // installs.
        db.execSQL(CreateDownloadTable);
        db.execSQL(CreatePlayingTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVerion, int newVersion) {
        // Every version increase runs this same ALTER TABLE, which adds the videotype column to
        // the download table; the playing list table is left unchanged.
        if (newVersion > oldVerion) {
            sqLiteDatabase.execSQL("ALTER TABLE " + MJ_TABLE_Download + " ADD COLUMN " + MJ_COLUMN_VideoType + " TEXT");
        }
    }


    //===================================__For Playing__======================================//

    public boolean insertPlayingList(final String title, final String image, final String StreamDuration,
                                     final String VideoId, final String url) {
        // False when the row is not inserted, for example a video id already in the list.
        boolean inserted = false;
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MJ_COLUMN_TITLE, title);
            contentValues.put(MJ_COLUMN_IMAGE, image);
            contentValues.put(MJ_COLUMN_Duration, StreamDuration);
            contentValues.put(MJ_COLUMN_VideoId, VideoId);
            contentValues.put(MJ_COLUMN_URL,url);
            // SQLiteDatabase.insert catches SQL errors and returns -1 instead of throwing, so a
            // duplicate videoid makes inserted false rather than reaching the catch block.
            inserted = sqLiteDatabase.insert(TUBIFY_TABLE_PLAYING_LIST, null, contentValues) != -1;
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inserted;
    }

    public Cursor getPlayingData() {
        // Returns an open cursor over every playing-list row; the caller must close it.
        return this.getReadableDatabase().rawQuery("select * from " + TUBIFY_TABLE_PLAYING_LIST, null);
    }

    public boolean deletePlayingList() {
        boolean isdelete = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            // A null where clause deletes every row and returns the count, so an already empty
            // list returns false.
            if (db.delete(TUBIFY_TABLE_PLAYING_LIST, null, null) > 0)
                isdelete = true;
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isdelete;
    }

    //===================================__For Download__======================================//

    public Cursor getDownloaded() {
        // Returns an open cursor over every download row; the caller must close it.
        return this.getReadableDatabase().rawQuery("select * from " + MJ_TABLE_Download, null);
    }

    public long insertDownload(final String date, final String title, final String url, final String image,
                               final String downloadId, final boolean isdownload, final String path,
                               final String totalsize, final String filedownloaded, final int progress,
                               final String status,final String videotypeurl) {
        long row = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(MJ_COLUMN_DATE, date);
            values.put(MJ_COLUMN_TITLE, title);
            values.put(MJ_COLUMN_URL, url);
            values.put(MJ_COLUMN_IMAGE, image);
            values.put(MJ_COLUMN_DOWNLOAD_ID, downloadId);
            // The boolean is stored as 1 or 0 in the integer column, matching the isdownload = 0
            // test in pauseDownload.
            values.put(MJ_COLUMN_ISDOWNLOAD, isdownload);
            values.put(MJ_COLUMN_Path, path);
            values.put(MJ_COLUMN_TOTAL_SIZE, totalsize);
            values.put(MJ_COLUMN_FILE_DOWNLOADED, filedownloaded);
            values.put(MJ_COLUMN_PROGRESS, progress);
            values.put(MJ_COLUMN_Status, status);
            values.put(MJ_COLUMN_VideoType, videotypeurl);
            // Holds the new row id, or -1 when the insert fails, for example on a url already
            // present; it stays 0 if an exception is thrown before the insert.
            row = db.insert(MJ_TABLE_Download, null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public int updateDownload(final String downloadId, final boolean isdownload,
                              final String filedownloaded, final int progress,
                              final String status, final String totalsize) {
        int row = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(MJ_COLUMN_ISDOWNLOAD, isdownload);
            values.put(MJ_COLUMN_FILE_DOWNLOADED, filedownloaded);
            values.put(MJ_COLUMN_TOTAL_SIZE, totalsize);
            values.put(MJ_COLUMN_PROGRESS, progress);
            values.put(MJ_COLUMN_Status, status);
            // Updates every row with this download id and returns how many changed, 0 when none
            // match. A null id becomes the text "null" through String.valueOf, so it only matches
            // rows stored with that text.
            row = db.update(MJ_TABLE_Download, values, MJ_COLUMN_DOWNLOAD_ID + " = ?", new String[]{String.valueOf(downloadId)});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Changes only the status column; it returns 0 whatever the number of updated rows.
     */
    public int updateDownload(final String downloadId, final String status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(MJ_COLUMN_Status, status);
            db.update(MJ_TABLE_Download, values, MJ_COLUMN_DOWNLOAD_ID + " = ?", new String[]{String.valueOf(downloadId)});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int pauseDownload(final String status) {
        int row = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(MJ_COLUMN_Status, status);
            // Only unfinished rows (isdownload 0) whose status is 'pause' or 'resume' are changed;
            // for example, passing "pause" turns every unfinished 'resume' row into 'pause'.
            // Returns the number of rows changed.
            row = db.update(MJ_TABLE_Download, values,
                    MJ_COLUMN_ISDOWNLOAD + " = 0 and (" + MJ_COLUMN_Status + " = 'pause' or " + MJ_COLUMN_Status + " = 'resume')", null);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    public boolean checkDataEntry(String url) {
        String tabn_no = "";
        try {
            // Returns true when a row with this url exists, because the stored url is then the
            // same non-empty text; with no match the value stays "" and the result is false.
            // Errors are printed and also give false.
            Cursor res = this.getReadableDatabase().rawQuery("select * from " + MJ_TABLE_Download + " where " + MJ_COLUMN_URL + " = ?", new String[]{String.valueOf(url)});
            if (res.moveToFirst()) {
                do {
                    tabn_no = res.getString(res.getColumnIndex(MJ_COLUMN_URL));
                } while (res.moveToNext());
            }
            res.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !tabn_no.equalsIgnoreCase("");

    }

    /**
     * Returns the status of the last matching row, or "" when the download id is unknown; there is
     * no catch here, so database errors reach the caller.
     */
    public String checkStatus(String downloadId) {
        String status = "";
        Cursor res = this.getReadableDatabase().rawQuery("select " + MJ_COLUMN_Status + " from " + MJ_TABLE_Download + " where " + MJ_COLUMN_DOWNLOAD_ID + " = ?", new String[]{String.valueOf(downloadId)});
        if (res.moveToFirst()) {
            do {
                status = res.getString(res.getColumnIndex(MJ_COLUMN_Status));
            } while (res.moveToNext());
        }
        res.close();
        return status;
    }

    /**
     * Returns the title of the last row with this download id, or "" when none matches; database
     * errors reach the caller.
     */
    public String getTitle(String downloadId) {
        String title = "";
        Cursor res = this.getReadableDatabase().rawQuery("select * from " + MJ_TABLE_Download + " where " + MJ_COLUMN_DOWNLOAD_ID + " = ?", new String[]{String.valueOf(downloadId)});
        if (res.moveToFirst()) {
            do {
                title = res.getString(res.getColumnIndex(MJ_COLUMN_TITLE));
            } while (res.moveToNext());
        }
        res.close();
        return title;
    }


    /**
     * Returns true when at least one row with this download id was removed.
     */
    public boolean deleteDownloading(String downloadId) {
        boolean row = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            if (db.delete(MJ_TABLE_Download, MJ_COLUMN_DOWNLOAD_ID + "= ?", new String[]{String.valueOf(downloadId)}) > 0)
                row = true;
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }
}
