/*
 * Defines the carhelp.db schema of five tables and hands it to Android's SQLiteOpenHelper.
 * SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade when the stored
 * version is older than DATABASE_VERSION. The public table-name constants are what DataUtil passes
 * to its queries. An upgrade drops every table and recreates it, so all stored data is lost.
 */
package cn.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    // 定义去创建表格的SQL语句 car_user
    private static final String CREATE_CARHELP_CARUSER = "create table car_user("
            + "id varchar not null primary key,"
            + "token varchar," +
            "name varchar," +
            "type varchar," +
            "companyid varchar," +
            "rangtype varchar," +
            "password varchar," +
            "uid varchar," +
            "faceimgurl varchar," +
            "xpartsid varchar," +
            "phone varchar null)";

    // 定义去创建表格city的SQL语句
    private static final String CREATE_CARHELP_CITY = "create table city("
            + "code varchar not null primary key,"
            + "name varchar)";

    // 定义去创建表格classIfies的SQL语句
    private static final String CREATE_CARHELP_SERVER_CLASSIFIES = "create table classIfies("
            + "id varchar not null primary key,"
            + "code varchar,"
            + "name varchar)";
    // 定义去创建表格car的SQL语句
    private static final String CREATE_CARHELP_CAR = "create table car("
            + "id varchar not null primary key,"
            + "modelname varchar,"
            + "defaultimgurl varchar,"
            + "mileage varchar,"
            + "carlicence varchar,"
            + "vinno varchar,"
            + "engineno varchar,"
            + "carframe varchar,"
            + "aboardtime varchar null)";

    // 定义去创建表格record的SQL语句
    private static final String CREATE_RECORD = "create table record("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "keywords TEXT)";

    /**
     * These names must equal the table names written in the create statements above, or queries
     * and drops will target missing tables.
     */
    public static final String CAR_USER = "car_user";
    public static final String CAR = "car";
    public static final String CLASSIFIES = "classIfies";
    public static final String CITY = "city";
    public static final String RECORD = "record";

    public static final String DROP_Car_User = "drop table if exists " + CAR_USER;
    public static final String DROP_Car = "drop table if exists " + CAR;
    public static final String DROP_CLASSIFIES = "drop table if exists " + CLASSIFIES;
    public static final String DROP_CITY = "drop table if exists " + CITY;
    public static final String DROP_RECORD = "drop table if exists " + RECORD;

    private static final String DATABASE_NAME = "carhelp.db";

    /**
     * Raising this number makes existing installs run onUpgrade on their next open, which wipes
     * every table.
     */
    private static final int DATABASE_VERSION = 5;

    public SQLiteHelper(Context context) {
        // A null cursor factory selects the default cursor; the file is only opened when
        // getReadableDatabase or getWritableDatabase is first called.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables have no foreign keys between them, so the creation order has no effect.
        db.execSQL(CREATE_CARHELP_CARUSER);
        db.execSQL(CREATE_CARHELP_CITY);
        db.execSQL(CREATE_CARHELP_SERVER_CLASSIFIES);
        db.execSQL(CREATE_CARHELP_CAR);
        db.execSQL(CREATE_RECORD);
    }

    /**
     * 版本升级时删除所有表并重新创建
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The framework only calls onUpgrade when the new version is higher, so this check holds
        // for every framework call.
        if (newVersion > oldVersion) {
            db.execSQL(DROP_Car_User);
            db.execSQL(DROP_Car);
            db.execSQL(DROP_CLASSIFIES);
            db.execSQL(DROP_CITY);
            db.execSQL(DROP_RECORD);
            // onCreate is reused so the rebuilt schema always matches a fresh install.
            this.onCreate(db);
        }
    }

}
