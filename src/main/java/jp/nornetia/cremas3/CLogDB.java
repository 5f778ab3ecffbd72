package jp.nornetia.cremas3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The consumelog table: one row per purchase on its way from the app store to the purchase
 * server. MainActivity's class comment tells what rstate means.
 */
public class CLogDB extends SQLiteOpenHelper {

    public CLogDB(Context context) {
        super(context, "consumelog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table consumelog ("
                + "_id integer primary key autoincrement, orderid text, productid text, itemdetail text,"
                + " itempurchase text, ptoken text, signature text, rescode integer, rstate integer,"
                + " pricemicro integer, currency text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
