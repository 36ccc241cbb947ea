/*
 * Opens the CalibrationDB SQLite file and creates the Luminosity table on first use, with an
 * integer primary key _id and three non-null int threshold columns. When DATABASE_VERSION is
 * raised above the stored version, onUpgrade drops the table and recreates it empty. All saved
 * calibrations are then lost, and the service goes back to needing calibration.
 */
package radiation.camera.aw350.radiationcamera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CalibrationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "CalibrationDB";
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + CalibrationDatabase.LUM_TABLE
            + " ( " + CalibrationDatabase.LUM_ID
            + " integer primary key,"
            + CalibrationDatabase.LUM_THRESHOLD
            + " int not null,"
            + CalibrationDatabase.LUM_WARNING
            + " int not null, "
            + CalibrationDatabase.LUM_DANGER
            + " int not null);";

    public CalibrationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + CalibrationDatabase.LUM_TABLE);
        onCreate(db);
    }

}
