/*
 * Stores calibration results as rows of luminosity, warning and danger thresholds in a SQLite
 * table and reads back only the newest row. Each save inserts a new row, so rows accumulate and
 * the getters always see the one with the highest _id. The presence of any row is what counts as
 * calibrated. The writable database is opened once in the constructor and kept for the object's
 * lifetime.
 */
package radiation.camera.aw350.radiationcamera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CalibrationDatabase {

    private static final String TAG = CalibrationDatabase.class.getSimpleName();

    public static final String LUM_TABLE = "Luminosity";
    public static final String LUM_ID = "_id";
    public static final String LUM_THRESHOLD = "threshold";
    public static final String LUM_WARNING = "warning";
    public static final String LUM_DANGER = "danger";

    private SQLiteDatabase database;
    private CalibrationDatabaseHelper dbHelper;

    public CalibrationDatabase(Context context) {
        dbHelper = new CalibrationDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * This method attempts to write the device's luminosity threshold, along with
     * warning and danger thresholds into the application's database.
     *
     * @param threshold     threshold for what is considered a strong luminosity
     * @param wThreshold    warning threshold above background radiation
     * @param dThreshold    threshold for what is considered a dangerous level
     * @return              always false
     */
    public boolean saveThresholds(int threshold, int wThreshold, int dThreshold) {
        ContentValues values = new ContentValues();
        values.put(LUM_THRESHOLD, threshold);
        values.put(LUM_WARNING, wThreshold);
        values.put(LUM_DANGER, dThreshold);
        // Adds a row rather than replacing one. The new, higher _id makes it the row every getter
        // reads next.
        database.insert(LUM_TABLE, null, values);

        return false;
    }

    /**
     * This method returns the saved luminosity threshold value to the caller.
     *
     * @return lum_threshold    luminosity threshold value
     */
    public int getLuminosityThreshold() {
        // Returns -1 when the table is empty. BackgroundCamera calls these getters only after
        // getCalibrationState returned true.
        Cursor cursor = selectRecords();

        if (cursor != null && cursor.getCount() > 0) {
            // selectRecords already limits the cursor to the single newest row, so moveToLast
            // lands on that row.
            cursor.moveToLast();
            // The int column is read as a string and then parsed, so a stored 37 comes back as
            // "37" and then 37.
            int lum_threshold = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(LUM_THRESHOLD)));
            cursor.close();
            return lum_threshold;
        }
        else {
            if (cursor != null) {cursor.close();}
            return -1;
        }
    }

    /**
     * This method returns the saved warning threshold value to the caller.
     *
     * @return lum_warning    warning threshold value
     */
    public int getWarningThreshold() {
        Cursor cursor = selectRecords();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            int lum_warning = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(LUM_WARNING)));
            cursor.close();
            return lum_warning;
        }
        else {
            if (cursor != null) {cursor.close();}
            return -1;
        }
    }

    /**
     * This method returns the saved danger threshold value to the caller.
     *
     * @return lum_danger    danger threshold value
     */
    public int getDangerThreshold() {
        Cursor cursor = selectRecords();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            int lum_danger = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(LUM_DANGER)));
            cursor.close();
            return lum_danger;
        }
        else {
            if (cursor != null) {cursor.close();}
            return -1;
        }
    }

    /**
     * This method returns the saved calibration state of the device to the caller.
     *
     * @return boolean value representing device's calibration state
     */
    public boolean getCalibrationState() {
        // True as soon as one row exists, whatever its values.
        Cursor cursor = selectRecords();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        else {
            if (cursor != null) {cursor.close();}
            return false;
        }
    }

    /**
     * This method takes the most recently added record from the database
     * and returns it to the caller.
     *
     * @return mCursor query for database objects
     */
    public Cursor selectRecords() {
        String[] cols = new String[] {LUM_ID, LUM_THRESHOLD, LUM_WARNING, LUM_DANGER};

        // distinct is true, there is no filter, rows are ordered by _id descending and the limit
        // is "1", so the cursor holds at most the most recent row.
        Cursor mCursor = database.query(true, LUM_TABLE, cols, null,
                null, null, null, LUM_ID + " DESC", "1");
        return mCursor;
    }

}
