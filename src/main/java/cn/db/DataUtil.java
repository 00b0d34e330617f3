/*
 * Stores and reads the signed-in user, the city list and the user's cars in the local SQLite
 * database through static methods. Each method builds its own SQLiteHelper, opens a readable or
 * writable database, runs one query or write, then closes the cursor and database before
 * returning. The bulk loaders addCityList and addAllCar empty their table first, then insert row
 * by row, and each insert opens and closes its own connection. addUser also clears car_user before
 * inserting, so after it runs the table holds only the new row. Readers map columns by name into
 * User, City and MyCar objects and return null or an empty list when nothing matches.
 */
package cn.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.car.carhelp.bean.City;
import com.car.carhelp.bean.MyCar;
import com.car.carhelp.bean.User;
import com.car.carhelp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有的SQL操作类<br>
 * 外部只需要调用相关的管理方法，不需要了解数据表的具体结构
 */
public class DataUtil {
    /**
     * Returns the first car_user row as a User, or null when context is null or the table is
     * empty; because addUser clears the table before inserting, that first row is the one saved
     * last.
     */
    public static final User findCurrentUser(final Context context) {
        User u = null;
        if (context != null) {
            SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase();
            Cursor c = db.query(SQLiteHelper.CAR_USER, null, null, null, null, null, null);
            // moveToFirst is false on an empty table, so u stays null and the method returns null.
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndexOrThrow("id"));
                String phone = c.getString(c.getColumnIndexOrThrow("phone"));
                String token = c.getString(c.getColumnIndexOrThrow("token"));
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                String usertype = c.getString(c.getColumnIndexOrThrow("type"));
                String companyid = c.getString(c.getColumnIndexOrThrow("companyid"));
                String rangtype = c.getString(c.getColumnIndexOrThrow("rangtype"));
                String faceimgurl = c.getString(c.getColumnIndexOrThrow("faceimgurl"));
                String password = c.getString(c.getColumnIndexOrThrow("password"));
                String xpartsid = c.getString(c.getColumnIndexOrThrow("xpartsid"));
                String uid = c.getString(c.getColumnIndexOrThrow("uid"));
                // The argument order differs from the column order (password third, uid before
                // xpartsid), so it must track the User constructor's parameter order exactly.
                u = new User(id, phone, password, token, name, usertype, companyid, rangtype, faceimgurl, uid,
                        xpartsid);
            }
            // The cursor and database are closed inside the null check because they are only
            // opened there.
            c.close();
            db.close();
        }
        return u;
    }

    /**
     * 保存当前用户，先清除已有用户
     */
    public static final void addUser(final Context context, final User user) {
        // A null user is ignored entirely, so the existing stored user is kept rather than
        // cleared.
        if (user != null) {
            // Clearing first keeps the insert from colliding with an earlier row on the id primary
            // key.
            clearCurrentUser(context);
            SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", user.id);
            // The User field mobile is stored in the phone column, which findCurrentUser reads
            // back as the phone value.
            values.put("phone", user.mobile);
            values.put("token", user.token);
            values.put("name", user.name);
            values.put("type", user.type);
            values.put("companyid", user.companyid);
            values.put("rangtype", user.rangtype);
            values.put("faceimgurl", user.faceimgurl);
            values.put("password", user.password);
            values.put("uid", user.uid);
            values.put("xpartsid",user.xpartsid);
            db.insert(SQLiteHelper.CAR_USER, null, values);
            db.close();
        }
    }

    /**
     * A null token does nothing; otherwise the row whose id matches is updated, and an unknown id
     * changes zero rows without an error.
     */
    public static final void alterUserToken(final Context context, final String id, final String etTokenNew) {
        if (etTokenNew != null) {
            SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("token", etTokenNew);
            db.update(SQLiteHelper.CAR_USER, values, "id=?", new String[] { id });
            db.close();
        }
    }

    public static final void alterUserInfo(final Context context, final String id, final String name,
            final String url, final String etcompanyname) {
        // 不能全部为空
        if (name == null && url == null && etcompanyname == null) {
            // When all three values are null there is nothing to change, so no database is opened.
            return;
        }
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Null fields are left out of values, so update keeps those columns as they were.
        if (name != null) {
            values.put("name", name);
        }
        if (url != null) {
            values.put("faceimgurl", url);
        }
        db.update(SQLiteHelper.CAR_USER, values, "id=?", new String[] { id });
        db.close();
    }

    /**
     * A null where clause deletes every row, leaving no current user for findCurrentUser.
     */
    public static final void clearCurrentUser(final Context context) {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        db.delete(SQLiteHelper.CAR_USER, null, null);
        db.close();
    }

    public static final void addCityList(final Context context, final List<City> cities) {
        // The table is emptied even when cities is null or empty, so passing null clears the
        // stored city list.
        deleteCity(context);
        if (cities != null && cities.size() > 0) {
            for (City city : cities) {
                addCity(context, city);
            }
        }
    }

    /**
     * Each call opens and closes its own writable database, so addCityList opens one connection
     * per city.
     */
    public static final void addCity(final Context context, final City city) {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        // 然后把数据插入到表中
        db.execSQL("insert into " + SQLiteHelper.CITY + " values(?,?)",
                new Object[] { city.getCode(), city.getName() });
        db.close();
    }

    /**
     * 清空City
     */
    public static final void deleteCity(final Context context) {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        db.delete(SQLiteHelper.CITY, null, null);
        db.close();
    }

    public static final List<City> findAllCity(final Context context) {
        SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase();
        // The list is created before querying, so an empty table yields an empty list, never null.
        List<City> cities = new ArrayList<City>();
        Cursor c = db.query(SQLiteHelper.CITY, null, null, null, null, null, null);
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndexOrThrow("name"));
            String code = c.getString(c.getColumnIndexOrThrow("code"));
            // The City constructor takes name first and code second, the reverse of the table's
            // column order.
            City city = new City(name, code);
            cities.add(city);
        }
        c.close();
        db.close();
        return cities;
    }

    /**
     * 初始化用户车辆列表
     */
    public static void addAllCar(Context context, List<MyCar> cars) {
        // As with cities, the table is cleared before the null check, so a null or empty list
        // leaves no cars stored.
        clearCar(context);
        if (cars != null && cars.size() > 0) {
            for (MyCar car : cars) {
                addCar(context, car);
            }
        }
    }

    /**
     * Uses insert, not replace, so a car whose id already exists violates the primary key;
     * SQLiteDatabase.insert then returns -1 instead of throwing.
     */
    public static void addCar(Context context, MyCar car) {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        // 插入数据
        ContentValues values = new ContentValues();
        values.put("id", car.id);
        values.put("modelname", car.modelname);
        values.put("defaultimgurl", car.defaultimgurl);
        values.put("mileage", car.mileage);
        values.put("aboardtime", car.aboardtime);
        values.put("carlicence", car.carlicence);
        values.put("engineno", car.engineno);
        values.put("carframe", car.carframe);
        db.insert(SQLiteHelper.CAR, null, values);
        db.close();
    }

    /**
     * 返回最后一个车辆的id，没有车辆时返回空字符串
     */
    public static String lastCarId(Context context) {
        // Empty string is the no-car result, so callers test for emptiness rather than null.
        String carid = "";
        List<MyCar> cars = findAllCar(context);
        if (cars != null && cars.size() > 0) {
            // The last element of findAllCar's list is taken, and since that query has no ORDER
            // BY, which car counts as last depends on the row order SQLite returns.
            MyCar car = cars.get(cars.size() - 1);
            carid = car.id;
        }
        return carid;
    }

    public static void deleteCar(Context context, String carId) {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        // Deletes the row whose id matches carId; an id with no match leaves the table unchanged.
        db.delete(SQLiteHelper.CAR, "id=?", new String[] { carId });
        db.close();
    }

    public static void clearCar(Context context) {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        db.delete(SQLiteHelper.CAR, null, null);
        db.close();
    }

    /**
     * 修改车辆信息
     */
    public static void updateCar(Context context, MyCar car) {
        SQLiteDatabase db = new SQLiteHelper(context).getWritableDatabase();
        // 修改数据
        ContentValues values = new ContentValues();
        // Fields that StringUtil.isEmpty rejects are skipped, so this method cannot blank a
        // column; for example a car with only mileage "12000" set updates mileage alone and keeps
        // the other columns.
        if (!StringUtil.isEmpty(car.mileage)) {
            values.put("mileage", car.mileage);
        }
        if (!StringUtil.isEmpty(car.carlicence)) {
            values.put("carlicence", car.carlicence);
        }
        if (!StringUtil.isEmpty(car.modelname)) {
            values.put("modelname", car.modelname);
        }
        if (!StringUtil.isEmpty(car.defaultimgurl)) {
            values.put("defaultimgurl", car.defaultimgurl);
        }
        if (!StringUtil.isEmpty(car.aboardtime)) {
            values.put("aboardtime", car.aboardtime);
        }
        if (!StringUtil.isEmpty(car.carframe)) {
            values.put("carframe", car.carframe);
        }
        if (!StringUtil.isEmpty(car.engineno)) {
            values.put("engineno", car.engineno);
        }
        // The row is chosen by car.id, so that field must hold the id of an existing stored car.
        db.update(SQLiteHelper.CAR, values, "id=?", new String[] { car.id });
        db.close();
    }

    /**
     * 通过carid查询出来车辆信息
     */
    public static final MyCar findCarByCarId(final Context context, final String carId) {
        MyCar car = null;
        // A carId that StringUtil.isEmpty rejects returns null without opening the database.
        if (!StringUtil.isEmpty(carId)) {
            SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase();
            Cursor c = db.query(SQLiteHelper.CAR, null, "id=?", new String[] { carId }, null, null, null);
            // Because id is the primary key, at most one row matches, so only the first is read.
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndexOrThrow("id"));
                String modelname = c.getString(c.getColumnIndexOrThrow("modelname"));
                String defaultimgurl = c.getString(c.getColumnIndexOrThrow("defaultimgurl"));
                String mileage = c.getString(c.getColumnIndexOrThrow("mileage"));
                String aboardtime = c.getString(c.getColumnIndexOrThrow("aboardtime"));
                String carlicence = c.getString(c.getColumnIndexOrThrow("carlicence"));
                String engineno = c.getString(c.getColumnIndexOrThrow("engineno"));
                String carframe = c.getString(c.getColumnIndexOrThrow("carframe"));
                car = new MyCar(id, modelname, defaultimgurl, mileage, aboardtime, carlicence, carframe, engineno);
            }
            c.close();
            db.close();
        }
        return car;
    }

    /**
     * Returns every car row in the order the unordered query yields, or an empty list when there
     * are none; lastCarId depends on this order.
     */
    public static final List<MyCar> findAllCar(final Context context) {
        SQLiteDatabase db = new SQLiteHelper(context).getReadableDatabase();
        List<MyCar> list = new ArrayList<MyCar>();
        Cursor c = db.query(SQLiteHelper.CAR, null, null, null, null, null, null);
        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndexOrThrow("id"));
            String modelname = c.getString(c.getColumnIndexOrThrow("modelname"));
            String defaultimgurl = c.getString(c.getColumnIndexOrThrow("defaultimgurl"));
            String mileage = c.getString(c.getColumnIndexOrThrow("mileage"));
            String aboardtime = c.getString(c.getColumnIndexOrThrow("aboardtime"));
            String carlicence = c.getString(c.getColumnIndexOrThrow("carlicence"));
            String carframe = c.getString(c.getColumnIndexOrThrow("carframe"));
            String engineno = c.getString(c.getColumnIndexOrThrow("engineno"));
            // Same column-to-constructor mapping as findCarByCarId, with carframe passed before
            // engineno.
            MyCar car = new MyCar(id, modelname, defaultimgurl, mileage, aboardtime, carlicence, carframe, engineno);
            list.add(car);
        }
        c.close();
        db.close();
        return list;
    }
}
