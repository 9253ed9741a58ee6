/*
 * Keeps the screen's settings in a SQLite file through SQLiteOpenHelper, in two tables created
 * together on first use. open must be called before any other method, since every query and write
 * goes through db, which only open sets. Callers read with getPositions and getUnits, write a
 * first row with the insert methods, and change it later with the update methods, all keyed by the
 * same id.
 */
package com.dorveren.real.time.thermometer.premium;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Settings rows, keyed by id (the screen uses row 0): the readout positions, and the temperature
 * unit, pressure unit and animation flag.
 */
public class SettingsDatabase extends SQLiteOpenHelper {

    static final String POSITIONS = "positions";
    static final String UNITS = "units";

    /**
     * Null until open is called, so every other method throws NullPointerException before then.
     */
    SQLiteDatabase db;

    public SettingsDatabase(Context context) {
        // A null cursor factory gives the default cursors; onUpgrade runs only when this version
        // number is raised above the one stored in the file.
        super(context, "settings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when settings.db does not yet exist, so both tables always appear together;
        // coordinates are REAL columns and units INTEGER.
        db.execSQL("CREATE TABLE " + POSITIONS + " (_id INTEGER PRIMARY KEY, x_pos_t REAL, y_pos_t REAL,"
                + " x_pos_p REAL, y_pos_p REAL, x_pos_h REAL, y_pos_h REAL)");
        db.execSQL("CREATE TABLE " + UNITS + " (_id INTEGER PRIMARY KEY, temp_type INTEGER,"
                + " press_type INTEGER, anims INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /**
     * The cursor is empty when no row has this id, so callers check moveToFirst before reading a
     * column.
     */
    public Cursor getPositions(int id) {
        return db.query(POSITIONS, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * Coordinates arrive as strings but land in REAL columns, where SQLite's type affinity stores
     * numeric text as a number; for example "120.5" is read back by getFloat as 120.5.
     */
    public void insertPositions(int id, String tempX, String tempY, String pressureX, String pressureY,
                                String humidityX, String humidityY) {
        ContentValues values = positions(tempX, tempY, pressureX, pressureY, humidityX, humidityY);
        values.put("_id", id);
        // insert returns -1 and writes nothing when a row with this id already exists, so a second
        // call for the same id keeps the first row.
        db.insert(POSITIONS, null, values);
    }

    public void updatePositions(int id, String tempX, String tempY, String pressureX, String pressureY,
                                String humidityX, String humidityY) {
        // Rewrites all six coordinates of the row; an id with no row changes nothing.
        update(POSITIONS, id, positions(tempX, tempY, pressureX, pressureY, humidityX, humidityY));
    }

    public Cursor getUnits(int id) {
        return db.query(UNITS, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * The three values go in as given, with no range check; as with positions, a second insert for
     * an existing id writes nothing.
     */
    public void insertUnits(int id, int tempUnit, int pressureUnit, int anims) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("temp_type", tempUnit);
        values.put("press_type", pressureUnit);
        values.put("anims", anims);
        db.insert(UNITS, null, values);
    }

    /**
     * Each single-unit update changes only its column and leaves the other two as they are.
     */
    public void updateTempUnit(int id, int tempUnit) {
        updateUnit(id, "temp_type", tempUnit);
    }

    public void updatePressureUnit(int id, int pressureUnit) {
        updateUnit(id, "press_type", pressureUnit);
    }

    public void updateAnims(int id, int anims) {
        updateUnit(id, "anims", anims);
    }

    /** Empties both tables, so the next onCreate of the screen writes fresh default rows. */
    public void reset() {
        // With no where clause, delete removes every row of each table; the tables and their
        // columns remain.
        db.delete(POSITIONS, null, null);
        db.delete(UNITS, null, null);
    }

    private void updateUnit(int id, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        update(UNITS, id, values);
    }

    /**
     * The id is passed as a bound argument rather than being pasted into the SQL text.
     */
    private void update(String table, int id, ContentValues values) {
        db.update(table, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Shared by insert and update so both write the same six column names; only insertPositions
     * adds _id.
     */
    private static ContentValues positions(String tempX, String tempY, String pressureX, String pressureY,
                                           String humidityX, String humidityY) {
        ContentValues values = new ContentValues();
        values.put("x_pos_t", tempX);
        values.put("y_pos_t", tempY);
        values.put("x_pos_p", pressureX);
        values.put("y_pos_p", pressureY);
        values.put("x_pos_h", humidityX);
        values.put("y_pos_h", humidityY);
        return values;
    }
}
