package digital.dispatch.mbsqldatabasev2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Every instance opens the same file, so several can be open at once; SQLite
 * serialises their writes. The DBHandling classes take one and use its connection.
 * Ids come from AUTOINCREMENT, so a deleted id is never handed out again (ids are kept in
 * preferences and links).
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    static final String DB_NAME = "mobilebooker.db";
    private static final int DB_VERSION = 1;

    public DatabaseHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS: two handlers opening a new file at the same moment may both get here.
        String create = "CREATE TABLE IF NOT EXISTS ";
        String key = " (id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        db.execSQL(create + "address" + key + "unit TEXT, houseNumber TEXT, streetName TEXT,"
                + " district TEXT, landmark TEXT, postal TEXT, country TEXT, latitude TEXT,"
                + " longitude TEXT)");
        db.execSQL(create + "route" + key + "pickupAddrLink INTEGER, dropoffAddrLink INTEGER,"
                + " routeBookingLink INTEGER, favorite INTEGER)");
        db.execSQL(create + "booking" + key + "bookingType INTEGER, routeLink INTEGER,"
                + " taxiRideID INTEGER, tripStatus INTEGER, asap INTEGER, pickupTime TEXT,"
                + " passengerName TEXT, phoneNumber TEXT, numberOfPassengers INTEGER,"
                + " numTaxis INTEGER, remarks TEXT, dispatchedCar TEXT, tripCreationTime TEXT,"
                + " tripCompletionTime TEXT, tripCancelledTime TEXT, isUnknown INTEGER,"
                + " alreadyPaid INTEGER, paidAmount TEXT)");
        // raw attribute definitions from the server
        db.execSQL(create + "attribute" + key + "longName TEXT, shortName TEXT)");
        // attributes chosen for a booking; the names are copied so a link outlives a refresh of
        // the raw list
        db.execSQL(create + "booking_attribute" + key + "bookingId INTEGER, longName TEXT,"
                + " shortName TEXT)");
        db.execSQL(create + "credit_card" + key + "cardNumber TEXT, cardBrand TEXT,"
                + " nickname TEXT, token TEXT, expiry TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }

    static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    static String[] arg(int value) {
        return new String[] { String.valueOf(value) };
    }
}
