package digital.dispatch.mbsqldatabasev2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the route table. */
public class MBRouteDBHandling {

    private final DatabaseHandler mDb;

    public MBRouteDBHandling(DatabaseHandler db) {
        mDb = db;
    }

    /** Inserts the route and returns its new id, or -1 on failure. The object keeps its own id. */
    public int addRoute(MBRoute route) {
        return (int) mDb.getWritableDatabase().insert("route", null, values(route));
    }

    public void updateRoute(MBRoute route) {
        mDb.getWritableDatabase().update("route", values(route), "id = ?", DatabaseHandler.arg(route.id));
    }

    public void deleteRouteById(int id) {
        mDb.getWritableDatabase().delete("route", "id = ?", DatabaseHandler.arg(id));
    }

    /** The route with that id, or null (also for id 0). */
    public MBRoute getRouteById(int id) {
        List<MBRoute> list = query("id = ?", DatabaseHandler.arg(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<MBRoute> getAllRoute() {
        return query(null, null);
    }

    public List<MBRoute> getAllFavoriteRoutes() {
        return query("favorite = 1", null);
    }

    /**
     * Stores a copy of the route with copies of its two addresses, so that editing either route's
     * addresses in place leaves the other as it was. Other fields are copied as they are. Returns
     * the copy with its new id, or null when the route is missing or an insert fails.
     */
    public MBRoute copyRoute(int id) {
        MBRoute route = getRouteById(id);
        if (route == null) {
            return null;
        }
        MBAddressDBHandling addrDb = new MBAddressDBHandling(mDb);
        route.pickupAddrLink = copyAddress(addrDb, route.pickupAddrLink);
        route.dropoffAddrLink = copyAddress(addrDb, route.dropoffAddrLink);
        if (route.pickupAddrLink < 0 || route.dropoffAddrLink < 0) {
            return null;
        }
        route.id = addRoute(route);
        return route.id > 0 ? route : null;
    }

    /** Id of a new copy of the address, 0 when there is none to copy, -1 on failure. */
    private static int copyAddress(MBAddressDBHandling addrDb, int id) {
        MBAddress addr = id > 0 ? addrDb.getAddressById(id) : null;
        return addr == null ? 0 : addrDb.addAddress(addr);
    }

    /**
     * True when a favourite route has the same pickup address as this route and the same drop-off
     * address, or like this route no drop-off. Addresses are compared by content (MBAddress.compareAddr).
     */
    public boolean isRouteDuplicateInFavorite(MBRoute route) {
        MBAddressDBHandling addrDb = new MBAddressDBHandling(mDb);
        MBAddress pickup = addrDb.getAddressById(route.pickupAddrLink);
        MBAddress dropoff = addrDb.getAddressById(route.dropoffAddrLink);
        for (MBRoute fav : getAllFavoriteRoutes()) {
            if (sameAddress(pickup, addrDb.getAddressById(fav.pickupAddrLink))
                    && sameAddress(dropoff, addrDb.getAddressById(fav.dropoffAddrLink))) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameAddress(MBAddress a, MBAddress b) {
        return a == null ? b == null : a.compareAddr(b);
    }

    private List<MBRoute> query(String where, String[] args) {
        List<MBRoute> list = new ArrayList<MBRoute>();
        Cursor c = mDb.getWritableDatabase().query("route", null, where, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                MBRoute r = new MBRoute();
                r.id = DatabaseHandler.num(c, "id");
                r.pickupAddrLink = DatabaseHandler.num(c, "pickupAddrLink");
                r.dropoffAddrLink = DatabaseHandler.num(c, "dropoffAddrLink");
                r.routeBookingLink = DatabaseHandler.num(c, "routeBookingLink");
                r.favorite = DatabaseHandler.num(c, "favorite");
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ContentValues values(MBRoute r) {
        ContentValues v = new ContentValues();
        v.put("pickupAddrLink", r.pickupAddrLink);
        v.put("dropoffAddrLink", r.dropoffAddrLink);
        v.put("routeBookingLink", r.routeBookingLink);
        v.put("favorite", r.favorite);
        return v;
    }
}
