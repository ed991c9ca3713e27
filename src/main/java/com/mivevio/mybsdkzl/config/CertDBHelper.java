/*
 * Creates the local SQLite database (version 1) with one table of certificate records. The
 * AUTOINCREMENT id gives insertion order, which getCertList uses for sorting.
 */
package com.mivevio.mybsdkzl.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地证书记录: projectId, certSn, userName, certSubject, certType
 */
public class CertDBHelper extends SQLiteOpenHelper {
    public static final String TABLE = "cert_info";

    public CertDBHelper(Context context) {
        super(context, "mybsdk_cert.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is TEXT with no uniqueness rule, so the same certSn can appear in
        // several rows.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, projectId TEXT, certSn TEXT,"
                + " userName TEXT, certSubject TEXT, certType TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
