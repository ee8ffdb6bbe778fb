/*
 * Maps MBBooking objects to the booking table, and handles the work that reaches other tables: a
 * delete also removes the booking's attribute links, and a copy duplicates the route through
 * MBRouteDBHandling and the links through MBAttributeDBHandling, all on the same DatabaseHandler.
 * Every read goes through query(), which orders by ascending id. Ids come from AUTOINCREMENT, so
 * that order is the order of insertion unless a caller reverses it.
 */
package digital.dispatch.mbsqldatabasev2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import digital.dispatch.mobilebooker.Util.Logger;

/** Reads and writes the booking table. */
public class MBBookingJobDBHandling {

    private final DatabaseHandler mDb;

    public MBBookingJobDBHandling(DatabaseHandler db) {
        mDb = db;
    }

    /** Inserts the booking and writes the new id (-1 on failure) into it. */
    public void addBookingJob(MBBooking booking) {
        // insert returns a long id, or -1 on failure, which is cast to int and stored on the
        // booking, so callers test id > 0 as copyBookingJob does.
        booking.id = (int) mDb.getWritableDatabase().insert("booking", null, values(booking));
    }

    public void updateBookingJob(MBBooking booking) {
        // A booking whose id is 0 or -1 matches no row, so nothing is updated.
        mDb.getWritableDatabase().update("booking", values(booking), "id = ?", DatabaseHandler.arg(booking.id));
    }

    /** Deletes the booking and its attribute links. Its route stays. */
    public void deleteBookingJobById(int id) {
        // booking_attribute rows are tied to the booking only by the bookingId value, with no
        // foreign key, so they are removed here explicitly.
        mDb.getWritableDatabase().delete("booking_attribute", "bookingId = ?", DatabaseHandler.arg(id));
        // A route row whose routeBookingLink points at this booking is not changed.
        mDb.getWritableDatabase().delete("booking", "id = ?", DatabaseHandler.arg(id));
    }

    /** Deletes every booking with that trip id. */
    public void deleteBookingJobByTripId(int tripId) {
        // query() has already read every row into a list and closed its cursor before the deletes
        // run. A booking and its copy from copyBookingJobByTripID share a trip id, so both are
        // deleted.
        for (MBBooking b : query("taxiRideID = ?", DatabaseHandler.arg(tripId))) {
            deleteBookingJobById(b.id);
        }
    }

    public List<MBBooking> getAllBookingJob() {
        return query(null, null);
    }

    /** Never null; newest first: the track list keeps the first few previous bookings and deletes the rest. */
    public List<MBBooking> getBookingJobByBookingType(int type) {
        List<MBBooking> list = query("bookingType = ?", DatabaseHandler.arg(type));
        // query() returns rows by ascending id; reversing the list makes the newest first, so ids
        // 3, 7, 9 are returned as 9, 7, 3.
        Collections.reverse(list);
        return list;
    }

    /** The oldest booking with that trip id, or null. */
    public MBBooking getBookingJobByTripID(int tripId) {
        // Rows are in ascending id order, so with several matches, such as a booking and its
        // copies, the first one stored is returned.
        List<MBBooking> list = query("taxiRideID = ?", DatabaseHandler.arg(tripId));
        return list.isEmpty() ? null : list.get(0);
    }

    private MBBooking getBookingJobById(int id) {
        List<MBBooking> list = query("id = ?", DatabaseHandler.arg(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores a copy of the booking with a copy of its route (MBRouteDBHandling.copyRoute) linked
     * both ways, and the same attribute links. Returns the copy, or null when the booking is
     * missing or an insert fails.
     */
    public MBBooking copyBookingJob(int id) {
        // query() builds a new object, so changing its routeLink and id below affects no caller's
        // object.
        MBBooking booking = getBookingJobById(id);
        if (booking == null) {
            return null;
        }
        MBRoute route = null;
        // With a routeLink of 0 there is no route to copy, and the copy is stored with routeLink
        // 0.
        if (booking.routeLink > 0) {
            route = new MBRouteDBHandling(mDb).copyRoute(booking.routeLink);
            if (route == null) {
                return null;
            }
            // The copy must point at the new route before it is inserted, so that the insert
            // writes the new link.
            booking.routeLink = route.id;
        }
        // This overwrites booking.id with the copy's new id; the parameter id still holds the
        // original id, which the attribute lookup below needs.
        addBookingJob(booking);
        if (booking.id <= 0) {
            return null;
        }
        if (route != null) {
            // copyRoute keeps the original booking's id in routeBookingLink, so it is rewritten
            // once the copy's id is known. For example, booking 5 with route 2 gives route copy 8,
            // still linked to 5; then booking copy 11 with routeLink 8; then route 8 is updated to
            // link to 11.
            route.routeBookingLink = booking.id;
            new MBRouteDBHandling(mDb).updateRoute(route);
        }
        MBAttributeDBHandling attrDb = new MBAttributeDBHandling(mDb);
        // Links are read from the original booking and their copied names are linked to the copy,
        // so this does not depend on the raw attribute list still holding those entries.
        for (MBAttribute attr : attrDb.getAttributesByBookingJobID(id)) {
            attrDb.link(booking.id, attr);
        }
        return booking;
    }

    /** copyBookingJob for the booking getBookingJobByTripID finds; null when there is none. */
    public MBBooking copyBookingJobByTripID(int tripId) {
        MBBooking booking = getBookingJobByTripID(tripId);
        // The copy keeps the same taxiRideID, so afterwards at least two bookings share this trip
        // id.
        return booking == null ? null : copyBookingJob(booking.id);
    }

    public void printAttrByJobId(int id) {
        List<MBAttribute> list = new MBAttributeDBHandling(mDb).getAttributesByBookingJobID(id);
        Logger.d("MBBooking", "booking " + id + " has " + list.size() + " attributes");
        for (MBAttribute attr : list) {
            attr.print();
        }
    }

    private List<MBBooking> query(String where, String[] args) {
        List<MBBooking> list = new ArrayList<MBBooking>();
        Cursor c = mDb.getWritableDatabase().query("booking", null, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                MBBooking b = new MBBooking();
                b.id = DatabaseHandler.num(c, "id");
                b.bookingType = DatabaseHandler.num(c, "bookingType");
                b.routeLink = DatabaseHandler.num(c, "routeLink");
                b.taxiRideID = DatabaseHandler.num(c, "taxiRideID");
                b.tripStatus = DatabaseHandler.num(c, "tripStatus");
                // Stored values replace the object defaults of 1 for asap, passengers and taxis.
                b.asap = DatabaseHandler.num(c, "asap");
                b.pickupTime = DatabaseHandler.str(c, "pickupTime");
                b.passengerName = DatabaseHandler.str(c, "passengerName");
                b.phoneNumber = DatabaseHandler.str(c, "phoneNumber");
                b.numberOfPassengers = DatabaseHandler.num(c, "numberOfPassengers");
                b.numTaxis = DatabaseHandler.num(c, "numTaxis");
                b.remarks = DatabaseHandler.str(c, "remarks");
                b.dispatchedCar = DatabaseHandler.str(c, "dispatchedCar");
                b.tripCreationTime = DatabaseHandler.str(c, "tripCreationTime");
                b.tripCompletionTime = DatabaseHandler.str(c, "tripCompletionTime");
                b.tripCancelledTime = DatabaseHandler.str(c, "tripCancelledTime");
                b.isUnknown = DatabaseHandler.num(c, "isUnknown");
                b.alreadyPaid = DatabaseHandler.num(c, "alreadyPaid");
                b.paidAmount = DatabaseHandler.str(c, "paidAmount");
                list.add(b);
            }
        } finally {
            // The finally block closes the cursor even if reading a column throws.
            c.close();
        }
        return list;
    }

    /**
     * id is left out, so an insert gets a new AUTOINCREMENT id and an update never changes the
     * key.
     */
    private static ContentValues values(MBBooking b) {
        ContentValues v = new ContentValues();
        v.put("bookingType", b.bookingType);
        v.put("routeLink", b.routeLink);
        v.put("taxiRideID", b.taxiRideID);
        v.put("tripStatus", b.tripStatus);
        v.put("asap", b.asap);
        v.put("pickupTime", b.pickupTime);
        v.put("passengerName", b.passengerName);
        v.put("phoneNumber", b.phoneNumber);
        v.put("numberOfPassengers", b.numberOfPassengers);
        v.put("numTaxis", b.numTaxis);
        v.put("remarks", b.remarks);
        v.put("dispatchedCar", b.dispatchedCar);
        v.put("tripCreationTime", b.tripCreationTime);
        v.put("tripCompletionTime", b.tripCompletionTime);
        v.put("tripCancelledTime", b.tripCancelledTime);
        v.put("isUnknown", b.isUnknown);
        v.put("alreadyPaid", b.alreadyPaid);
        v.put("paidAmount", b.paidAmount);
        return v;
    }
}
