/*
 * Drives push messages end to end. Each test starts MainActivity as an already registered user,
 * hands extras to GCMRegistrar.deliverMessage and lets idle() run the GCMIntentService that gets
 * started. It then checks the notifications, the alert dialogs, the app's booking database and the
 * trip state on the dispatch server. start() sets the shared activity field, so keep(), booking()
 * and the started-activity checks need start() to run first. book() places a real booking request
 * and stores the trip locally with status 11, so both sides know the trip that later pushes name.
 */
package digital.dispatch.mobilebooker.GCM;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.payment.CreditCardListActivity;
import digital.dispatch.mobilebooker.UI.payment.PaymentActivity;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.soaplibraryv2.requests.BookJobRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.BookJobResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages through GCMReceiver and GCMIntentService. */
public class GCMIntentServiceTest extends AppTestBase {

    /**
     * Set by start(). keep() and booking() reach the database through its mDataHandler, and the
     * payment checks read the activities it started.
     */
    private MainActivity activity;

    @Test
    public void pushMessagesReachTheUser() throws Exception {
        // start() returns only after login, and login needs the registration id, so an id of at
        // least 20 characters must be stored by now.
        start();
        // the registration id reached MainActivity, which logged in with it
        assertTrue(GCMRegistrar.getRegistrationId(app).length() >= 20);

        // a plain message: a notification and a dialog whose OK clears it
        push("message", "Your driver is two minutes away");
        // A plain message must raise both a notification with its text and an alert under the gcm
        // title.
        assertTrue(notifications().contains("Your driver is two minutes away"));
        assertMessage(app.getString(R.string.gcm), "Your driver is two minutes away");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on that alert is expected to clear every notification, so the count falls
        // from at least 1 to 0.
        assertEquals(0, notifications().size());

        // a late trip: the user does not wait, and the trip is cancelled at the dispatcher
        int late = book();
        // The text puts the late-trip format string after "Trip #<id> ", and the app is expected
        // to take the id from it. The alert then ends in " (Trip <id>)" instead of repeating the
        // raw text.
        push("message", "Trip #" + late + " " + app.getString(R.string.gcm_late_trip_format) + ".");
        assertMessage(app.getString(R.string.late_trip), app.getString(R.string.late_trip_msg) + " (Trip " + late + ")");
        // No on the late-trip question asks for the trip to be cancelled. The test waits first for
        // the server's trip to reach uniform status code "3" and only then for the alert that
        // reports the result.
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "3".equals(DispatchServer.trip(late).get("detailTripStatusUniformCode")));
        waitFor(() -> shownAlert() != null);
        assertMessage(app.getString(R.string.cancel_job), app.getString(R.string.track_cancel_success) + " (Trip " + late + ")");
        // After the user's own cancel, the local booking holds status 16 and the late-trip
        // notification is gone.
        assertEquals(16, booking(late).getTripStatus());
        assertEquals(Collections.emptyList(), notifications());
        answer(DialogInterface.BUTTON_POSITIVE);

        // cancelled by the dispatcher: shown, and the booking is marked cancelled
        int cancelled = book();
        // The server cancels the trip before the push, so the push agrees with its state. The app
        // must then set status 16 on the local booking, the same as after a cancel by the user.
        DispatchServer.cancel(cancelled);
        push("message", "Trip " + cancelled + " was cancelled by the dispatcher");
        assertEquals(16, booking(cancelled).getTripStatus());
        assertTrue(notifications().contains("Trip " + cancelled + " was cancelled by the dispatcher"));
        answer(DialogInterface.BUTTON_POSITIVE);

        // eID 11: the trip was redispatched under a new trip id
        int moved = book();
        int newId = DispatchServer.redispatch(moved);
        // Taken before the push because an eId 11 update is expected to add no notification, only
        // the gcm alert.
        int before = notifications().size();
        push("message", "Your trip was updated", "eId", "11", "tId", "" + moved, "newJobId", "" + newId);
        // The booking kept under the old trip id is gone, and one under the newJobId that
        // redispatch returned exists.
        assertNull(booking(moved));
        assertNotNull(booking(newId));
        assertEquals(before, notifications().size());
        assertMessage(app.getString(R.string.gcm), "Your trip was updated");
        answer(DialogInterface.BUTTON_POSITIVE);

        // eID 97: the dispatcher asks for payment; the payment screen opens for the trip
        UserAccount.setAccountNum(app, "10001");
        // An account number was set just before, so the app has a way to pay. eId 97 must then
        // start PaymentActivity for this trip.
        int fare = book();
        push("message", "Please pay your fare", "eId", "97", "tId", "" + fare, "amt", "12.50");
        // The amt extra is saved on the booking as the same text, "12.50", with no numeric
        // reformatting.
        assertEquals("12.50", booking(fare).getPaidAmount());
        // Read from the activity's started-activity queue. The trip id travels as a string extra
        // named trID.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("" + fare, pay.getStringExtra("trID"));
        assertTrue(notifications().contains("Please pay your fare"));

        // deleted messages: the user is told how many
        push(GCMRegistrar.EXTRA_SPECIAL_MESSAGE, GCMRegistrar.VALUE_DELETED_MESSAGES, GCMRegistrar.EXTRA_TOTAL_DELETED, "3");
        // The deleted-messages special message with a total of "3" must yield the gcm_deleted text
        // formatted with the number 3.
        assertTrue(notifications().contains(app.getString(R.string.gcm_deleted, 3)));
    }

    @Test
    public void lateTripsWhileAwayAreAskedOnReturn() throws Exception {
        ActivityController<MainActivity> controller = start();
        // While stopped, the late-trip pushes may only notify. No question dialog may show until
        // the activity is back in front.
        controller.pause().stop();
        // Trips 301 and 302 are never stored in the database, so only the message text identifies
        // them.
        push("message", "Trip 301 " + app.getString(R.string.gcm_late_trip_format));
        push("message", "Trip 302 " + app.getString(R.string.gcm_late_trip_format));
        assertTrue(notifications().contains("Trip 302 " + app.getString(R.string.gcm_late_trip_format)));
        assertNull(shownAlert());
        // Resuming is expected to ask one question for each late trip, in the order the pushes
        // came.
        controller.restart().resume();
        idle();
        // one question per late trip, and they are asked only once
        List<String> asked = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                asked.add(shadowOf((AlertDialog) d).getMessage().toString());
            }
        }
        String msg = app.getString(R.string.late_trip_msg);
        assertEquals(Arrays.asList(msg + " (Trip 301)", msg + " (Trip 302)"), asked);
        // The late-trip key in the mobile_booker preferences is left empty afterwards, so a later
        // resume has nothing left to ask.
        assertEquals("", app.getSharedPreferences("mobile_booker", 0).getString(CommonUtilities.LATE_TRIP_TRID, null));
    }

    @Test
    public void pushesAboutKnownTripsFollowTheirState() throws Exception {
        start();
        // nothing more is shown about a trip that is already cancelled
        keep(401, 16, 0);
        // Trip 401 was stored with status 16, so a push naming it must produce neither a
        // notification nor an alert.
        push("message", "Trip 401 has arrived");
        assertEquals(Collections.emptyList(), notifications());
        assertNull(shownAlert());
        // a trip update without a new trip id keeps the trip id
        keep(402, 12, 0);
        push("message", "Your trip was updated", "eId", "11", "tId", "402");
        // An eId 11 push without newJobId must leave the booking under its own trip id.
        assertNotNull(booking(402));
        answer(DialogInterface.BUTTON_POSITIVE);
        // no payment request without a way to pay (no account, no card), nor for a paid trip
        keep(403, 15, 0);
        // No account number is set yet in this test, so the eId 97 push for 403 only records the
        // amount.
        push("message", "Please pay", "eId", "97", "tId", "403", "amt", "9.00");
        assertEquals("9.00", booking(403).getPaidAmount());
        UserAccount.setAccountNum(app, "10001");
        // With an account now set, trip 404 is stored with an already-paid flag of 1. The payment
        // push must then start no activity, post nothing and show nothing.
        keep(404, 15, 1);
        push("message", "Please pay", "eId", "97", "tId", "404", "amt", "9.00");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.emptyList(), notifications());
        assertNull(shownAlert());
    }

    @Test
    public void lateTripsAskedOnAnotherScreenCancelEachTrip() throws Exception {
        ActivityController<MainActivity> controller = start();
        // Both trips are booked and stored. Completing b at the server makes its later cancel
        // fail, while a's cancel succeeds.
        int a = book(), b = book();
        DispatchServer.complete(b);
        // the card list is in front; a tracking update without text and two late trips come in
        // together, and the service handles all three before the screen hears of them
        controller.pause().stop();
        // Built directly rather than through launch(), so closeActivities() does not close it. It
        // is destroyed by hand at the end.
        ActivityController<CreditCardListActivity> cards = Robolectric.buildActivity(CreditCardListActivity.class).setup();
        String late = " " + app.getString(R.string.gcm_late_trip_format);
        // An eId 11 update without a message, then two late-trip texts. Each delivery queues one
        // service start.
        for (Bundle extras : new Bundle[] {extras("eId", "11", "tId", "" + a),
                extras("message", "Trip " + a + late), extras("message", "Trip " + b + late)}) {
            GCMRegistrar.deliverMessage(app, extras);
        }
        // Only the main looper runs here. One service instance then handles every queued intent in
        // order, so all three are handled before any screen reacts. idle(), by contrast, builds a
        // new service for each intent.
        shadowOf(Looper.getMainLooper()).idle();
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onHandleIntent(i);
        }
        idle();
        // the first late message asks about both trips; No cancels each, and the ended trip is refused
        shown("Trip " + a + late).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only the dialog for the first late message is answered. Its No is expected to cancel
        // both a and b.
        String done = app.getString(R.string.track_cancel_success) + " (Trip " + a + ")";
        String refused = app.getString(R.string.track_cancel_unsuccess) + " (Trip " + b + ")";
        // Both result alerts must be showing at once: success for a and the refusal for b.
        waitFor(() -> shown(done) != null && shown(refused) != null);
        assertEquals("3", DispatchServer.trip(a).get("detailTripStatusUniformCode"));
        assertEquals(16, booking(a).getTripStatus());
        // b keeps the status 11 that book() stored, because the server refused to cancel it.
        assertEquals(11, booking(b).getTripStatus());
        cards.destroy();
    }

    /**
     * Sets REGISTER_DONE, the user name and the phone so the start skips registration. It then
     * launches and waits until MainActivity has logged in and MBConfig.baseRate differs from -1.
     */
    private ActivityController<MainActivity> start() throws Exception {
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        UserAccount.setUserName(app, "Ann Lee");
        UserAccount.setPhoneNum(app, "6045550101");
        ActivityController<MainActivity> controller = launch();
        activity = controller.get();
        waitFor(() -> activity.checkIsLogin() && MBConfig.baseRate(activity) != -1);
        // accept the agreement; say no to the offer to register a card
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                // The title picks the button: positive for the agreement and negative for any
                // other showing alert. This lets either dialog order work.
                boolean eula = app.getString(R.string.eula_title).equals(shadowOf((AlertDialog) d).getTitle().toString());
                ((AlertDialog) d).getButton(eula ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        // Runs what the clicks posted, so the caller pushes into a settled activity.
        idle();
        return controller;
    }

    private void push(String... keysAndValues) {
        // Delivered the way a real GCM message arrives. idle() then runs the looper and the
        // started GCMIntentService, so results can be checked right after.
        GCMRegistrar.deliverMessage(app, extras(keysAndValues));
        idle();
    }

    private static Bundle extras(String... keysAndValues) {
        Bundle extras = new Bundle();
        // Reads the arguments in key, value pairs. For example, ("eId","11","tId","402") gives two
        // string extras. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /** The showing alert with this message, or null. */
    private static AlertDialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing message into "null" instead of throwing.
            if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Books a trip at the dispatch stand-in and keeps it in the app's database, as a booking does. */
    private int book() throws Exception {
        // A one-element array so the anonymous listeners can write the result. 0 means no answer
        // yet, -1 means an error or timeout, and any other value is the trip id.
        final int[] trip = {0};
        BookJobRequest req = new BookJobRequest(new BookJobRequest.IBookJobResponseListener() {
            public void onResponseReady(BookJobResponse response) {
                trip[0] = response.getTRID();
            }

            public void onErrorResponse(ResponseWrapper response) {
                trip[0] = -1;
            }
        }, new Request.IRequestTimerListener() {
            public void onError() {
                trip[0] = -1;
            }

            public void onProgressUpdate(int progress) {
            }
        });
        req.setSysID("999");
        req.setTaxiCompanyID("2");
        req.setPhoneNum("6045550101");
        req.setPickUpLatitude("47.64");
        req.setPickUpLongitude("-101.26");
        // The answer comes back asynchronously, so the waitFor below polls until a listener has
        // set a nonzero value.
        req.sendRequest("http://iis.com.dds.osp.itaxi.interface/", "https://mb.booking-service.example:7443/service.asmx?wsdl");
        waitFor(() -> trip[0] != 0);
        // An error answer or a timeout leaves -1 and fails the test here.
        assertTrue(trip[0] > 0);
        // The new trip is stored locally with status 11 and an already-paid flag of 0.
        return keep(trip[0], 11, 0);
    }

    /** Keeps a booked trip in the app's database. */
    private int keep(int trip, int status, int paid) {
        MBBooking booking = new MBBooking();
        booking.setBookingType(3);
        booking.setTaxiRideID(trip);
        booking.setTripStatus(status);
        booking.setAlready_paid(paid);
        // Writes through the activity's data handler, so start() must have set activity. The
        // booking type is always 3.
        new MBBookingJobDBHandling(activity.mDataHandler).addBookingJob(booking);
        return trip;
    }

    private MBBooking booking(int trip) {
        // Returns whatever the handler finds for the trip id. The tests expect null once a trip
        // has been redispatched.
        return new MBBookingJobDBHandling(activity.mDataHandler).getBookingJobByTripID(trip);
    }

    /** The texts of the notifications on show. */
    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // Collects the EXTRA_TEXT of every posted notification. A notification without that extra
        // would throw here.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    private static void assertMessage(String title, String message) {
        // Only the newest alert that is still showing is checked. If none shows, the test fails.
        AlertDialog alert = shownAlert();
        assertNotNull(alert);
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }

    private void answer(int button) {
        // Throws NullPointerException if no alert is showing. The idle() after the click lets the
        // requests and dialogs the handler starts run.
        shownAlert().getButton(button).performClick();
        idle();
    }
}
