package digital.dispatch.mbsqldatabasev2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw attribute definitions (table attribute) and the attributes linked to bookings (table
 * booking_attribute, which copies the names so a link survives a refresh of the raw list).
 */
public class MBAttributeDBHandling {

    private final DatabaseHandler mDb;

    public MBAttributeDBHandling(DatabaseHandler db) {
        mDb = db;
    }

    /** Stores a raw attribute definition. */
    public void addAttribute(MBAttribute attr) {
        ContentValues v = new ContentValues();
        v.put("longName", attr.longName);
        v.put("shortName", attr.shortName);
        mDb.getWritableDatabase().insert("attribute", null, v);
    }

    /** Removes every raw definition with these names. */
    public void deleteAttributeByContent(String longName, String shortName) {
        mDb.getWritableDatabase().delete("attribute", "longName = ? AND shortName = ?",
                new String[] { longName, shortName });
    }

    /** All raw definitions, in the order they were stored. */
    public List<MBAttribute> getRawAttributes() {
        return query("attribute", null, null);
    }

    /** Every stored attribute definition (the same set as getRawAttributes). */
    public List<MBAttribute> getAllAttributes() {
        return getRawAttributes();
    }

    /** Links the raw attribute with that id to the booking; nothing happens when it is missing. */
    public void linkAttributeToBookingJob(int rawAttrId, int bookingId) {
        List<MBAttribute> raw = query("attribute", "id = ?", DatabaseHandler.arg(rawAttrId));
        if (!raw.isEmpty()) {
            link(bookingId, raw.get(0));
        }
    }

    void link(int bookingId, MBAttribute attr) {
        ContentValues v = new ContentValues();
        v.put("bookingId", bookingId);
        v.put("longName", attr.longName);
        v.put("shortName", attr.shortName);
        mDb.getWritableDatabase().insert("booking_attribute", null, v);
    }

    /** The attributes linked to the booking; never null. */
    public List<MBAttribute> getAttributesByBookingJobID(int bookingId) {
        return query("booking_attribute", "bookingId = ?", DatabaseHandler.arg(bookingId));
    }

    /** Removes one link, as returned by getAttributesByBookingJobID. */
    public void deleteAttribute(MBAttribute attr) {
        mDb.getWritableDatabase().delete("booking_attribute", "id = ?", DatabaseHandler.arg(attr.id));
    }

    private List<MBAttribute> query(String table, String where, String[] args) {
        List<MBAttribute> list = new ArrayList<MBAttribute>();
        Cursor c = mDb.getWritableDatabase().query(table, null, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                MBAttribute a = new MBAttribute(DatabaseHandler.str(c, "longName"),
                        DatabaseHandler.str(c, "shortName"));
                a.id = DatabaseHandler.num(c, "id");
                list.add(a);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
