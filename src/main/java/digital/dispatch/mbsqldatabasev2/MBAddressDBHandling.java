/*
 * Maps MBAddress objects to and from the address table through the DatabaseHandler it is given,
 * fetching the database from that handler on each call. Both writes go through values(), which
 * covers every column except id, so an insert lets AUTOINCREMENT choose the id and an update uses
 * addr.id only as its key. A read builds a new MBAddress field by field from the cursor.
 */
package digital.dispatch.mbsqldatabasev2;

import android.content.ContentValues;
import android.database.Cursor;

/** Reads and writes the address table. */
public class MBAddressDBHandling {

    private final DatabaseHandler mDb;

    public MBAddressDBHandling(DatabaseHandler db) {
        mDb = db;
    }

    /** Inserts the address and returns its new id, or -1 on failure. The object keeps its own id. */
    public int addAddress(MBAddress addr) {
        // insert returns a long row id, or -1 on failure, which is cast to int. Because values()
        // leaves out id, inserting an object that was read from another row makes a new row;
        // MBRouteDBHandling.copyAddress relies on this.
        return (int) mDb.getWritableDatabase().insert("address", null, values(addr));
    }

    /** Rewrites the row with the address's id. */
    public void updateAddress(MBAddress addr) {
        // An id that matches no row, such as 0 on an address never read back from the table,
        // updates nothing and raises no error.
        mDb.getWritableDatabase().update("address", values(addr), "id = ?", DatabaseHandler.arg(addr.id));
    }

    public void deleteAddressById(int id) {
        // Routes that point at this id are not changed, so for them getAddressById returns null
        // afterwards.
        mDb.getWritableDatabase().delete("address", "id = ?", DatabaseHandler.arg(id));
    }

    /** The address with that id, or null (also for id 0). */
    public MBAddress getAddressById(int id) {
        Cursor c = mDb.getWritableDatabase().query("address", null, "id = ?",
                DatabaseHandler.arg(id), null, null, null);
        try {
            // id is the primary key, so the cursor holds at most one row.
            if (!c.moveToFirst()) {
                return null;
            }
            MBAddress a = new MBAddress();
            a.id = DatabaseHandler.num(c, "id");
            a.unit = DatabaseHandler.str(c, "unit");
            a.houseNumber = DatabaseHandler.str(c, "houseNumber");
            a.streetName = DatabaseHandler.str(c, "streetName");
            a.district = DatabaseHandler.str(c, "district");
            a.landmark = DatabaseHandler.str(c, "landmark");
            a.postal = DatabaseHandler.str(c, "postal");
            a.country = DatabaseHandler.str(c, "country");
            a.latitude = DatabaseHandler.str(c, "latitude");
            a.longitude = DatabaseHandler.str(c, "longitude");
            return a;
        } finally {
            // The finally block also closes the cursor on the early null return.
            c.close();
        }
    }

    /**
     * Null fields are stored as SQL NULL, and str() reads them back as null.
     */
    private static ContentValues values(MBAddress a) {
        ContentValues v = new ContentValues();
        v.put("unit", a.unit);
        v.put("houseNumber", a.houseNumber);
        v.put("streetName", a.streetName);
        v.put("district", a.district);
        v.put("landmark", a.landmark);
        v.put("postal", a.postal);
        v.put("country", a.country);
        v.put("latitude", a.latitude);
        v.put("longitude", a.longitude);
        return v;
    }
}
