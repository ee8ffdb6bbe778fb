/*
 * Robolectric tests of BookingMapActivity, the screen where a pickup or drop-off address is chosen
 * by GPS fix, long press, marker drag, typed search or a contact's postal address. A map is
 * reached either through MainActivity's booking screen (openMap, which keeps main and mapIntent so
 * the result can be handed back) or started directly with an ADDRESSBDL bundle (openDirect).
 * startMap sets up the device before each map is built: location permission, a Play services
 * package, an enabled GPS provider and a fix. Typed addresses go through AddressEditActivity, and
 * type() hands its result back to the map by hand. The Contacts provider serves contact rows from
 * an in-memory SQLite database so the contact flow has data to read.
 */
package digital.dispatch.mobilebooker.UI.map;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.AddressEditActivity;
import digital.dispatch.mobilebooker.UserAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking the pickup and drop-off addresses on the map screen. */
public class BookingMapActivityTest extends AppTestBase {

    /**
     * Built by the first openMap call only; later calls reuse it, so registration, launch and the
     * press on the book-taxi button happen once per test.
     */
    private MainActivity main;
    /**
     * The intent main started for the map; receiveResult is given this same intent so main can
     * match the result to its request.
     */
    private Intent mapIntent;
    /**
     * Controller of the map most recently built by startMap, kept so a test can drive its
     * lifecycle after setup, as the push test does with pause and resume.
     */
    private ActivityController<BookingMapActivity> mapController;

    @Test
    public void pickupFromPositionFixLongPressDragAndTypedSearch() throws Exception {
        final BookingMapActivity map = openMap(R.id.ll_from);
        final EditText addr = (EditText) map.findViewById(R.id.address);
        // the fix is polled once a second; the reverse lookup names the house at the position
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both conditions are awaited because the address text can arrive before the save button
        // shows; the save button is absent while a choice is pending, as the assertNull further
        // down shows.
        waitFor(() -> addr.getText().toString().equals("120 Main Street, Springfield, US") && saveButton(map) != null);
        GoogleMap gm = googleMap(map);
        // Two markers are expected once the fix is resolved; the first is clicked here and the
        // second (index 1) is the one dragged below.
        assertEquals(2, gm.getMarkers().size());
        assertTrue(gm.clickMarker(gm.getMarkers().get(0)));

        // A long press at a new position starts a reverse lookup, and the field then names the
        // nearest house, 77 River Road.
        gm.performLongClick(new LatLng(47.6190, -101.2625));
        waitFor(() -> addr.getText().toString().equals("77 River Road, Springfield, US") && saveButton(map) != null);
        // Dragging marker 1 to a new position looks the address up again, giving 300 Oak Avenue.
        Marker lift = gm.getMarkers().get(1);
        assertTrue(gm.dragMarker(lift, new LatLng(47.6401, -101.2540)));
        waitFor(() -> addr.getText().toString().equals("300 Oak Avenue, Springfield, US") && saveButton(map) != null);

        // the address field opens the edit screen: a unit and a street with two houses
        assertEquals("300 Oak Avenue, Springfield, US", type(map, "5", "Main Street"));
        // Main Street has two houses, so typing it brings up a list of two candidates; save stays
        // hidden until one is picked.
        waitFor(() -> shownAlert() != null);
        AlertDialog choice = shownAlert();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        assertEquals("45 Main Street, Springfield", choice.getListView().getAdapter().getItem(1));
        assertNull(saveButton(map));
        // Picking index 1, "45 Main Street, Springfield", with unit 5 typed gives "5-45 Main
        // Street, Springfield, US": unit, a hyphen, then house and street.
        shadowOf(choice).clickOnItem(1);
        waitFor(() -> saveButton(map) != null);
        assertEquals("5-45 Main Street, Springfield, US", addr.getText().toString());

        saveButton(map).performClick();
        // Save finishes the map; its result intent is passed to main through receiveResult, then
        // idle() lets main apply it.
        assertTrue(map.isFinishing());
        shadowOf(main).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        idle();
        // The booking screen shows only unit, house and street, without the city or country.
        assertEquals("5-45 Main Street", ((TextView) main.findViewById(R.id.tv_from_address)).getText().toString());
    }

    @Test
    public void dropOffFromAContactsPostalAddress() throws Exception {
        // Registering the provider under ContactsContract.AUTHORITY sends the app's contact
        // queries to the in-memory tables below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contact("Cara Nolan");
        final BookingMapActivity map = openMap(R.id.ll_to);
        button(map, R.string.contact_list_title).performClick();
        // The only contact so far has no postal rows, and the contact button answers with the
        // no-contacts alert.
        assertEquals(map.getString(R.string.book_map_no_contacts), alert());

        contact("Bob Stone", StructuredPostal.TYPE_HOME, "250 College Drive\nSpringfield, ND 58003",
                StructuredPostal.TYPE_WORK, "64 Hospital Lane\nSpringfield, ND 58004");
        button(map, R.string.contact_list_title).performClick();
        waitFor(() -> shownAlert() != null);
        AlertDialog names = shownAlert();
        // One name is listed although two contacts exist: only Bob Stone has postal rows.
        assertEquals(1, names.getListView().getAdapter().getCount());
        shadowOf(names).clickOnItem(0);
        AlertDialog kinds = shownAlert();
        // The second postal row, TYPE_WORK, is listed at index 1 with the label "Work".
        assertEquals("Work", kinds.getListView().getAdapter().getItem(1));
        shadowOf(kinds).clickOnItem(1);
        final EditText addr = (EditText) map.findViewById(R.id.address);
        waitFor(() -> addr.getText().toString().equals("64 Hospital Lane, Springfield, US"));
        // The marker sits at the geocoded position of the work address; positions are compared by
        // their text form.
        assertEquals(new LatLng(47.6420, -101.2210).toString(), googleMap(map).getMarkers().get(0).getPosition().toString());

        saveButton(map).performClick();
        shadowOf(main).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        idle();
        assertEquals("64 Hospital Lane", ((TextView) main.findViewById(R.id.tv_to_address)).getText().toString());
    }

    @Test
    public void onlyPickupsMustLieInTheServiceArea() throws Exception {
        // With geofencing on, type 1 (pickup) with id 0 opens the map for a new pickup.
        MBConfig.setGeofencing(app, true);
        BookingMapActivity map = openDirect(1, 0);
        EditText addr = (EditText) map.findViewById(R.id.address);
        // south of the area's edge (47.60), nearest house 77 River Road
        googleMap(map).performLongClick(new LatLng(47.5900, -101.2702));
        assertEquals(map.getString(R.string.address_not_serviceable_message), alert());
        assertEquals("77 River Road, Springfield, US", addr.getText().toString());
        // The refused pickup leaves no marker and no save button, while the same point as a
        // drop-off (type 2) below saves with RESULT_OK.
        assertTrue(googleMap(map).getMarkers().isEmpty());
        assertNull(saveButton(map));

        map = openDirect(2, 0);
        final EditText to = (EditText) map.findViewById(R.id.address);
        googleMap(map).performLongClick(new LatLng(47.5900, -101.2702));
        waitFor(() -> to.getText().toString().equals("77 River Road, Springfield, US"));
        saveButton(map).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
    }

    @Test
    public void addressesThatCannotBeFoundAreReported() throws Exception {
        MBConfig.setGeofencing(app, true);
        final BookingMapActivity map = openDirect(1, 0);
        EditText addr = (EditText) map.findViewById(R.id.address);
        // No address exists this far south: the cannot-find alert shows and no marker is placed.
        googleMap(map).performLongClick(new LatLng(47.40, -101.26));
        assertEquals(cannotFind(map), alert());
        assertTrue(googleMap(map).getMarkers().isEmpty());

        type(map, "", "99 Nowhere Road");
        assertEquals(cannotFind(map), alert());
        // After a failed search the address field's text is opaque red (ARGB 0xffff0000).
        assertEquals(0xffff0000, addr.getCurrentTextColor());

        // no such house: the street alone comes back, with the alert, and cannot be a pickup
        type(map, "", "999 Main Street");
        // When the house is unknown, the alert is the cannot-find text followed by the typed
        // address, and the field keeps only the street.
        assertEquals(cannotFind(map) + "999 Main Street", alert());
        assertEquals("Main Street, Springfield, US", addr.getText().toString());
        waitFor(() -> saveButton(map) != null);
        // Saving a street-only pickup shows the address-valid info alert instead of finishing the
        // map.
        saveButton(map).performClick();
        assertEquals(map.getString(R.string.book_map_address_valid_info), shadowOf(shownAlert()).getMessage().toString());
        assertFalse(map.isFinishing());
    }

    @Test
    public void streetNameFirstCountriesKeepTheirOrder() throws Exception {
        // Drop-off, new address; the typed street carries its house number after the name.
        BookingMapActivity map = openDirect(2, 0);
        type(map, "3", "Hauptstrasse 30");
        // (the app puts a space before the street here and strips it again for the edit screen)
        waitFor(() -> text(map).equals(" Hauptstrasse 30/3, 10115 Mittelfeld"));
        // The result id is read below to reopen the same stored address.
        saveButton(map).performClick();

        // the saved address keeps its country, so it opens street first again
        final BookingMapActivity again = openDirect(2, resultId(map));
        // Reopened from storage, the address reads street, house/unit, then city, in street-first
        // order.
        assertEquals("Hauptstrasse, 30/3, Mittelfeld", text(again));
        // The edit screen receives the unit in its own field and the street without it.
        AddressEditActivity edit = openEdit(touch(again));
        assertEquals("3", text(edit, R.id.edt_apt_num));
        assertEquals("Hauptstrasse, 30, Mittelfeld", text(edit, R.id.edt_address));

        // A long press near this position yields a street-first address with a postal code, so the
        // order follows the address found.
        googleMap(again).performLongClick(new LatLng(52.5201, 13.4049));
        waitFor(() -> text(again).equals("Hauptstrasse 12, 10115 Mittelfeld"));
    }

    @Test
    public void unitIsEditedInItsOwnField() throws Exception {
        // Stored unit 5 at the same coordinates as the simulated GPS fix; address() returns the
        // row read back with its id.
        MBAddress stored = address("5", "120", "Main Street", "Springfield", "US", 47.6358, -101.2573);
        BookingMapActivity map = openStored(stored);
        // The unit is typed with spaces and a "#", yet it is stored as just "12".
        type(map, " #12 ", "120 Main Street, Springfield");
        waitFor(() -> text(map).equals("12-120 Main Street, Springfield, US") && saveButton(map) != null);
        saveButton(map).performClick();
        assertEquals("12", addresses().getAddressById(stored.getId()).getUnit());

        // the edit screen gets the unit apart from the street; emptied, it leaves the address
        final BookingMapActivity again = openStored(addresses().getAddressById(stored.getId()));
        assertEquals("12-120 Main Street, Springfield", text(again));
        // type() returns what the edit screen opened with: the street without the "12-" unit.
        assertEquals("120 Main Street, Springfield", type(again, "", "120 Main Street"));
        waitFor(() -> text(again).equals("120 Main Street, Springfield, US") && saveButton(again) != null);
        saveButton(again).performClick();
        // An emptied unit field is stored as a null unit, not an empty one.
        assertNull(addresses().getAddressById(stored.getId()).getUnit());
    }

    @Test
    public void dropOffWithoutPinIsKeptAsTypedAndDeletedWhenEmptied() throws Exception {
        BookingMapActivity map = openDirect(2, 0);
        // A drop-off nobody can find still triggers the alert, yet saving keeps the typed text as
        // the street name with no latitude.
        type(map, "", "Airport Terminal");
        assertEquals(cannotFind(map), alert());
        saveButton(map).performClick();
        int id = resultId(map);
        assertEquals("Airport Terminal", addresses().getAddressById(id).getStreetName());
        assertNull(addresses().getAddressById(id).getLatitude());

        map = openDirect(2, id);
        assertEquals("Airport Terminal", text(map));
        // Emptying the text of a stored drop-off and saving gives result id 0 and deletes the
        // stored row.
        type(map, "", "");
        assertEquals(cannotFind(map), alert());
        saveButton(map).performClick();
        assertEquals(0, resultId(map));
        assertNull(addresses().getAddressById(id));
    }

    @Test
    public void pushesStillReachTheMapAfterAnotherScreenWasInFront() throws Exception {
        openDirect(1, 0);
        // Pausing and resuming the map, then delivering a push, checks that exactly one showing
        // alert carries its message, neither lost nor shown twice.
        mapController.pause().resume();
        Bundle extras = new Bundle();
        extras.putString("message", "Your driver is two minutes away");
        GCMRegistrar.deliverMessage(app, extras);
        idle();
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && "Your driver is two minutes away".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    /**
     * field is R.id.ll_from or R.id.ll_to on the booking screen; the click starts the map, whose
     * intent is taken and built by startMap.
     */
    private BookingMapActivity openMap(int field) throws Exception {
        if (main == null) {
            app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
            UserAccount.setUserName(app, "Ann Rider");
            UserAccount.setPhoneNum(app, "7015550123");
            main = launchAccepted();
            // Waits until MBConfig.baseRate returns something other than -1 before the booking
            // screen is opened.
            waitFor(() -> MBConfig.baseRate(main) != -1);
            main.findViewById(R.id.btn_book_taxi).performClick();
            idle();
        }
        main.findViewById(field).performClick();
        mapIntent = shadowOf(main).getNextStartedActivity();
        return startMap(mapIntent);
    }

    /** The map as the booking screen opens it: type 1 pickup, 2 drop-off; id 0 new. */
    private BookingMapActivity openDirect(int type, int id) throws Exception {
        // ADDRESSTYPE and ADDRESSID go inside the ADDRESSBDL bundle, the same shape as the result
        // bundle resultId reads.
        Bundle extras = new Bundle();
        extras.putInt("ADDRESSTYPE", type);
        extras.putInt("ADDRESSID", id);
        return startMap(new Intent(app, BookingMapActivity.class).putExtra("ADDRESSBDL", extras));
    }

    private BookingMapActivity openStored(MBAddress address) throws Exception {
        return openDirect(1, address.getId());
    }

    /** The device: Play services, location permission and a GPS fix at 120 Main Street. */
    private BookingMapActivity startMap(Intent intent) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        // Installing a package named com.google.android.gms lets the app find Play services on the
        // device.
        shadowOf(app.getPackageManager()).installPackage(gms);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6358);
        fix.setLongitude(-101.2573);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The fix is at 47.6358, -101.2573, the position the lookups in these tests resolve to 120
        // Main Street.
        shadowOf(lm).simulateLocation(fix);
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        mapController = Robolectric.buildActivity(BookingMapActivity.class, intent).setup();
        BookingMapActivity map = mapController.get();
        idle();
        // A dialog already showing once the map is idle is closed with its positive button, so
        // tests begin with no alert open.
        AlertDialog info = shownAlert();
        if (info != null) {
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return map;
    }

    private MBAddressDBHandling addresses() {
        // Each call opens a new DatabaseHandler on the application context.
        return new MBAddressDBHandling(new DatabaseHandler(app));
    }

    private MBAddress address(String unit, String house, String street, String district, String country, double lat, double lng) {
        MBAddress a = new MBAddress();
        a.setUnit(unit);
        a.setHouseNumber(house);
        a.setStreetName(street);
        a.setDistrict(district);
        a.setCountry(country);
        a.setLatitude(String.valueOf(lat));
        a.setLongitude(String.valueOf(lng));
        // addAddress returns the new id; reading the row back gives the stored object, whose id
        // openStored needs.
        return addresses().getAddressById(addresses().addAddress(a));
    }

    /** Touches the address field; returns the intent of the edit screen it opens. */
    private static Intent touch(BookingMapActivity map) {
        // The edit screen opens on a touch, not a click, so a single ACTION_DOWN at 0,0 is
        // dispatched to the field.
        map.findViewById(R.id.address).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return shadowOf(map).getNextStartedActivity();
    }

    /**
     * Types unit and street on the edit screen, saves, and hands its result to the map; returns
     * the street text the edit screen opened with.
     */
    private String type(BookingMapActivity map, String unit, String street) {
        Intent intent = touch(map);
        AddressEditActivity edit = openEdit(intent);
        String before = text(edit, R.id.edt_address);
        ((EditText) edit.findViewById(R.id.edt_apt_num)).setText(unit);
        ((EditText) edit.findViewById(R.id.edt_address)).setText(street);
        // The save button is found by its label text, as no id is used for it.
        button(edit, R.string.save).performClick();
        // The edit screen's result goes to the map with the same intent that started it.
        shadowOf(map).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        return before;
    }

    /** Waits for an alert and closes it; returns its message. */
    private String alert() throws Exception {
        waitFor(() -> shownAlert() != null);
        AlertDialog dialog = shownAlert();
        // The dialog is dismissed before its message is read, so the test continues with no alert
        // open.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private static int resultId(BookingMapActivity map) {
        // The ADDRESSID in the result bundle; 0 means no address is kept, as the emptied drop-off
        // shows.
        return shadowOf(map).getResultIntent().getBundleExtra("ADDRESSBDL").getInt("ADDRESSID");
    }

    private static String cannotFind(Activity activity) {
        return activity.getString(R.string.address_cannot_find);
    }

    private static String text(BookingMapActivity map) {
        return ((EditText) map.findViewById(R.id.address)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The edit screen; the host's window gives the focus its layout asks for. */
    private static AddressEditActivity openEdit(Intent intent) {
        ActivityController<AddressEditActivity> c = Robolectric.buildActivity(AddressEditActivity.class, intent).create();
        // Before start, the view the window's layout focuses is made the current focus, so the
        // edit screen sees the focus it expects.
        shadowOf(c.get()).setCurrentFocus(c.get().getWindow().getDecorView().findFocus());
        return c.start().postCreate(null).resume().visible().get();
    }

    private void contact(String name, Object... postal) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row));
        for (int i = 0; i < postal.length; i += 2) {
            row = new ContentValues();
            row.put(StructuredPostal.CONTACT_ID, id);
            row.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            row.put(StructuredPostal.TYPE, (Integer) postal[i]);
            row.put(StructuredPostal.FORMATTED_ADDRESS, (String) postal[i + 1]);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    /** The device's contacts as the host keeps them: contacts and their data rows. */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory database created in onCreate and kept for the life of the provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            // Column names follow the contacts contract: contact_id and mimetype, with data1,
            // data2 and data3 holding a postal row's formatted address, type and label.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The table is the URI's last path segment: "contacts" for Contacts.CONTENT_URI,
            // "data" for Data.CONTENT_URI.
            return db.query(uri.getLastPathSegment(), columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI; contact() parses it back as the contact id
            // for the data rows.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private static GoogleMap googleMap(BookingMapActivity map) {
        // The GoogleMap is taken from the SupportMapFragment with id R.id.map.
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Button saveButton(Activity activity) {
        return button(activity, R.string.save);
    }

    private static Button button(Activity activity, int text) {
        // The search starts at the content view and matches the button's label text from the given
        // string resource.
        return find((ViewGroup) activity.findViewById(android.R.id.content), activity.getString(text));
    }

    /**
     * Depth-first in child order: the first button whose text matches is returned, and null if
     * none does.
     */
    private static Button find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
                return (Button) v;
            }
            if (v instanceof ViewGroup && find((ViewGroup) v, text) != null) {
                return find((ViewGroup) v, text);
            }
        }
        return null;
    }
}
