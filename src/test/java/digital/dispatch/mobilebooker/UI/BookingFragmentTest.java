/*
 * Seeds two favourite routes before launch, one with a drop-off and one without, then checks the
 * favourites column on New Booking. Tapping the first route fills both addresses, estimates the
 * fare and books it. After booking, the favourites are unchanged, and long-press menus then remove
 * them one at a time until only the no_favourite text remains. The helpers read the column ll_fav
 * child by child, and settle waits while a progress dialog is showing.
 */
package digital.dispatch.mobilebooker.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBRoute;
import digital.dispatch.mbsqldatabasev2.MBRouteDBHandling;
import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UserAccount;
import stubs.server.DispatchServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite routes on the New Booking page. */
public class BookingFragmentTest extends AppTestBase {

    private MainActivity act;

    @Test
    public void favouriteRoutesBookAndDelete() throws Exception {
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        UserAccount.setUserName(app, "Ann Rider");
        UserAccount.setPhoneNum(app, "6045550123");
        // Writes through a DatabaseHandler made before launch, so the routes are already stored
        // when the app starts.
        DatabaseHandler db = new DatabaseHandler(app);
        favourite(db, address(db, "300", "Oak Avenue", "47.6401", "-101.2540"),
                address(db, "5", "Airport Way", "47.6650", "-101.2350"));
        // A drop-off link of 0 stores a pickup-only route, which is listed by its pickup text
        // alone.
        favourite(db, address(db, "77", "River Road", "47.6190", "-101.2625"), 0);
        act = launchAccepted();
        waitFor(() -> act.checkIsLogin() && MBConfig.baseRate(act) != -1);
        if (shownAlert() != null) {
            shownAlert().getButton(BUTTON_NEGATIVE).performClick();
        }
        // The buttons appear in the order the routes were added.
        assertEquals("300 Oak Avenue|77 River Road", favourites());

        // a tap books that route
        favouriteButton(0).performClick();
        settle();
        assertEquals("300 Oak Avenue", text(R.id.tv_from_address));
        assertEquals("5 Airport Way", text(R.id.tv_to_address));
        // fare for the route's 4047 m: (4047 * 185 / 1000 + 350) / 100
        waitFor(() -> act.findViewById(R.id.fest_fare_estimate) != null);
        // Trace: 4047 * 185 = 748695, / 1000 = 748.695, + 350 = 1098.695, / 100 = 10.98695, shown
        // as $10.99.
        assertEquals("$10.99", text(R.id.fest_fare_estimate));
        act.findViewById(R.id.btn_book_now).performClick();
        idle();
        // Item 0 of the booking menu books; the next alert is the confirmation, which is accepted
        // to reach track_bookings.
        shadowOf(shownAlert()).clickOnItem(0);
        settle();
        shownAlert().getButton(BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("track_bookings").isVisible());
        assertEquals("Airport Way", DispatchServer.trip(101).get("dropOffStreetName"));

        // the favourites stay as they were; a long press deletes one
        act.findViewById(R.id.btn_new_booking).performClick();
        idle();
        assertEquals("300 Oak Avenue|77 River Road", favourites());
        favouriteButton(0).performLongClick();
        AlertDialog menu = shownAlert();
        assertEquals("Remove 300 Oak Avenue?", shadowOf(menu).getTitle().toString());
        // Item 0 of the long-press menu removes the route.
        shadowOf(menu).clickOnItem(0);
        idle();
        assertEquals("77 River Road", favourites());
        favouriteButton(0).performLongClick();
        shadowOf(shownAlert()).clickOnItem(0);
        idle();
        // With none left, the column holds a single view with the no_favourite text, and the
        // database has no favourite routes.
        assertEquals(app.getString(R.string.no_favourite), favourites());
        assertEquals(0, new MBRouteDBHandling(db).getAllFavoriteRoutes().size());
    }

    private static int address(DatabaseHandler db, String number, String street, String lat, String lng) {
        MBAddress a = new MBAddress();
        a.setHouseNumber(number);
        a.setStreetName(street);
        a.setDistrict("Springfield");
        a.setCountry("US");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return new MBAddressDBHandling(db).addAddress(a);
    }

    private static void favourite(DatabaseHandler db, int pickup, int dropoff) {
        MBRoute route = new MBRoute();
        route.setPickupAddrLink(pickup);
        route.setDropoffAddrLink(dropoff);
        route.setFavorite(1);
        new MBRouteDBHandling(db).addRoute(route);
    }

    private TextView favouriteButton(int i) {
        // Every child of ll_fav is cast to TextView, including the placeholder shown when there
        // are no favourites.
        return (TextView) ((ViewGroup) act.findViewById(R.id.ll_fav)).getChildAt(i);
    }

    /** The texts of the favourites column, joined by "|". */
    private String favourites() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) act.findViewById(R.id.ll_fav)).getChildCount(); i++) {
            // The separator goes before every item but the first, so one item gives just its text.
            sb.append(i > 0 ? "|" : "").append(favouriteButton(i).getText());
        }
        return sb.toString();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Runs the app until no progress dialog shows. */
    private void settle() throws Exception {
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!(d instanceof AlertDialog) && d.isShowing()) return false;
            }
            return true;
        });
    }
}
