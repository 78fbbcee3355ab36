package com.velvabex.teacherappoasis.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the signed-in teacher in "user", and the last lists fetched from the
 * server in "studentList" and "announcement".
 */
public class DatabaseAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "teacherappoasis.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (teacher_id TEXT, school_id TEXT, branch_id TEXT)");
        db.execSQL("CREATE TABLE announcement (student_id TEXT, name TEXT, class_name TEXT, class_id TEXT,"
                + " section_name TEXT, section_id TEXT, student_photo TEXT, ann_status TEXT, announce_id TEXT)");
        db.execSQL("CREATE TABLE studentList (student_id TEXT, name TEXT, class_name TEXT, class_id TEXT,"
                + " section_name TEXT, section_id TEXT, student_photo TEXT, driver_id TEXT, pickup_by TEXT,"
                + " father_name TEXT, mother_name TEXT, guardian_name TEXT, mobile TEXT, mother_mobile TEXT,"
                + " guardian_mobile TEXT, parent_photo TEXT, parent_name TEXT, parent_mobile TEXT,"
                + " student_status TEXT, parent_status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one so far: nothing to upgrade.
    }
}
