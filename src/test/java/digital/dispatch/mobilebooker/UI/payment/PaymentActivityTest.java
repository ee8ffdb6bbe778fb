/*
 * Robolectric tests that drive payment end to end. MainActivity starts with a verified user, a
 * trip is booked on the booking screen and run to completion through DispatchServer, and
 * PaymentActivity is then built from the intent the app itself started. Results are read from
 * three places: the alert dialogs Robolectric records, DispatchServer's record for the trip, and
 * the booking table. All helpers share the app's preferences (UserAccount, MBConfig) and its
 * database. The routeId field is set by startVerified(true) and read by bookAndComplete, so that
 * call must come first. Background work is awaited with waitFor, and dialog clicks idle the main
 * looper.
 */
package digital.dispatch.mobilebooker.UI.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mbsqldatabasev2.MBRoute;
import digital.dispatch.mbsqldatabasev2.MBRouteDBHandling;
import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.Util.PIN;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying for a trip; PaymentActivity's tip and total rules; when the Track tab offers Pay. */
public class PaymentActivityTest extends AppTestBase {

    @Test
    public void payCompletedTripByAccountFromTrackTab() throws Exception {
        // True stores a favourite route and sets routeId, which bookAndComplete taps to start the
        // booking.
        final MainActivity main = startVerified(true);
        final int trip = bookAndComplete(main);
        main.findViewById(R.id.btn_track_booking).performClick();
        waitFor(() -> main.findViewById(R.id.pay) != null);
        main.findViewById(R.id.pay).performClick();
        idle();
        // no way to pay yet: the prompt leads to the account screen, which returns with result 105
        assertEquals(app.getString(R.string.payment_not_setup), shadowOf(shownAlert()).getTitle().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        // This takes the pending start-for-result, and the same intent goes back in receiveResult
        // so MainActivity can match the answer to its request.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AccountInfoActivity> acc = Robolectric.buildActivity(AccountInfoActivity.class, ask).setup();
        ((EditText) acc.get().findViewById(R.id.edt_account_num)).setText("10001");
        acc.get().findViewById(R.id.btn_save).performClick();
        // The account screen's own result intent is handed back; MainActivity then starts
        // PaymentActivity, which is read as the next started activity.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(acc.get()).getResultIntent());
        acc.destroy();
        Intent payIntent = shadowOf(main).getNextStartedActivity();
        // The trip id travels as the string extra "trID", the same key the other tests set by
        // hand.
        assertEquals(String.valueOf(trip), payIntent.getStringExtra("trID"));

        ActivityController<PaymentActivity> pay = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup();
        // Typed digits are cents, so "2350" becomes a fare of 23.50.
        fare(pay.get()).setText("2350");
        // 15 % from the server's tip button: 3.525 rounds up to 3.53, 27.03 in all
        assertEquals("27.03", total(pay.get()));
        pay.get().findViewById(R.id.btn_pay).performClick();
        // The first alert after Pay is accepted, and the payment answer comes later, so the test
        // waits for a new alert.
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shownAlert() != null);
        assertEquals(app.getString(R.string.payment_approve), shadowOf(shownAlert()).getTitle().toString());
        // DispatchServer writes the payment as method, number, total, then tip.
        assertEquals("account 10001 27.03 tip 3.53", DispatchServer.trip(trip).get("paid"));
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        // Accepting the approval closes PaymentActivity.
        assertTrue(pay.get().isFinishing());
        // The value is a spinner index: 4 is 20 % and 2 is 10 % in the other test, so 3 here is
        // the 15 % just used.
        assertEquals(3, MBConfig.tipDefault(app)); // 15 % is kept as the next default
        pay.destroy();

        // paid: the trip is no longer offered for payment
        refreshTrack(main);
        assertNull(main.findViewById(R.id.pay));
        // Payment is also stored locally as the booking's already_paid flag of 1.
        assertEquals(1, bookings().getBookingJobByTripID(trip).getAlready_paid());
    }

    @Test
    public void paymentPushOpensPaymentAndCardPaysWithItsPin() throws Exception {
        final MainActivity main = startVerified(true);
        final int trip = bookAndComplete(main);
        // The card goes through CreditCardInfoActivity, so it has a token from dispatch before any
        // payment.
        addCard("4111111111111111");
        // Only the salted hash is stored, and enterPin's text is checked against it.
        UserAccount.setCreditCardPIN(app, PIN.getSaltedHash("2468"));

        // The push carries the trip as tId and the fare as amt, both strings.
        Bundle push = new Bundle();
        push.putString("eId", "97");
        push.putString("tId", String.valueOf(trip));
        push.putString("amt", "18.40");
        push.putString("message", "Please pay your fare");
        GCMRegistrar.deliverMessage(app, push);
        idle();
        // Delivering the push makes MainActivity start PaymentActivity itself, with no tap on the
        // Track tab.
        Intent payIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payIntent.getComponent().getClassName());
        ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup();
        PaymentActivity pay = c.get();
        // the fare comes from dispatch and cannot be edited; the stored card is chosen
        assertEquals("18.40", fare(pay).getText().toString());
        assertFalse(fare(pay).isFocusable());
        assertTrue(((RadioButton) pay.findViewById(R.id.rdb_credit_card)).isChecked());
        // The stored card is shown by its last four digits.
        assertEquals("...1111", ((TextView) pay.findViewById(R.id.btn_payment_credit_card)).getText().toString());
        ((RadioButton) pay.findViewById(R.id.rdb_tip_amount)).setChecked(true);
        // "250" is cents: 2.50 added to 18.40 gives 20.90.
        tip(pay).setText("250");
        assertEquals("20.90", total(pay));

        // A wrong PIN stops before dispatch is called, so the trip has no payment record.
        enterPin(pay, "1357");
        assertEquals(app.getString(R.string.pin_not_correct), shadowOf(shownAlert()).getMessage().toString());
        assertNull(DispatchServer.trip(trip).get("paid"));
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);

        enterPin(pay, "2468");
        // Both must be present: the server record and the alert reporting it.
        waitFor(() -> DispatchServer.trip(trip).get("paid") != null && shownAlert() != null);
        String paid = DispatchServer.trip(trip).get("paid");
        assertTrue(paid, paid.startsWith("card 1111 20.90 tip 2.50 auth "));
        String msg = shadowOf(shownAlert()).getMessage().toString();
        // The message must end with the last six characters of the server record, which come from
        // the auth part.
        assertTrue(msg, msg.contains("$20.90") && msg.contains("...1111") && msg.endsWith(paid.substring(paid.length() - 6)));
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, bookings().getBookingJobByTripID(trip).getAlready_paid());
        c.destroy();

        // dispatch refuses to charge the trip twice
        c = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup();
        // A fresh PaymentActivity from the same push intent keeps the fare, the card and the PIN,
        // so only dispatch can refuse it.
        enterPin(c.get(), "2468");
        assertEquals(app.getString(R.string.payment_cc_err_duplicate), shadowOf(shownAlert()).getMessage().toString());
        // The refused charge leaves the first record unchanged.
        assertEquals(paid, DispatchServer.trip(trip).get("paid"));
        c.destroy();
    }

    @Test
    public void tipAndTotalRules() throws Exception {
        // False: no route is stored, because this test never books.
        startVerified(false);
        MBConfig.setTipDefault(app, 4); // spinner index 4 = 20 %
        // With an account number stored, account payment is preselected.
        UserAccount.setAccountNum(app, "10002");
        ActivityController<PaymentActivity> c = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(app, PaymentActivity.class).putExtra("trID", "555")).setup();
        PaymentActivity pay = c.get();
        assertTrue(((RadioButton) pay.findViewById(R.id.rdb_account)).isChecked());
        // nothing to pay yet
        pay.findViewById(R.id.btn_pay).performClick();
        // A zero total is refused at once, before any confirmation.
        assertEquals(app.getString(R.string.payment_cannot_pay_zero), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);

        // typed digits are cents; 12.34 + 20 % = 14.808, rounded up
        fare(pay).setText("1234");
        assertEquals("12.34", fare(pay).getText().toString());
        assertEquals("14.81", total(pay));
        // the tip field is closed while the percentage counts
        assertFalse(tip(pay).isEnabled());
        ((RadioButton) pay.findViewById(R.id.rdb_tip_amount)).setChecked(true);
        assertTrue(tip(pay).isEnabled());
        assertFalse(pay.findViewById(R.id.sp_tip_percentage).isEnabled());
        assertEquals("12.34", total(pay));
        // "5" is five cents: 0.05, making 12.34 + 0.05 = 12.39.
        tip(pay).setText("5");
        assertEquals("0.05", tip(pay).getText().toString());
        assertEquals("12.39", total(pay));
        // a ninth character is too many: the fare starts again at 0.00
        fare(pay).setText("123456789");
        assertEquals("0.00", fare(pay).getText().toString());
        // The total keeps the fixed tip: 0.00 + 0.05.
        assertEquals("0.05", total(pay));
        ((RadioButton) pay.findViewById(R.id.rdb_tip_percentage)).setChecked(true);
        ((Spinner) pay.findViewById(R.id.sp_tip_percentage)).setSelection(2); // 10 %
        // 40.00 plus 10 % is 44.00.
        fare(pay).setText("4000");
        assertEquals("44.00", total(pay));

        // dispatch knows no trip 555: the account payment is refused as an invalid trip
        pay.findViewById(R.id.btn_pay).performClick();
        // After confirming, other alerts may show first, so the wait matches the not-approved
        // title before the message is read.
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shownAlert() != null && app.getString(R.string.payment_not_approve)
                .equals(shadowOf(shownAlert()).getTitle().toString()));
        assertEquals(app.getString(R.string.payment_acc_err_invalid_trip_id), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        // A refusal leaves the screen open for another try.
        assertFalse(pay.isFinishing());

        // no account and no card: both ways say so
        UserAccount.setAccountNum(app, "");
        ((RadioButton) pay.findViewById(R.id.rdb_credit_card)).setChecked(true);
        assertEquals(app.getString(R.string.credit_card_not_yet_register), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        ((RadioButton) pay.findViewById(R.id.rdb_account)).setChecked(true);
        // alertWith is used because more than one alert may be showing. The card radio stays
        // checked, so the account choice did not take.
        assertNotNull(alertWith(R.string.account_not_yet_register));
        assertTrue(((RadioButton) pay.findViewById(R.id.rdb_credit_card)).isChecked());
        c.destroy();

        // account payment hidden and no card stored: no way to pay is chosen, and nothing is paid
        MBConfig.setUseAccPassword(app, 3);
        c = Robolectric.buildActivity(PaymentActivity.class, new Intent(app, PaymentActivity.class).putExtra("trID", "555")).setup();
        fare(c.get()).setText("1000");
        // Tapping the card list and Pay with nothing stored leaves the card radio unchecked.
        c.get().findViewById(R.id.ll_payment_credit_card_list).performClick();
        c.get().findViewById(R.id.btn_pay).performClick();
        assertFalse(((RadioButton) c.get().findViewById(R.id.rdb_credit_card)).isChecked());
        c.destroy();
    }

    @Test
    public void trackTabOffersPayOnlyForPayableTrips() throws Exception {
        final MainActivity main = startVerified(false);
        // The account number gives a way to pay, which the Track tab needs before it offers Pay.
        UserAccount.setAccountNum(app, "10001");
        // 5 and 45 minutes fall on each side of the 30-minute window.
        String recent = minutesAgo(5), old = minutesAgo(45);
        stored(301, "Recent St", recent, 0);
        stored(302, "Old St", old, 0);
        stored(303, "Paid St", recent, 1);
        main.findViewById(R.id.btn_track_booking).performClick();
        // All three stored rows sit in the previous-bookings list, and the wait holds until every
        // one is drawn.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.ll_prev_booking)).getChildCount() == 3);
        // passenger-initiated payment, one payment per trip, 30 minutes to pay
        assertEquals("[Recent St]", payableRows(main));

        // Multiple payments let the already paid trip be offered again.
        MBConfig.setMultiPayAllow(app, true);
        refreshTrack(main);
        assertEquals("[Paid St, Recent St]", payableRows(main));
        // no way to pay at all: no card payment, no account payment
        MBConfig.setCCPayEnable(app, false);
        MBConfig.setUseAccPassword(app, 3);
        // The tab is left and reopened after each settings change, rather than only refreshed.
        assertEquals("[]", reopenTrack(main));
        // account payment alone is enough
        MBConfig.setUseAccPassword(app, 1);
        assertEquals("[Paid St, Recent St]", reopenTrack(main));

        // without passenger-initiated payment only a fare sent by dispatch makes a trip payable
        MBConfig.setPassengerInitPay(app, false);
        // Old St gets a fare from dispatch and a recent completion time; under the new rule it
        // becomes the only payable row.
        MBBooking b = bookings().getBookingJobByTripID(302);
        b.setPaidAmount("12.00");
        b.setTripCompletionTime(recent);
        bookings().updateBookingJob(b);
        refreshTrack(main);
        assertEquals("[Old St]", payableRows(main));
        main.findViewById(R.id.pay).performClick();
        // The single Pay button left opens PaymentActivity for trip 302.
        assertEquals("302", shadowOf(main).getNextStartedActivity().getStringExtra("trID"));
    }

    // ---- helpers ----

    private int routeId;

    /**
     * A verified user (with a favourite route when asked), started as the device would; the
     * agreement is accepted and the first login's offer to register a card is declined.
     */
    private MainActivity startVerified(boolean withRoute) throws Exception {
        verifiedUser(app);
        if (withRoute)
            routeId = favouriteRoute();
        final MainActivity main = launch().get();
        // A baseRate of -1 means the start parameters are not stored yet. Both the agreement and
        // the card offer must be up before either is answered.
        waitFor(() -> main.checkIsLogin() && MBConfig.baseRate(main) != -1 && alertWith(R.string.ask_register_cc) != null);
        click(alertWith(R.string.eula_text), DialogInterface.BUTTON_POSITIVE);
        click(alertWith(R.string.ask_register_cc), DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    static void verifiedUser(Context app) {
        // commit writes at once, so the launched MainActivity already sees registration done.
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        UserAccount.setUserName(app, "Ann Lee");
        UserAccount.setPhoneNum(app, "6045550123");
        // parameters as an earlier start fetched them
        MBConfig.setCCPayEnable(app, true);
    }

    /** A favourite route from 120 Main St, stored before the app starts; returns its id. */
    static int favouriteRoute() {
        // This uses the application context directly, so it works before any activity is launched.
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        MBRoute r = new MBRoute();
        r.setPickupAddrLink(address(db, "Main St"));
        r.setFavorite(1);
        // addRoute's return value is the id bookAndComplete looks up as a view in MainActivity.
        return new MBRouteDBHandling(db).addRoute(r);
    }

    /**
     * The address has fixed house number 120 and fixed coordinates; addAddress returns the new
     * row's id for linking.
     */
    private static int address(DatabaseHandler db, String street) {
        MBAddress a = new MBAddress();
        a.setHouseNumber("120");
        a.setStreetName(street);
        a.setLatitude("47.64");
        a.setLongitude("-101.26");
        return new MBAddressDBHandling(db).addAddress(a);
    }

    /** Books from the favourite route through the booking screen; dispatch then runs the trip to its end. */
    private int bookAndComplete(MainActivity main) throws Exception {
        // The favourite route's row uses the route id as its view id.
        main.findViewById(routeId).performClick();
        idle();
        // Book, from the button's menu
        main.findViewById(R.id.btn_book_now).performClick();
        // Item 0 of the button's menu is Book.
        shadowOf(shownAlert()).clickOnItem(0);
        waitFor(() -> alertWith(R.string.book_taxi_confirmation_asap) != null);
        // The new booking is the first of booking type 3, the same type stored() writes for Track
        // rows.
        int trip = bookings().getBookingJobByBookingType(3).get(0).getTaxiRideID();
        // DispatchServer moves the trip through accept (car 42), arrive, in service and complete
        // before the user sees the confirmation.
        DispatchServer.accept(trip, "42", 47.64, -101.26);
        DispatchServer.arrive(trip);
        DispatchServer.inService(trip);
        DispatchServer.complete(trip);
        // only now OK, which opens the Track tab: its first recall must find the trip completed
        click(alertWith(R.string.book_taxi_confirmation_asap), DialogInterface.BUTTON_POSITIVE);
        return trip;
    }

    /** Adds a card through the card screen, which has dispatch issue its token. */
    private void addCard(String number) throws Exception {
        // CreditCardInfoActivity is built without an intent, as a fresh entry.
        final ActivityController<CreditCardInfoActivity> c = Robolectric.buildActivity(CreditCardInfoActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.edt_card_number)).setText(number);
        ((EditText) c.get().findViewById(R.id.edt_card_expiry)).setText(
                String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100));
        // The expiry is MMYY for December two years ahead. %02d keeps the year at two digits, so a
        // year ending in 99 gives 01.
        c.get().findViewById(R.id.btn_save).performClick();
        // The screen finishes only after dispatch has answered the save.
        waitFor(() -> c.get().isFinishing());
        c.destroy();
    }

    /**
     * Pay must raise the cc_pin prompt, whose view is the EditText the PIN is typed into.
     */
    private void enterPin(PaymentActivity pay, String pin) throws Exception {
        pay.findViewById(R.id.btn_pay).performClick();
        AlertDialog d = shownAlert();
        assertEquals(app.getString(R.string.cc_pin), shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText(pin);
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The wait needs an alert other than the PIN prompt, or the prompt itself would end it.
        waitFor(() -> shownAlert() != null && shownAlert() != d);
    }

    /** A completed trip as the Track tab stores it. */
    public static void stored(int trip, String street, String completed, int paid) {
        // This uses the running app's database, so MainActivity's Track tab reads these rows.
        DatabaseHandler db = MobileBookerApp.getInstance().getDatabase();
        MBRoute r = new MBRoute();
        r.setPickupAddrLink(address(db, street));
        MBBooking b = new MBBooking();
        b.setRouteLink(new MBRouteDBHandling(db).addRoute(r));
        b.setBookingType(3);
        b.setTaxiRideID(trip);
        // Status 15 and a creation time an hour back, in epoch milliseconds, while the completion
        // time uses minutesAgo's text form.
        b.setTripStatus(15);
        b.setTripCreationTime(String.valueOf(System.currentTimeMillis() - 3600000));
        b.setTripCompletionTime(completed);
        b.setAlready_paid(paid);
        bookings().addBookingJob(b);
    }

    static String minutesAgo(int minutes) {
        // Local time as yyyy-MM-dd HH:mm:ss. 60000L keeps the multiplication in long.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /** Streets of the Track tab's rows that have a Pay button. */
    private static String payableRows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        // Open bookings come first, then previous ones, in the order they are drawn.
        for (int id : new int[] {R.id.ll_open_booking, R.id.ll_prev_booking}) {
            ViewGroup ll = (ViewGroup) main.findViewById(id);
            for (int i = 0; i < ll.getChildCount(); i++) {
                View row = ll.getChildAt(i);
                if (row.findViewById(R.id.pay) != null) {
                    String addr = ((TextView) row.findViewById(R.id.address)).getText().toString();
                    // This keeps the word before " St": "120 Recent St" gives "Recent St". Text
                    // without a match is kept whole.
                    rows.add(addr.replaceAll(".*?(\\w+ St).*", "$1"));
                }
            }
        }
        // List.toString gives "[Paid St, Recent St]", or "[]" when no row has Pay.
        return rows.toString();
    }

    /** Leaves the Track tab and comes back to it; returns payableRows once the rows are drawn. */
    private String reopenTrack(final MainActivity main) throws Exception {
        // The settings tab is used only to leave the Track tab.
        main.findViewById(R.id.btn_setting).performClick();
        idle();
        main.findViewById(R.id.btn_track_booking).performClick();
        // The wait expects exactly three previous rows, as the Track test stores them.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.ll_prev_booking)).getChildCount() == 3);
        return payableRows(main);
    }

    /** Taps the Track tab's refresh action and waits until the list is drawn again. */
    private void refreshTrack(MainActivity main) throws Exception {
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.track_taxi_actionbar);
        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        // The latest dialog is taken as the refresh progress, and the list is redrawn once it
        // hides.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** The showing alert with this message (the agreement and the card offer can come in either order). */
    static AlertDialog alertWith(int message) {
        // Matching is on the message text. String.valueOf turns a missing message into "null", so
        // such alerts never match.
        String text = RuntimeEnvironment.getApplication().getString(message);
        // Dismissed dialogs stay in the shown list, so isShowing filters them out.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs what the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MBBookingJobDBHandling bookings() {
        // A new handler is built each call over the app's shared database.
        return new MBBookingJobDBHandling(MobileBookerApp.getInstance().getDatabase());
    }

    private static EditText fare(PaymentActivity p) {
        return (EditText) p.findViewById(R.id.edt_fare_amount);
    }

    private static EditText tip(PaymentActivity p) {
        return (EditText) p.findViewById(R.id.edt_tip_amount);
    }

    private static String total(PaymentActivity p) {
        // This reads the total as displayed, already formatted to two decimals.
        return ((TextView) p.findViewById(R.id.txt_total_amount)).getText().toString();
    }
}
