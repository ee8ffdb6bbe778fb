/*
 * Drives the Book Taxi page of MainActivity end to end, starting from a registered user through
 * openBooking, then checks the screen, the local database and the trips DispatchServer records.
 * Screens the app starts for a result (time picker, notes, address) are imitated: started pauses
 * and stops MainActivity and takes the request, and the test builds or fakes that screen. deliver
 * then returns the result through restart, receiveResult and resume. Every helper that touches
 * views needs the main and act fields that openBooking sets.
 */
package digital.dispatch.mobilebooker.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mbsqldatabasev2.MBRouteDBHandling;
import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.payment.AccountInfoActivity;
import digital.dispatch.mobilebooker.UI.payment.CreditCardListActivity;
import digital.dispatch.mobilebooker.UserAccount;
import stubs.server.DispatchServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filling in the booking, booking a taxi and the booking rules, from a verified user's start. */
public class BookingDetailFragmentTest extends AppTestBase {

    /**
     * Kept so that started and deliver can move MainActivity through pause, stop, restart and
     * resume around each screen started for a result.
     */
    private ActivityController<MainActivity> main;
    private MainActivity act;

    @Test
    public void fillInTheBooking() throws Exception {
        openBooking();
        // a later pickup time through the time picker
        click(R.id.rdb_later);
        // Tomorrow at 09:45, so the pickup is well past the 30-minute minimum checked in
        // addressTimeAndAccountChecks.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 1);
        later.set(Calendar.HOUR_OF_DAY, 9);
        later.set(Calendar.MINUTE, 45);
        pickTime(later);
        // The screen shows the chosen time as yyyy-MM-dd HH:mm; the trip sent to the server later
        // carries the same time with seconds fixed at :00.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(later.getTime()), text(R.id.tv_book_time));
        // notes
        click(R.id.ll_addition);
        IntentForResult req = started();
        // AdditionalInfoActivity is built from the very intent MainActivity asked for, so it sees
        // the same extras it would on a device.
        AdditionalInfoActivity info = Robolectric.buildActivity(AdditionalInfoActivity.class, req.intent).setup().get();
        ((EditText) info.findViewById(R.id.edt_additional_info)).setText("Ring at the side door");
        clickText(info.findViewById(R.id.additional_info_actionbar), "Save");
        deliver(req, info);
        // Once a note is set, the button shows an ellipsis rather than the note itself; the note
        // text is checked on the trip below.
        assertEquals("...", text(R.id.btn_addition_info));
        // taxi types from AttrList: those of company 2 and of every company
        click(R.id.ll_taxi_type);
        AlertDialog types = shownAlert();
        // Four entries are offered; items 0 and 3 are checked, and those two end up in the trip as
        // the comma-joined attributeList.
        assertEquals(4, types.getListView().getAdapter().getCount());
        shadowOf(types).clickOnItem(0);
        shadowOf(types).clickOnItem(3);
        types.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 selected", text(R.id.btn_taxi_type));
        // book by account
        ((CheckBox) act.findViewById(R.id.cb_book_by_account)).setChecked(true);
        ((EditText) act.findViewById(R.id.et_acc_num)).setText("10002");
        // both ends set: fare from the route's 4747 m, (4747 * 185 / 1000 + 350) / 100
        address(R.id.ll_from, "120", "Main Street", "47.6358", "-101.2573");
        assertEquals("120 Main Street", text(R.id.tv_from_address));
        final ViewGroup fare = (ViewGroup) act.findViewById(R.id.ll_estimate_fare);
        address(R.id.ll_to, "5", "Airport Way", "47.6650", "-101.2350");
        // The fare view gets children only once both ends are set; the assertion below waits on
        // the child count so it reads a finished estimate.
        waitFor(() -> fare.getChildCount() > 0);
        // Trace: 4747 * 185 = 878195, / 1000 = 878.195, + 350 = 1228.195, / 100 = 12.28.
        assertEquals("$12.28", text(R.id.fest_fare_estimate));

        // Item 0 books; because the pickup is later, the app answers with the non-ASAP
        // confirmation.
        book(0);
        assertEquals(app.getString(R.string.book_taxi_confirmation_non_asap), shadowOf(shownAlert()).getMessage());
        // The first trip the server records in each test here is numbered 101.
        Map<String, String> trip = DispatchServer.trip(101);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(later.getTime()), trip.get("pickUpTime"));
        assertEquals("Ring at the side door", trip.get("remark"));
        assertEquals("WAV,HYB", trip.get("attributeList"));
        assertEquals("10002", trip.get("accountCode"));
        assertEquals("Airport Way", trip.get("dropOffStreetName"));
    }

    @Test
    public void bookATaxiAndSaveTheRoute() throws Exception {
        openBooking();
        address(R.id.ll_from, "300", "Oak Avenue", "47.6401", "-101.2540");
        // Item 2 only stores the route as a favourite and books nothing: trip 101 checked below
        // comes from the later book(1).
        book(2);
        assertEquals(1, favourites());
        // Saving the same pickup-only route again is answered with favorite_route_msg.
        book(2);
        assertEquals(app.getString(R.string.favorite_route_msg), answer());
        // with a drop-off it is another route: book and save stores it too
        address(R.id.ll_to, "5", "Airport Way", "47.6650", "-101.2350");
        // Item 1 books and saves; pickup plus drop-off is a new route, so the favourites grow to
        // 2.
        book(1);
        assertEquals(2, favourites());
        AlertDialog booked = shownAlert();
        assertEquals(app.getString(R.string.book_taxi_confirmation_asap), shadowOf(booked).getMessage());
        booked.getButton(BUTTON_POSITIVE).performClick();
        // Accepting the confirmation leads to the track_bookings page once the progress dialog is
        // gone.
        settle();
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("track_bookings").isVisible());
        assertEquals("Oak Avenue", DispatchServer.trip(101).get("pickUpStreetName"));
        MBBooking job = new MBBookingJobDBHandling(db()).getBookingJobByTripID(101);
        // The booking is also written to the local job table under the server's trip id, with
        // status 11 at this point.
        assertEquals(11, job.getTripStatus());
    }

    @Test
    public void openJobsLimitNewBookings() throws Exception {
        openBooking();
        address(R.id.ll_from, "120", "Main Street", "47.6358", "-101.2573");
        // The first booking becomes trip 101; after confirming it, the test goes through New
        // Booking back to a fresh Book Taxi page.
        book(0);
        shownAlert().getButton(BUTTON_POSITIVE).performClick();
        settle();
        click(R.id.btn_new_booking);
        click(R.id.btn_book_taxi);
        settle();
        // trip 101, given to trip 102 by the dispatcher, is still open: the same pickup is refused
        DispatchServer.redispatch(101);
        address(R.id.ll_from, "120", "Main Street", "47.6358", "-101.2573");
        book(0);
        assertEquals(app.getString(R.string.book_taxi_duplicated_PkAddress), answer());
        // another pickup, while only one open booking is allowed
        MBConfig.setMultiBookAllow(act, false);
        // A different pickup gets past the duplicate check, leaving only the one-open-booking rule
        // to refuse it.
        address(R.id.ll_from, "77", "River Road", "47.6190", "-101.2625");
        book(0);
        assertEquals(app.getString(R.string.book_taxi_job_active), answer());
        // once the dispatcher has completed it, a new booking goes through
        DispatchServer.complete(102);
        book(0);
        assertEquals(app.getString(R.string.book_taxi_confirmation_asap), answer());
        assertEquals("River Road", DispatchServer.trip(103).get("pickUpStreetName"));
        assertEquals(15, new MBBookingJobDBHandling(db()).getBookingJobByTripID(102).getTripStatus());
    }

    @Test
    public void addressTimeAndAccountChecks() throws Exception {
        openBooking();
        // The refusals come in order: missing pickup, then mandatory drop-off, then missing
        // account number, then the time. Each step clears only the refusal before it.
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.book_taxi_Missing_PkAddress), answer());
        address(R.id.ll_from, "120", "Main Street", "47.6358", "-101.2573");
        MBConfig.setDropOffMandatory(act, true);
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.book_taxi_Missing_DfAddress), answer());
        MBConfig.setDropOffMandatory(act, false);
        ((CheckBox) act.findViewById(R.id.cb_book_by_account)).setChecked(true);
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.book_taxi_Missing_Account_Number), answer());
        ((CheckBox) act.findViewById(R.id.cb_book_by_account)).setChecked(false);
        // the pickup must be booking_flex_time (30) minutes ahead or more
        Calendar when = Calendar.getInstance();
        // 20 minutes ahead is under the 30-minute minimum, so booking is refused with
        // book_taxi_invalid_time.
        when.add(Calendar.MINUTE, 20);
        click(R.id.rdb_later);
        pickTime(when);
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.book_taxi_invalid_time), answer());
        // Another 20 minutes makes it 40 minutes ahead. The picker is reopened through
        // ll_later_time, since the later option is already selected.
        when.add(Calendar.MINUTE, 20);
        click(R.id.ll_later_time);
        pickTime(when);
        click(R.id.btn_book_now);
        // The booking menu showing means every check passed; answer reads its title because the
        // menu has no message.
        assertEquals(app.getString(R.string.booking_option), answer());
    }

    @Test
    public void paymentRequiredByMandatoryCC() throws Exception {
        openBooking();
        address(R.id.ll_from, "120", "Main Street", "47.6358", "-101.2573");
        // 1: a card is needed
        MBConfig.setMandatoryCC(act, 1);
        click(R.id.btn_book_now);
        AlertDialog alert = shownAlert();
        assertEquals(app.getString(R.string.must_register_cc), shadowOf(alert).getMessage());
        alert.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CreditCardListActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // With card payment off, the same setting is refused with a plain message instead of the
        // prompt.
        MBConfig.setCCPayEnable(act, false);
        click(R.id.btn_book_now);
        assertEquals("Credit card required, yet payment not enabled", answer());
        // 2: a card or an account, as the server allows
        MBConfig.setMandatoryCC(act, 2);
        click(R.id.btn_book_now);
        alert = shownAlert();
        assertEquals(app.getString(R.string.must_register_account), shadowOf(alert).getMessage());
        alert.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AccountInfoActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // With card payment on, the answer is must_register_payment. useAccPassword 3 then gives
        // must_register_cc, and 1 plus a saved account number lets Book reach the menu.
        MBConfig.setCCPayEnable(act, true);
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.must_register_payment), answer());
        MBConfig.setUseAccPassword(act, 3);
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.must_register_cc), answer());
        MBConfig.setUseAccPassword(act, 1);
        UserAccount.setAccountNum(act, "10001");
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.booking_option), answer());
        // an account is not enough for 1; a stored card is
        MBConfig.setMandatoryCC(act, 1);
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.must_register_cc), answer());
        MBCreditCard card = new MBCreditCard();
        card.setCardNumber("4242");
        card.setToken("TK1");
        new MBCreditCardDBHandling(db()).addCreditCard(card);
        click(R.id.btn_book_now);
        assertEquals(app.getString(R.string.booking_option), answer());
    }

    @Test
    public void refusedBookingsShowTheServersReason() throws Exception {
        openBooking();
        // outside the service area: status 3
        address(R.id.ll_from, "9", "Far Road", "47.7100", "-101.2573");
        book(0);
        assertEquals(app.getString(R.string.err_msg_book_req_area_not_bookable), answer());
        // an account the dispatcher does not know: errCode 23 clears the field
        address(R.id.ll_from, "120", "Main Street", "47.6358", "-101.2573");
        ((CheckBox) act.findViewById(R.id.cb_book_by_account)).setChecked(true);
        ((EditText) act.findViewById(R.id.et_acc_num)).setText("99999");
        book(0);
        assertEquals(app.getString(R.string.err_msg_book_req_invalid_account), answer());
        // A rejected account clears the account field, so the next number has to be typed again.
        assertEquals("", text(R.id.et_acc_num));
        // a closed account: errCode 36
        ((EditText) act.findViewById(R.id.et_acc_num)).setText("30300");
        book(0);
        assertEquals(app.getString(R.string.err_msg_book_req_account_err), answer());
        // a blocked phone: errCode 41
        UserAccount.setPhoneNum(act, "6045550199");
        act.onBackPressed();
        click(R.id.btn_book_taxi);
        settle();
        address(R.id.ll_from, "120", "Main Street", "47.6358", "-101.2573");
        book(0);
        AlertDialog alert = shownAlert();
        assertEquals(app.getString(R.string.lock_screen_text), shadowOf(alert).getMessage());
        // No trip 101 exists, so none of the refused requests in this test was recorded as a trip.
        assertEquals(app.getString(R.string.call_us), alert.getButton(BUTTON_POSITIVE).getText().toString());
        assertNull(DispatchServer.trip(101));
    }

    // ---- helpers ----

    /** Starts as a verified, logged-in user and opens New Booking -> Book Taxi. */
    private void openBooking() throws Exception {
        // The register flag, name and phone are stored before launch so the app starts as a
        // registered user.
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        UserAccount.setUserName(app, "Ann Rider");
        UserAccount.setPhoneNum(app, "6045550123");
        main = launch();
        act = main.get();
        // The first alert after launch is accepted without checking which one it is; openBooking
        // relies on an alert being shown here.
        shownAlert().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> act.checkIsLogin() && MBConfig.baseRate(act) != -1);
        // A card prompt may or may not follow; when it does, it is turned down.
        AlertDialog askCard = shownAlert();
        if (askCard != null) {
            askCard.getButton(BUTTON_NEGATIVE).performClick();
        }
        click(R.id.btn_book_taxi);
        settle();
        // The book_taxi fragment tag confirms the Book Taxi page is attached.
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("book_taxi"));
    }

    /** Book button, then the given item of its menu, and waits for the server's answers. */
    private void book(int item) throws Exception {
        // Items used in these tests: 0 books, 1 books and saves the route, 2 only saves it. idle
        // runs the click, and settle then waits out any progress dialog.
        click(R.id.btn_book_now);
        shadowOf(shownAlert()).clickOnItem(item);
        idle();
        settle();
    }

    /** The shown alert's message (or, for the booking menu, its title); closes it. */
    private String answer() {
        AlertDialog alert = shownAlert();
        CharSequence text = shadowOf(alert).getMessage();
        // A null or empty message falls back to the title, which is all the booking menu has.
        if (text == null || text.length() == 0) text = shadowOf(alert).getTitle();
        // Dismissing it keeps an answered alert from being read again by the next check.
        alert.dismiss();
        idle();
        return text.toString();
    }

    private static DatabaseHandler db() {
        return MobileBookerApp.getInstance().getDatabase();
    }

    private static int favourites() {
        // Counts favourite routes straight from the database, independently of the screen.
        return new MBRouteDBHandling(db()).getAllFavoriteRoutes().size();
    }

    /** Waits until no progress dialog shows. */
    private void settle() throws Exception {
        waitFor(() -> {
            // Alert dialogs are skipped so that an alert waiting for an answer does not hold the
            // wait; with no dialogs at all the condition is true at once.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!(d instanceof AlertDialog) && d.isShowing()) return false;
            }
            return true;
        });
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static boolean clickText(View v, String text) {
        // Matches the whole text exactly. A match whose click reaches a listener ends the
        // depth-first search; a match without a listener returns false and the search goes on.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The screen the app has just started for a result; the app goes to the background. */
    private IntentForResult started() {
        // Takes this launch off the plain started-activity queue, so later getNextStartedActivity
        // checks see only newer starts.
        shadowOf(act).getNextStartedActivity();
        // Pausing and stopping imitates MainActivity going behind the started screen.
        main.pause().stop();
        return shadowOf(act).getNextStartedActivityForResult();
    }

    /** Back from that screen: its result reaches MainActivity as Android delivers it. */
    private void deliver(IntentForResult req, int code, Intent data) {
        // Restart comes before the result and resume after it, the order in which Android calls
        // onActivityResult.
        main.restart();
        shadowOf(act).receiveResult(req.intent, code, data);
        main.resume();
        idle();
    }

    private void deliver(IntentForResult req, Activity done) {
        // Passes on the result code and intent the finished screen set for itself.
        deliver(req, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private void pickTime(Calendar when) {
        IntentForResult req = started();
        WheelTimePickerActivity picker = Robolectric.buildActivity(WheelTimePickerActivity.class, req.intent).setup().get();
        ((DatePicker) picker.findViewById(R.id.dp_pickup_date)).updateDate(when.get(Calendar.YEAR),
                when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) picker.findViewById(R.id.tp_pickup_time);
        time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(when.get(Calendar.MINUTE));
        // OK sets the picker's result, which deliver then hands to MainActivity.
        picker.findViewById(R.id.btn_time_ok).performClick();
        deliver(req, picker);
    }

    /** Stores the address as the map screen does and returns it through the map's result path. */
    private void address(int row, String number, String street, String lat, String lng) {
        click(row);
        IntentForResult req = started();
        // An ADDRESSID above 0 means the row already has an address to edit; otherwise a new
        // record is added and its new id is returned.
        int id = req.intent.getBundleExtra("ADDRESSBDL").getInt("ADDRESSID");
        MBAddressDBHandling addresses = new MBAddressDBHandling(db());
        MBAddress a = id > 0 ? addresses.getAddressById(id) : new MBAddress();
        a.setHouseNumber(number);
        a.setStreetName(street);
        a.setDistrict("Springfield");
        a.setCountry("US");
        a.setLatitude(lat);
        a.setLongitude(lng);
        Bundle out = new Bundle();
        // ADDRESSTYPE is echoed back unchanged next to the id, in the same bundle layout the
        // request used.
        out.putInt("ADDRESSTYPE", req.intent.getBundleExtra("ADDRESSBDL").getInt("ADDRESSTYPE"));
        if (id > 0) {
            addresses.updateAddress(a);
        } else {
            id = addresses.addAddress(a);
        }
        out.putInt("ADDRESSID", id);
        deliver(req, Activity.RESULT_OK, new Intent().putExtra("ADDRESSBDL", out));
    }
}
