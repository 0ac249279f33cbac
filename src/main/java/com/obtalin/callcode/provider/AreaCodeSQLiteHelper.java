package com.obtalin.callcode.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Area codes by country code. Each cursor is returned on its first row.
 */
public class AreaCodeSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "areacodes.db";
    private static final int DATABASE_VERSION = 1;

    public AreaCodeSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // OverlayService reads the columns by index in this order.
        db.execSQL("CREATE TABLE area_codes (area_code TEXT, city TEXT, county TEXT, state TEXT,"
                + " country TEXT, country_code TEXT, zone_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every row of the country, its area codes among them. */
    public Cursor getCountry(String countryCode) {
        return first(getReadableDatabase().rawQuery(
                "SELECT * FROM area_codes WHERE country_code = ?", new String[]{countryCode}));
    }

    public Cursor getAreaCodeDetails(String countryCode, String areaCode) {
        return first(getReadableDatabase().rawQuery(
                "SELECT * FROM area_codes WHERE country_code = ? AND area_code = ?",
                new String[]{countryCode, areaCode}));
    }

    private static Cursor first(Cursor cursor) {
        cursor.moveToFirst();
        return cursor;
    }
}
