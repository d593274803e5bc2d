/*
 * Stand-in for the download library com.wenld.downloadutils (not served): the download records
 * in the SQLite database that DownloadUtils.initData opens (one a mail account).
 */
package com.wenld.downloadutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wenld.downloadutils.bean.FileInfo;
import com.wenld.downloadutils.bean.FileInfoDao;

import java.util.ArrayList;
import java.util.List;

public class FileInfoDB {

    private static SQLiteDatabase sDatabase;
    private static String sName;

    /** Opens (and makes) the database of this name; later records go there. */
    public static synchronized void open(Context context, String dbName) {
        sName = dbName;
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + FileInfoDao.TABLENAME + " (ID TEXT PRIMARY KEY, URL TEXT, FILE_NAME TEXT,"
                        + " LENGTH INTEGER, FINISHED INTEGER, OVER INTEGER, OVERTIME TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /** The name of the open database. */
    public static synchronized String name() {
        return sName;
    }

    private static synchronized SQLiteDatabase database() {
        if (sDatabase == null) {
            throw new IllegalStateException("DownloadUtils.initData was not called");
        }
        return sDatabase;
    }

    public QueryBuilder getQueryBuilder() {
        return new QueryBuilder();
    }

    public void save(FileInfo info) {
        ContentValues values = new ContentValues();
        values.put("ID", info.getId());
        values.put("URL", info.getUrl());
        values.put("FILE_NAME", info.getFileName());
        values.put("LENGTH", info.getLength());
        values.put("FINISHED", info.getFinished());
        values.put("OVER", info.getOver() ? 1 : 0);
        values.put("OVERTIME", info.getOvertime());
        // updated in place, so the records keep the order they were first made in
        if (database().update(FileInfoDao.TABLENAME, values, "ID = ?", new String[] {info.getId()}) == 0) {
            database().insert(FileInfoDao.TABLENAME, null, values);
        }
    }

    public void delete(String id) {
        database().delete(FileInfoDao.TABLENAME, "ID = ?", new String[] {id});
    }

    public void deleteAll() {
        database().delete(FileInfoDao.TABLENAME, null, null);
    }

    /** The records that match every condition given to where, oldest first. */
    public static class QueryBuilder {
        private final StringBuilder mSelection = new StringBuilder();
        private final List<String> mArguments = new ArrayList<>();

        public QueryBuilder where(FileInfoDao.WhereCondition condition) {
            mSelection.append(mSelection.length() == 0 ? "" : " AND ").append(condition.selection);
            mArguments.add(condition.argument);
            return this;
        }

        public List<FileInfo> list() {
            List<FileInfo> infos = new ArrayList<>();
            Cursor cursor = database().query(FileInfoDao.TABLENAME, null, mSelection.length() == 0 ? null : mSelection.toString(),
                    mArguments.toArray(new String[0]), null, null, "rowid");
            try {
                while (cursor.moveToNext()) {
                    FileInfo info = new FileInfo();
                    info.setId(cursor.getString(0));
                    info.setUrl(cursor.getString(1));
                    info.setFileName(cursor.getString(2));
                    info.setLength(cursor.isNull(3) ? null : cursor.getLong(3));
                    info.setFinished(cursor.getInt(4));
                    info.setOver(cursor.getInt(5) == 1);
                    info.setOvertime(cursor.getString(6));
                    infos.add(info);
                }
            } finally {
                cursor.close();
            }
            return infos;
        }
    }
}
