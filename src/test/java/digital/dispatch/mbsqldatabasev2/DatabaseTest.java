/*
 * Exercises the booking, route, address and attribute handlers over one DatabaseHandler built on
 * the Robolectric application. Each test makes drafts through draft(), which stores a booking, a
 * route linked both ways to it, and two addresses. The tests then check copying, favourites,
 * attribute links and address comparison. The exact counts asserted assume every test starts with
 * empty tables.
 */
package digital.dispatch.mbsqldatabasev2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The maker's database as the booking and tracking screens use it (real SQLite). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Rebuilt before each test over a single DatabaseHandler, so all four handlers read and write
     * the same tables.
     */
    private MBBookingJobDBHandling bookings;
    private MBRouteDBHandling routes;
    private MBAddressDBHandling addresses;
    private MBAttributeDBHandling attributes;

    @Before
    public void open() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        bookings = new MBBookingJobDBHandling(db);
        routes = new MBRouteDBHandling(db);
        addresses = new MBAddressDBHandling(db);
        attributes = new MBAttributeDBHandling(db);
    }

    @Test
    public void favouriteIsAnOwnCopyAndIsFoundAsDuplicateByContent() {
        MBBooking draft = draft();
        MBRoute route = routes.getRouteById(draft.getRouteLink());
        // Id 0 names no row, so lookups by it must return null.
        assertNull(routes.getRouteById(0));
        assertNull(addresses.getAddressById(0));

        // saving as favourite (BookingDetailFragment.favoriteRouteAdd)
        assertFalse(routes.isRouteDuplicateInFavorite(route));
        // copyRoute gives a new row, but the flags below are only set on the object; updateRoute
        // is what stores them before the favourite queries.
        MBRoute fav = routes.copyRoute(route.getId());
        fav.setRouteBookingLink(0);
        fav.setFavorite(1);
        routes.updateRoute(fav);
        assertNotEquals(route.getId(), fav.getId());
        assertEquals(1, routes.getAllFavoriteRoutes().size());
        // The original and the favourite are different rows, so this match must come from
        // comparing address content.
        assertTrue(routes.isRouteDuplicateInFavorite(route));

        // same pickup written otherwise, but no drop-off: not the favourite
        MBRoute other = new MBRoute();
        // The unit, number and street match the favourite's pickup under compareAddr despite the
        // spacing and case.
        other.setPickupAddrLink(addresses.addAddress(address(null, "12", " ELM st", "Minot")));
        // addRoute returns the new id, which must be set on the object before the updateRoute call
        // below can target this row.
        other.setId(routes.addRoute(other));
        // A route missing its drop-off does not match, so both the pickup and the drop-off must
        // compare equal.
        assertFalse(routes.isRouteDuplicateInFavorite(other));
        other.setDropoffAddrLink(addresses.addAddress(address("3", "7", "Oak Ave", "Minot")));
        routes.updateRoute(other);
        assertTrue(routes.isRouteDuplicateInFavorite(other));

        // the favourite has its own addresses: editing the booking's pickup leaves it as it was
        MBAddress pickup = addresses.getAddressById(route.getPickupAddrLink());
        pickup.setHouseNumber("14");
        addresses.updateAddress(pickup);
        // With house number 14 the booking's pickup no longer equals the favourite's 12.
        assertFalse(routes.isRouteDuplicateInFavorite(route));
        // The favourite still reads 12, so copyRoute copied the address rows instead of sharing
        // them.
        assertEquals("12", addresses.getAddressById(routes.getRouteById(fav.getId()).getPickupAddrLink()).getHouseNumber());

        // a new booking from the favourite (BookingDetailFragment.onCreate with routeID) copies it again
        MBRoute used = routes.copyRoute(fav.getId());
        used.setFavorite(0);
        routes.updateRoute(used);
        // The new copy has favourite set to 0, so it does not appear here.
        assertEquals(1, routes.getAllFavoriteRoutes().size());
        assertEquals(fav.getId(), routes.getAllFavoriteRoutes().get(0).getId());
        routes.deleteRouteById(fav.getId());
        assertTrue(routes.getAllFavoriteRoutes().isEmpty());
        // Deleting the favourite leaves the drop-off copy of the route made from it.
        assertEquals("7", addresses.getAddressById(used.getDropoffAddrLink()).getHouseNumber());
    }

    @Test
    public void bookingCopiesKeepTheirOwnRouteAndAttributes() {
        MBBooking draft = draft();
        // addBookingJob must set the new id on the object, because the attribute links below use
        // it.
        assertTrue(draft.getId() > 0);
        attributes.addAttribute(new MBAttribute("Pet friendly", "PET"));
        attributes.addAttribute(new MBAttribute("Van", "VAN"));
        for (MBAttribute raw : attributes.getRawAttributes()) {
            attributes.linkAttributeToBookingJob(raw.getId(), draft.getId());
        }

        // sending (startBookRequest) then booked (onResponseReady)
        MBBooking booked = bookings.copyBookingJob(draft.getId());
        booked.setBookingType(3);
        booked.setTaxiRideID(101);
        booked.setTripStatus(11);
        bookings.updateBookingJob(booked);
        // The draft is deleted only after copying, since the copy's route and attributes come from
        // the draft's rows.
        bookings.deleteBookingJobById(draft.getId());
        assertTrue(bookings.getBookingJobByBookingType(1).isEmpty());
        assertEquals(1, bookings.getBookingJobByBookingType(3).size());
        assertBookingOwnsRoute(booked, draft.getRouteLink());
        assertEquals(2, attributes.getAttributesByBookingJobID(booked.getId()).size());
        // Deleting the draft also removed its attribute links, while the copy's own links remain.
        assertTrue(attributes.getAttributesByBookingJobID(draft.getId()).isEmpty());

        // book again from the past trip (BookingDetailFragment.onCreate with taxiRideID)
        MBBooking again = bookings.copyBookingJobByTripID(101);
        assertNotEquals(booked.getId(), again.getId());
        assertEquals("Ann", again.getPassengerName());
        assertBookingOwnsRoute(again, booked.getRouteLink());
        List<MBAttribute> attrs = attributes.getAttributesByBookingJobID(again.getId());
        // The copied links keep the order in which they were added.
        assertEquals("Pet friendly", attrs.get(0).getAttrLongName());
        assertEquals("VAN", attrs.get(1).getAttrShortName());
        again.setBookingType(1);
        again.setTaxiRideID(0);
        bookings.updateBookingJob(again);
        // After the copy is reset to a draft with no trip id, lookup by 101 must still find the
        // booked row.
        assertEquals(booked.getId(), bookings.getBookingJobByTripID(101).getId());
        assertEquals(1, bookings.getBookingJobByBookingType(1).size());

        // the tracking list forgets the trip: the new booking keeps what it copied
        bookings.deleteBookingJobByTripId(101);
        assertNull(bookings.getBookingJobByTripID(101));
        // After deletion, copying by trip id or by id 0 returns null rather than an empty booking.
        assertNull(bookings.copyBookingJobByTripID(101));
        assertNull(bookings.copyBookingJob(0));
        // The copy still has its attribute links and its own route after the booking it came from
        // is gone.
        assertEquals(2, attributes.getAttributesByBookingJobID(again.getId()).size());
        MBRoute route = routes.getRouteById(again.getRouteLink());
        assertEquals("Elm St", addresses.getAddressById(route.getPickupAddrLink()).getStreetName());
    }

    @Test
    public void attributeLinksFollowTheChecksAndOutliveTheServerList() {
        MBBooking booking = draft();
        MBBooking other = draft();
        for (String[] a : new String[][] {{"Wheelchair accessible", "WAV"}, {"Van", "VAN"}, {"Pet friendly", "PET"}}) {
            attributes.addAttribute(new MBAttribute(a[0], a[1]));
        }
        List<MBAttribute> raw = attributes.getRawAttributes();
        // getRawAttributes lists attributes in the order they were added, which the index picks
        // below rely on.
        assertEquals("Pet friendly", raw.get(2).getAttrLongName());
        attributes.linkAttributeToBookingJob(raw.get(0).getId(), booking.getId());
        attributes.linkAttributeToBookingJob(raw.get(2).getId(), booking.getId());
        attributes.linkAttributeToBookingJob(raw.get(1).getId(), other.getId());
        // A link to an attribute id that does not exist is not returned, so the booking still
        // lists two.
        attributes.linkAttributeToBookingJob(9999, booking.getId());

        // unchecking one (attrSave) deletes that link only
        List<MBAttribute> linked = attributes.getAttributesByBookingJobID(booking.getId());
        assertEquals(2, linked.size());
        // This removes the first link, the wheelchair one, and leaves the pet link.
        attributes.deleteAttribute(linked.get(0));
        linked = attributes.getAttributesByBookingJobID(booking.getId());
        assertEquals(1, linked.size());
        assertEquals("PET", linked.get(0).getAttrShortName());

        // a fresh server list replaces the raw ones; links stay
        for (MBAttribute a : attributes.getAllAttributes()) {
            attributes.deleteAttributeByContent(a.getAttrLongName(), a.getAttrShortName());
        }
        assertTrue(attributes.getRawAttributes().isEmpty());
        // The link still resolves to its names after the raw attribute rows are deleted.
        assertEquals("Pet friendly", attributes.getAttributesByBookingJobID(booking.getId()).get(0).getAttrLongName());

        bookings.deleteBookingJobById(booking.getId());
        // Deleting a booking drops only its own attribute links; the other booking's link stays.
        assertTrue(attributes.getAttributesByBookingJobID(booking.getId()).isEmpty());
        assertEquals("Van", attributes.getAttributesByBookingJobID(other.getId()).get(0).getAttrLongName());
    }

    @Test
    public void pickupsCompareByStreetAddressOnly() {
        MBAddress a = address("3", "12", "Elm St", "Minot");
        MBAddress same = address(" 3", "12", "ELM ST ", "minot");
        same.setLandmark("Library");
        same.setLatitude("47.64");
        // Landmark, coordinates, padding and letter case are ignored, and the comparison works in
        // both directions.
        assertTrue(a.compareAddr(same));
        assertTrue(same.compareAddr(a));
        // A null unit differs from "3", and house number or district alone make addresses differ.
        assertFalse(a.compareAddr(address(null, "12", "Elm St", "Minot")));
        assertFalse(a.compareAddr(address("3", "14", "Elm St", "Minot")));
        assertFalse(a.compareAddr(address("3", "12", "Elm St", "Burlington")));
        assertFalse(a.compareAddr(null));
        // null and "" count as equal for unit and district.
        assertTrue(address(null, "12", "Elm St", null).compareAddr(address("", "12", "Elm St", "")));
    }

    /** A draft booking with pickup and drop-off as the booking screen stores it. */
    private MBBooking draft() {
        MBBooking b = new MBBooking();
        b.setBookingType(1);
        b.setPassengerName("Ann");
        // Adding the booking sets its id, which the route's booking link needs.
        bookings.addBookingJob(b);
        MBRoute r = new MBRoute();
        // The route is stored empty first to get an id, then filled and updated.
        r.setId(routes.addRoute(r));
        r.setPickupAddrLink(addresses.addAddress(address(null, "12", "Elm St", "Minot")));
        r.setDropoffAddrLink(addresses.addAddress(address("3", "7", "Oak Ave", "Minot")));
        r.setRouteBookingLink(b.getId());
        routes.updateRoute(r);
        b.setRouteLink(r.getId());
        bookings.updateBookingJob(b);
        return b;
    }

    private static MBAddress address(String unit, String number, String street, String district) {
        MBAddress a = new MBAddress();
        a.setUnit(unit);
        a.setHouseNumber(number);
        a.setStreetName(street);
        a.setDistrict(district);
        // Every address gets the same coordinates, so only the street fields tell them apart.
        a.setLatitude("47.63");
        a.setLongitude("-101.29");
        return a;
    }

    /** The copy has a route of its own, linked both ways, with copies of the original's addresses. */
    private void assertBookingOwnsRoute(MBBooking copy, int originalRouteId) {
        MBRoute mine = routes.getRouteById(copy.getRouteLink());
        MBRoute original = routes.getRouteById(originalRouteId);
        assertNotEquals(originalRouteId, mine.getId());
        assertEquals(copy.getId(), mine.getRouteBookingLink());
        // Different address ids with equal content show the addresses were copied, not shared.
        assertNotEquals(original.getPickupAddrLink(), mine.getPickupAddrLink());
        assertTrue(addresses.getAddressById(mine.getPickupAddrLink())
                .compareAddr(addresses.getAddressById(original.getPickupAddrLink())));
        assertTrue(addresses.getAddressById(mine.getDropoffAddrLink())
                .compareAddr(addresses.getAddressById(original.getDropoffAddrLink())));
    }
}
