package digital.dispatch.mobilebooker.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UserAccount;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tracking, cancelling, messaging the driver, past bookings and the status rules of the Track tab, from a verified user's start. */
public class TrackingFragmentTest extends AppTestBase {

    /** AppTestBase.waitFor, handed to the shared helpers below (TrackingMapActivityTest uses them). */
    public interface Waiter {
        void waitFor(Callable<Boolean> condition) throws Exception;
    }

    private MainActivity act;
    private final Waiter w = this::waitFor;

    /** Starts the app as a verified user who has accepted the agreement. */
    public static MainActivity startVerified(android.app.Application app, Callable<MainActivity> launch, Waiter w) throws Exception {
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        UserAccount.setUserName(app, "Ann Lee");
        UserAccount.setPhoneNum(app, "6045550123");
        final MainActivity act = launch.call();
        w.waitFor(act::checkIsLogin);
        return act;
    }

    /** Books a taxi from this pickup through New Booking; leaves the confirmation showing; the trip id. */
    private static int bookUnconfirmed(MainActivity act, Waiter w, String house, double lat) throws Exception {
        if (act.findViewById(R.id.btn_book_taxi) == null) act.findViewById(R.id.btn_new_booking).performClick();
        w.waitFor(() -> act.findViewById(R.id.btn_book_taxi) != null);
        act.findViewById(R.id.btn_book_taxi).performClick();
        w.waitFor(() -> act.findViewById(R.id.ll_from) != null);
        // the map screen's result: an address it saved
        MBAddress a = new MBAddress();
        a.setHouseNumber(house);
        a.setStreetName("Main St");
        a.setLatitude(String.valueOf(lat));
        a.setLongitude("-101.25");
        a.setCountry("US");
        Bundle b = new Bundle();
        b.putInt("ADDRESSTYPE", 1);
        b.putInt("ADDRESSID", new MBAddressDBHandling(db()).addAddress(a));
        act.findViewById(R.id.ll_from).performClick();
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("ADDRESSBDL", b));
        w.waitFor(() -> true);   // runs the looper
        act.findViewById(R.id.btn_book_now).performClick();
        w.waitFor(() -> shownAlert() != null);
        shadowOf(shownAlert()).clickOnItem(0);
        w.waitFor(() -> showing(act.getString(R.string.Book_Taxi)));
        return bookings().get(0).getTaxiRideID();   // newest first
    }

    /** bookUnconfirmed, then OK on the confirmation, which leads to the Track tab. */
    public static int book(MainActivity act, Waiter w, String house, double lat) throws Exception {
        int trip = bookUnconfirmed(act, w, house, lat);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRefreshed(w);
        return trip;
    }

    /** The refresh button of the Track tab's action bar. */
    public static void refresh(MainActivity act, Waiter w) throws Exception {
        ViewGroup bar = act.findViewById(R.id.track_taxi_actionbar);
        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        waitRefreshed(w);
    }

    /** Waits until no tracking progress dialog (custom_dialog) is showing. */
    private static void waitRefreshed(Waiter w) throws Exception {
        w.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing() || d instanceof AlertDialog;
        });
    }

    /** Taps row i of the open (R.id.ll_open_booking) or previous bookings; its dialog. */
    public static AlertDialog tap(MainActivity act, int list, int i) {
        ((ViewGroup) act.findViewById(list)).getChildAt(i).performClick();
        return shownAlert();
    }

    /** Taps the row with this address. */
    private static AlertDialog tap(MainActivity act, int list, String address) {
        ViewGroup ll = act.findViewById(list);
        int i = 0;
        while (!address.equals(((TextView) ll.getChildAt(i).findViewById(R.id.address)).getText().toString())) i++;
        return tap(act, list, i);
    }

    /** The rows of a list as "address status car", joined by " | ". */
    private static String rows(MainActivity act, int list) {
        ViewGroup ll = act.findViewById(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int id : new int[] {R.id.address, R.id.status, R.id.carNum}) {
                TextView t = ll.getChildAt(i).findViewById(id);
                if (t != null && t.getText().length() > 0) sb.append(sb.length() > 0 ? " " : "").append(t.getText());
            }
            out.add(sb.toString());
        }
        return String.join(" | ", out);
    }

    /** Presses a dialog button; the app hears of it through the main looper. */
    public void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** Whether an alert with this title or message is showing. */
    private static boolean showing(String text) {
        AlertDialog d = shownAlert();
        return d != null && (title(d).equals(text) || message(d).equals(text));
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    /** The texts of the dialog's shown buttons, positive, negative, neutral. */
    private static String buttons(AlertDialog d) {
        StringBuilder sb = new StringBuilder();
        for (int b : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            if (d.getButton(b).getVisibility() == android.view.View.VISIBLE) sb.append('[').append(d.getButton(b).getText()).append(']');
        return sb.toString();
    }

    private static digital.dispatch.mbsqldatabasev2.DatabaseHandler db() {
        return MobileBookerApp.getInstance().getDatabase();
    }

    public static List<MBBooking> bookings() {
        return new MBBookingJobDBHandling(db()).getBookingJobByBookingType(3);
    }

    private void start() throws Exception {
        act = startVerified(app, this::launchAccepted, w);
    }

    @Test
    public void trackTabShowsStatusCarAndDialogPerStatus() throws Exception {
        start();
        int trip = book(act, w, "12", 47.64);
        assertEquals("12 Main St Booked", rows(act, R.id.ll_open_booking));
        assertEquals("[Cancel Booking][OK]", buttons(tap(act, R.id.ll_open_booking, 0)));

        DispatchServer.accept(trip, "42", 47.65, -101.26);
        refresh(act, w);
        assertEquals("12 Main St Accepted Car #42", rows(act, R.id.ll_open_booking));
        assertEquals("[Track][Cancel Booking][Message Driver]", buttons(tap(act, R.id.ll_open_booking, 0)));

        DispatchServer.inService(trip);
        refresh(act, w);
        assertEquals("12 Main St In Service Car #42", rows(act, R.id.ll_open_booking));
        assertEquals("[Track]", buttons(tap(act, R.id.ll_open_booking, 0)));

        DispatchServer.complete(trip);
        refresh(act, w);
        assertEquals("", rows(act, R.id.ll_open_booking));
        assertEquals("12 Main St Completed", rows(act, R.id.ll_prev_booking));
        AlertDialog d = tap(act, R.id.ll_prev_booking, 0);
        assertEquals("[New Booking][Remove]", buttons(d));
        assertTrue(message(d).contains("Car number: 42"));
    }

    @Test
    public void cancelFromBookingDialogAndFromLateTripDialog() throws Exception {
        start();
        int first = book(act, w, "12", 47.64);
        press(tap(act, R.id.ll_open_booking, 0), DialogInterface.BUTTON_NEGATIVE);
        press(shownAlert(), DialogInterface.BUTTON_POSITIVE);   // "Yes" to cancel
        waitFor(() -> showing("Your booking is cancelled. (Trip " + first + ")"));
        assertEquals("5/3", status(first));
        press(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        waitRefreshed(w);
        assertEquals("12 Main St Cancelled", rows(act, R.id.ll_prev_booking));

        int late = book(act, w, "30", 47.645);
        Bundle push = new Bundle();
        push.putString("message", "Trip " + late + " is running late");
        com.google.android.gcm.GCMRegistrar.deliverMessage(app, push);
        waitFor(() -> showing(app.getString(R.string.late_trip)));
        press(shownAlert(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> showing(app.getString(R.string.cancel_job)));
        assertEquals("5/3", status(late));
        // the tracking is refreshed
        waitFor(() -> rows(act, R.id.ll_prev_booking).equals("30 Main St Cancelled | 12 Main St Cancelled"));
    }

    @Test
    public void messageTheDriverOfAnArrivedCar() throws Exception {
        start();
        int trip = book(act, w, "12", 47.64);
        DispatchServer.accept(trip, "42", 47.65, -101.26);
        DispatchServer.arrive(trip);
        refresh(act, w);
        assertEquals("12 Main St Arrived Car #42", rows(act, R.id.ll_open_booking));
        assertEquals("[Track][Cancel Booking][Message Driver]", buttons(tap(act, R.id.ll_open_booking, 0)));
        press(tap(act, R.id.ll_open_booking, 0), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog input = shownAlert();
        // a blank message is refused
        press(input, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.err_msg_send_msg_driver_blank), message(shownAlert()));

        press(tap(act, R.id.ll_open_booking, 0), DialogInterface.BUTTON_NEUTRAL);
        input = shownAlert();
        ((EditText) shadowOf(input).getView()).setText("At the side door");
        press(input, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> showing(app.getString(R.string.title_send_driver_msg)));
        // the progress dialog came and went
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
        assertEquals("[Message from Ann Lee : At the side door]", DispatchServer.messages(trip).toString());

        // the trip ended meanwhile: the server refuses and the app says so
        DispatchServer.complete(trip);
        press(tap(act, R.id.ll_open_booking, 0), DialogInterface.BUTTON_NEUTRAL);
        input = shownAlert();
        ((EditText) shadowOf(input).getView()).setText("Too late?");
        press(input, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> showing(app.getString(R.string.err_error_response)));
        assertEquals(1, DispatchServer.messages(trip).size());
    }

    @Test
    public void removeAPastBookingAndBookAgainFromOne() throws Exception {
        start();
        digital.dispatch.mobilebooker.UI.payment.PaymentActivityTest.stored(901, "Old Rd", "", 0);
        digital.dispatch.mobilebooker.UI.payment.PaymentActivityTest.stored(902, "Mid Rd", "", 0);
        int done = book(act, w, "12", 47.64);
        int gone = book(act, w, "30", 47.645);
        DispatchServer.complete(done);
        DispatchServer.cancel(gone);
        refresh(act, w);
        // four previous bookings: the three newest are kept, the oldest is deleted
        assertEquals("30 Main St Cancelled | 12 Main St Completed | 120 Mid Rd Completed", rows(act, R.id.ll_prev_booking));
        assertNull(new MBBookingJobDBHandling(db()).getBookingJobByTripID(901));

        press(tap(act, R.id.ll_prev_booking, "12 Main St"), DialogInterface.BUTTON_NEGATIVE);
        waitRefreshed(w);
        assertEquals("30 Main St Cancelled | 120 Mid Rd Completed", rows(act, R.id.ll_prev_booking));
        assertEquals(2, bookings().size());

        press(tap(act, R.id.ll_prev_booking, "30 Main St"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> act.findViewById(R.id.tv_from_address) != null);
        assertEquals("30 Main St", ((TextView) act.findViewById(R.id.tv_from_address)).getText().toString());
    }

    @Test
    public void recallRulesBeforeBookingAndOnRefresh() throws Exception {
        start();
        int a = book(act, w, "12", 47.64);
        int b = book(act, w, "30", 47.645);
        DispatchServer.accept(a, "7", 47.65, -101.26);
        int b2 = DispatchServer.redispatch(b);
        // booking again recalls the open trips first (BookingDetailFragment.RecallJobTask)
        int c = bookUnconfirmed(act, w, "45", 47.65);
        MBBookingJobDBHandling bk = new MBBookingJobDBHandling(db());
        assertEquals(12, bk.getBookingJobByTripID(a).getTripStatus());
        assertEquals("7", bk.getBookingJobByTripID(a).getDispatchedCar());
        assertNull(bk.getBookingJobByTripID(b));
        assertEquals(11, bk.getBookingJobByTripID(b2).getTripStatus());
        press(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        waitRefreshed(w);
        assertEquals("45 Main St Booked | 30 Main St Booked | 12 Main St Accepted Car #7", rows(act, R.id.ll_open_booking));

        // the Track tab follows a redispatched trip to its new number
        int a2 = DispatchServer.redispatch(a);
        refresh(act, w);
        assertNull(bk.getBookingJobByTripID(a));
        assertTrue(message(tap(act, R.id.ll_open_booking, "12 Main St")).contains("Trip number: " + a2));

        // a cancel the server refuses (the trip ended) leaves the trip as the server has it
        DispatchServer.complete(b2);
        press(tap(act, R.id.ll_open_booking, "30 Main St"), DialogInterface.BUTTON_NEGATIVE);
        press(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> showing(app.getString(R.string.track_cancel_unsuccess)));
        press(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        refresh(act, w);
        assertEquals("30 Main St Completed", rows(act, R.id.ll_prev_booking));
        assertEquals(15, bk.getBookingJobByTripID(b2).getTripStatus());

        // trips the server no longer knows keep their stored state, but cannot be cancelled
        DispatchServer.reset();
        refresh(act, w);
        assertTrue(rows(act, R.id.ll_open_booking).startsWith("45 Main St Booked | "));
        assertEquals("[OK]", buttons(tap(act, R.id.ll_open_booking, "45 Main St")));
        assertEquals(1, bk.getBookingJobByTripID(c).getIsUnknown());
    }

    @Test
    public void zombieTripsOnTheServerAreCancelledQuietly() throws Exception {
        start();
        int a = book(act, w, "12", 47.64);
        int b = book(act, w, "30", 47.645);
        MBBookingJobDBHandling bk = new MBBookingJobDBHandling(db());
        MBBooking lost = bk.getBookingJobByTripID(b);
        // the phone loses its record of trip b while a recall for it is under way; its other
        // booking is older than time_range_check_zombie_booking minutes from b's time, so b is
        // left alone
        MBBooking other = bk.getBookingJobByTripID(a);
        String madeAt = other.getTripCreationTime();
        other.setTripCreationTime(String.valueOf(System.currentTimeMillis() - 2 * 3600000L));
        bk.updateBookingJob(other);
        assertEquals(0, recallLosing(b));
        assertEquals(1, bookings().size());

        // again, now that the other booking was made near b's booking time: b is cancelled
        // without a word, and that booking, taken for its duplicate, is dropped
        other.setTripCreationTime(madeAt);
        bk.updateBookingJob(other);
        bk.addBookingJob(lost);
        assertEquals(1, recallLosing(b));
        waitFor(() -> "5/3".equals(status(b)));
        assertNull(shownAlert());
        assertEquals("1", status(a));
        assertTrue(bookings().isEmpty());
        refresh(act, w);
        assertEquals("", rows(act, R.id.ll_open_booking));
    }

    /**
     * Refreshes the Track tab and deletes the booking of this trip after the recall went out;
     * returns the number of cancels the refresh starts.
     */
    private int recallLosing(int trip) throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ViewGroup bar = act.findViewById(R.id.track_taxi_actionbar);
        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        tasks.remove(0).run();
        new MBBookingJobDBHandling(db()).deleteBookingJobByTripId(trip);
        waitRefreshed(w);
        ShadowPausedAsyncTask.overrideExecutor(null);
        tasks.forEach(Runnable::run);
        return tasks.size();
    }

    private static String status(int trip) {
        java.util.Map<String, String> t = DispatchServer.trip(trip);
        String d = t.get("detailTripStatusUniformCode");
        return t.get("tripStatusUniformCode") + (d.isEmpty() ? "" : "/" + d);
    }
}
