/*
 * Drives the tracking map through Robolectric against the stubbed dispatch server. trackIntent
 * books a trip on MainActivity, has the server give it car 42, and captures the intent that the
 * booking dialog's positive button starts; trackAcceptedTrip then builds the map activity from
 * that intent. Tests change the trip on the server and advance the main looper with nextUpdate,
 * then read the result back through shown() and status(). The shared map field is read by these
 * helpers, so each test must assign it first.
 */
package digital.dispatch.mobilebooker.UI.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.TrackingFragmentTest;
import stubs.server.DispatchServer;

import static digital.dispatch.mobilebooker.UI.TrackingFragmentTest.bookings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following the car on the map, from the booking dialog's Track button. */
public class TrackingMapActivityTest extends AppTestBase {

    /**
     * Adapts this test's waitFor to the waiter type that the TrackingFragmentTest helpers take, so
     * their polling goes through it.
     */
    private final TrackingFragmentTest.Waiter w = this::waitFor;
    private TrackingMapActivity map;
    /**
     * The pickup marker as shown() renders it; every expected marker string lists it first.
     */
    private static final String PICKUP = "Pickup location@47.64,-101.25";

    /** Books a trip, lets a car take it and opens the map through the row's Track button. */
    private int trackAcceptedTrip() throws Exception {
        Intent track = trackIntent();
        // setup() takes the activity through create, start and resume before the markers are
        // awaited.
        map = Robolectric.buildActivity(TrackingMapActivity.class, track).setup().get();
        // The taxi marker sits where trackIntent had the server accept the trip: 47.65,-101.26.
        waitFor(() -> shown().equals(PICKUP + " Your taxi@47.65,-101.26"));
        // The trip number travels as the string extra trID and is parsed back so tests can address
        // the server stub by it.
        return Integer.parseInt(track.getStringExtra("trID"));
    }

    /** The intent of the Track button of a booked trip that a car has taken. */
    private Intent trackIntent() throws Exception {
        MainActivity act = TrackingFragmentTest.startVerified(app, this::launchAccepted, w);
        int trip = TrackingFragmentTest.book(act, w, "12", 47.64);
        // Car 42 at 47.65,-101.26 is the position trackAcceptedTrip waits for.
        DispatchServer.accept(trip, "42", 47.65, -101.26);
        TrackingFragmentTest.refresh(act, w);
        // The positive button of the first booking row's dialog is the Track button.
        TrackingFragmentTest.tap(act, R.id.ll_open_booking, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's queued work run so the started activity is recorded on the shadow.
        idle();
        Intent track = shadowOf(act).getNextStartedActivity();
        // Stops the test early if the button started another screen, since every later step uses
        // this intent.
        assertEquals(TrackingMapActivity.class.getName(), track.getComponent().getClassName());
        return track;
    }

    /** Lets tracking_map_update_time pass, then waits until the map shows these markers. */
    private void nextUpdate(String markers) throws Exception {
        // Moves the main looper's clock 15 seconds so a scheduled update can fire; waitFor then
        // allows for the reply arriving later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        waitFor(() -> shown().equals(markers));
    }

    private String status() {
        // Expected text has the form "Car: <number>\nStatus: <state>".
        return ((TextView) map.findViewById(R.id.booking_status)).getText().toString();
    }

    /** The markers as "title@lat,lng", oldest first. */
    private String shown() {
        // Reads the markers from the map inside the fragment, so it only works after setup has
        // attached the fragment.
        GoogleMap m = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        StringBuilder sb = new StringBuilder();
        // Markers are joined by single spaces with none trailing; an empty map gives "".
        for (Marker k : m.getMarkers())
            sb.append(sb.length() > 0 ? " " : "").append(k.getTitle()).append('@')
                    .append(k.getPosition().latitude).append(',').append(k.getPosition().longitude);
        return sb.toString();
    }

    @Test
    public void followTheCarUntilTheTripEnds() throws Exception {
        int trip = trackAcceptedTrip();
        assertEquals("Car: 42\nStatus: Accepted", status());
        assertEquals(View.VISIBLE, map.findViewById(R.id.sendMsgDriver).getVisibility());
        map.findViewById(R.id.sendMsgDriver).performClick();
        // The send-message button opens an input dialog whose view is the EditText.
        AlertDialog input = shownAlert();
        ((EditText) shadowOf(input).getView()).setText("Coming down");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending reaches the server stub later, so its message list is polled.
        waitFor(() -> DispatchServer.messages(trip).size() == 1);
        assertEquals("Message from Ann Lee : Coming down", DispatchServer.messages(trip).get(0));

        DispatchServer.accept(trip, "42", 47.645, -101.255);   // the car drives on
        nextUpdate(PICKUP + " Your taxi@47.645,-101.255");

        DispatchServer.complete(trip);
        // Once the trip is completed, only the pickup marker is left.
        nextUpdate(PICKUP);
        assertEquals("Car: 42\nStatus: Completed", status());
        // the updates (each shows a toast) stop with the trip
        int toasts = ShadowToast.shownToastCount();
        // 45 seconds spans three 15-second update intervals; an unchanged toast count shows that
        // none of them ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(45000));
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aTripTheServerNoLongerKnowsShowsThePickupAndTheGpsIsReleased() throws Exception {
        Intent track = trackIntent();
        // With the stub cleared before the map opens, the map's lookup finds no trip.
        DispatchServer.reset();
        // With the permission granted, the activity registers a GPS listener, which the shadow
        // LocationManager counts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<TrackingMapActivity> c = Robolectric.buildActivity(TrackingMapActivity.class, track).setup();
        map = c.get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getRequestLocationUpdateListeners().size());
        waitFor(() -> shown().equals(PICKUP));
        // Going through pause, stop and destroy must unregister that listener.
        c.pause().stop().destroy();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theMapFollowsARedispatchedTrip() throws Exception {
        int trip = trackAcceptedTrip();
        // redispatch returns the trip's new number.
        int next = DispatchServer.redispatch(trip);
        // booked again under the new number: no car yet
        nextUpdate(PICKUP);
        // The status text can change after the markers do, so it is awaited on its own.
        waitFor(() -> status().endsWith("Booked"));
        assertEquals("Car: \nStatus: Booked", status());
        assertEquals(View.GONE, map.findViewById(R.id.sendMsgDriver).getVisibility());
        assertEquals(next, bookings().get(0).getTaxiRideID());

        DispatchServer.accept(next, "8", 47.66, -101.24);
        nextUpdate(PICKUP + " Your taxi@47.66,-101.24");
        assertEquals("Car: 8\nStatus: Accepted", status());
        // the car is stored on the booking under its new number
        assertEquals(next, bookings().get(0).getTaxiRideID());
        assertEquals("8", bookings().get(0).getDispatchedCar());
    }
}
