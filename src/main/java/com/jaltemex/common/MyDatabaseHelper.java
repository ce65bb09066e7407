/*
 * Keeps a time-stamped log of typed text entries in a local SQLite table and prunes old ones.
 * getInstance builds one shared helper on the application context and runs flush when it is
 * created, so older rows are removed at first access. addLog stamps each entry with a display time
 * before inserting it. getAllLog reads every row back, newest first, as LogHistory objects.
 */
package com.jaltemex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    private Context mContext;
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME="log.db";
    private static final String TABLE_NAME="history";
    private static final String ID="_Id";
    private static  final  String LOG_TYPE="type";
    private  static final String LOG_TIME="time";
    private  static final String LOG_TEXT="text";


    /**
     * Timestamp is filled by SQLite at insert and drives both ordering and pruning; the time
     * column is display text only.
     */
    private static final String CREATE_TABLE="CREATE TABLE history(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + LOG_TIME +" TEXT," + LOG_TYPE +" TEXT ," +
            LOG_TEXT + " TEXT,Timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);";


    private static final String SELECT_ALL="SELECT * FROM history";
    private static  final  String DROP_TABLE="DROP TABLE IF EXISTS history";

    private static MyDatabaseHelper sInstance;


    public static synchronized MyDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyDatabaseHelper(context.getApplicationContext());
            sInstance.flush();
        }
        return sInstance;
    }
    public MyDatabaseHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
       this.mContext=context;

    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            db.execSQL(CREATE_TABLE);
        }catch (Exception ex){
            Toast.makeText(this.mContext,"Exception", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change to DATABASE_VERSION drops the table, so all stored logs are lost on upgrade.
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }

    public long insertCall(String time,int type,String content){
        SQLiteDatabase db= this.getWritableDatabase();
        ContentValues contentValues=new ContentValues();

        contentValues.put(LOG_TIME,time);
        // type is an int put in a TEXT column; SQLite stores it as text and getAllLog reads it
        // back with getInt.
        contentValues.put(LOG_TYPE,type);
        contentValues.put(LOG_TEXT,content);

        long id= db.insert(TABLE_NAME,null,contentValues);
        db.close();
        return id;

    }

    public List<LogHistory> getAllLog() {
        List<LogHistory> posts = new ArrayList<LogHistory>();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME + " ORDER BY Timestamp DESC", null);

        // A failure while mapping any row ends the loop, and the rows read so far are still
        // returned.
        try {
            if (cursor.moveToFirst()) {
                do {
                    LogHistory history = new LogHistory();
                    history.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ID))));
                    history.setType(cursor.getInt(cursor.getColumnIndex(LOG_TYPE)));
                    history.setTime(cursor.getString(cursor.getColumnIndex(LOG_TIME)));
                    history.setText(cursor.getString(cursor.getColumnIndex(LOG_TEXT)));
                    posts.add(history);
                } while(cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d("ContentValues", "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        System.out.println("Call LOg "+posts.size());
        return posts;
    }


    public void flush() {
        SQLiteDatabase db=this.getWritableDatabase();
        // The cutoff is a date with no time, compared as text against Timestamp. If today is day
        // D, a row from D-3 at 10:00 sorts after the bare D-3 string and stays, while every row
        // from D-4 is deleted.
        db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE Timestamp < date('now', 'start of day','-3 days') ");
        System.out.println("Method is called ");
    }

    public  void addLog(int type,String content) {
        // The pattern has day, abbreviated month and 24-hour time but no year, so this text can't
        // order entries.
        String time = new SimpleDateFormat("dd-MMM HH:mm ").format(new Date(System.currentTimeMillis()));
        insertCall(time,type,content);
    }

    public void delete(){

    }


}
