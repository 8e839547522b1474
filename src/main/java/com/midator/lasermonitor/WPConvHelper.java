/*
 * Opens the local SQLite database and, when it is first created, builds one table with per-channel
 * conversion parameters: baseline, left and right bounds, an expression text, a raw wavelength and
 * a wavelength.
 */
package com.midator.lasermonitor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WPConvHelper extends SQLiteOpenHelper {

    private static final String name = "lpconv";
    private static final int version = 1;

    public WPConvHelper(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase pDB) {
        String SqlProcesscode = "CREATE TABLE phyConv (" +
                "id integer primary key, " +    //唯一标识
                "chnl integer, " +    //参数[通道]
                "w0 integer, " +        //参数[基线]
                "wMin integer, " +    //参数[左界线]
                "wMax integer, " +    //参数[右界线]
                "eval text, " +    //函数表达式
                "quote integer, " +    //原始波长
                "wl integer)";        //波长(by pm)
        // SQLiteOpenHelper calls onCreate only when the database file does not yet exist, so this
        // table is built once per install.
        pDB.execSQL(SqlProcesscode);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
