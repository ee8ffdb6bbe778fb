/*
 * Lets the user pick a pickup or dropoff address on a map and saves it as a row in the local
 * address table. The address can come from a long press, a marker drag, the device location, typed
 * text or a contact's postal address. Worker threads run reverse or forward geocoding and post one
 * Message each to GeocoderHandler, which parses the Address, fills mAddrObj, rewrites the text
 * field and redraws the markers. The timestamps mFwdGeocodeTime and mRevGeocodeTime decide which
 * kind of result is still current. onSave writes mAddrObj and returns its row id through
 * setResult. For pickups with geofencing on, Save is hidden until the serviceability request
 * answers.
 */
package digital.dispatch.mobilebooker.UI.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.UiSettings;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.AddressEditActivity;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UserConfig;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.AddressServiceableRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.AddressServiceableResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookingMapActivity extends FragmentActivity implements LocationListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, View.OnClickListener, View.OnCreateContextMenuListener, AddressServiceableRequest.AddressServiceableResponseListener, Request.IRequestTimerListener {

    /**
     * Starting camera target used by setUpMapIfNeeded at zoom 3, before any stored or device
     * location is known. Both are public, static and not final, so any code in the app can change
     * the starting view before the map is built.
     */
    public  static  float         initialLat              = 47.635784f;
    public  static  float         initialLong             = -101.257324f;

  private static final String TAG = BookingMapActivity.class.getSimpleName();

    /**
     * Reverse-geocoding outcomes. The worker threads put one of these into msg.what and
     * GeocoderHandler switches on them. They are distinct from the forward codes below and from
     * GPS_TIMER_ID, although GPS_TIMER_ID goes to a different handler.
     */
    private static final int ADDRESS_SEARCH_REVERSE_ERROR                = 0;
    private static final int ADDRESS_SEARCH_REVERSE_RESULT               = 1;
    private static final int ADDRESS_SEARCH_REVERSE_NO_RESULT            = 2;

    /**
     * Forward-geocoding outcomes. ADDRESS_SEARCH_FORWARD_NO_RESULT is also the starting errCode in
     * the forward threads, meaning "no exception seen". A list only counts as a result while
     * errCode still holds that value.
     */
    private static final int ADDRESS_SEARCH_FORWARD_RESULT               = 5;
    private static final int ADDRESS_SEARCH_FORWARD_NO_RESULT            = 6;
    private static final int ADDRESS_SEARCH_FORWARD_ERROR_IO             = 7;
    private static final int ADDRESS_SEARCH_FORWARD_ERROR_ARGUMENT       = 8;
    private static final int ADDRESS_SEARCH_FORWARD_ERROR_NULL_POINTER   = 9;

    /**
     * GPSFixTimer ticks every 1000 ms. A location counts as a fix when its accuracy radius is
     * under 50 m. After 15 ticks, about 15 s, the timer gives up on a fix and uses whatever
     * location exists. On tick 3 it decides whether to warn that location services are off.
     */
    private static final int GPS_FIX_CHECK_INTERVAL                      = 1000;        // milisecond
    private static final int GPS_FIX_RANGE                               = 50;           // meter
    private static final int GPS_FIX_EXPIRE_TIME_COUNT                   = 15;           // GPS_time_interval x counter
    private static final int GPS_TIMER_ID                                = 10;
    private static final int GPS_LOCATION_SERVICE_EXPIRE_TIME            = 3;            // # of time event

    /**
     * Upper bound passed to getFromLocationName. Two or more hits lead to a pick-list dialog, and
     * one hit is applied directly.
     */
    private static final int MAX_ADDR_RETURN                             = 10;

    /**
     * Retries after an IO error, per geocoder. With the platform geocoder, errors 1 to 3 retry it,
     * error 4 switches to the map-server geocoder with the counter reset, errors 5 to 7 retry that
     * geocoder, and error 8 shows the failure dialog.
     */
    private static final int MAX_TRY                                     = 3;

    /**
     * Bundle key for the original search text. The forward result carries it back so
     * getLocFromAddress can check that the text field has not changed since the search started.
     */
    private static final String ADDRESSSTR                               = "ADDRESSSTR";

    private GoogleMap mMap ;
    private UiSettings mUiSetting;
    private Marker mMarker;
    private	Marker mMarker2;
    /**
     * Options of the last fixed (non-draggable) marker. markMove reuses them to redraw that marker
     * at a new position without rebuilding the icon.
     */
    private MarkerOptions mMarkerOp     = null;
    private Geocoder mGeocoder          = null;
    private GecoderGoogle mGecoderGoogle = null;
    /**
     * Once set to true, every later lookup, forward or reverse, goes to mGecoderGoogle instead of
     * the platform Geocoder. Only the retry-exhaustion paths in GeocoderHandler set it, and
     * nothing in this class sets it back to false.
     */
    private boolean mSwhGecoder         = false;

    private LocationManager    mLocMgr;

    private EditText           mAddrView;
    private View               mCtxView;

    private settingBtnListener      mGPSSettingListener;
    private addrEditTouchListener   mAddrEditTouchListener;

    /**
     * Set in onResume and cleared in onPause. GPSFixTimer reads it so that it does not open the
     * "location disabled" dialog while the activity is in the background; it keeps polling
     * instead.
     */
    private boolean             isForeground                     = true;

    /**
     * Wall-clock time of the latest forward and reverse request. A reverse result is applied only
     * if mFwdGeocodeTime < mRevGeocodeTime, and a forward result only if mFwdGeocodeTime >
     * mRevGeocodeTime. Example: a search at t=1000 followed by a long press at t=1500 means the
     * search result, even if it arrives last, is dropped.
     */
    private long                mRevGeocodeTime                  = 0;
    private long                mFwdGeocodeTime                  = 0;

    /**
     * Retry counts for the current reverse and forward lookup. queryAddrFromLoc and
     * queryLocFromAddr reset them, and the IO-error branches of GeocoderHandler advance them.
     */
    private int                 mRevGeocoderCount                = 0;
    private int                 mFwdGeocoderCount                = 0;

    /**
     * Tick count of GPSFixTimer. It only grows in this class, so a timer restarted by
     * onProviderEnabled continues from the old count.
     */
    private int                 mGPSFixCheckCounter              = 0;

    /**
     * Candidates from a forward lookup with several hits, kept so the pick-list dialog and the
     * context menu can map a chosen index back to an Address.
     */
    private Address[]           mAddrArray;

    /**
     * Search text that produced mAddrArray. It is passed to getLocFromAddress with the chosen
     * candidate so the text-field match check still works.
     */
    private String              mSrhStr;

    private GeocoderHandler     mGeocoderHandler;

    /**
     * Position of the dropped pin. Null means no pin: onSave then treats a dropoff as free text,
     * and GPSFixTimer keeps looking for a fix. Reverse results are matched against its exact
     * coordinates.
     */
    public  Location mCurrentLocation;


    /**
     * True when the current country writes the street name before the house number. It selects the
     * parsing helpers (English versus StrFirst) and the display format.
     */
    private boolean             mIsStreetNameFirst               = false;

    /**
     * Unit or apartment number kept apart from the house number. It is shown as "unit-house" in
     * house-number-first format and "house/unit" in street-name-first format.
     */
    private String              mUnitNum;

    /**
     * Address being edited. It is loaded from the database when an id is given, filled by
     * geocoding results and written back by onSave.
     */
    private MBAddress           mAddrObj                         = null;
    private DatabaseHandler     mDb                              = null;
    private MBAddressDBHandling mAddrDb;

    /**
     * Row id from the caller. 0 means a new address, which onSave inserts, and starts GPS polling.
     * A value above 0 means an existing row, which is loaded in onCreate and updated on save.
     */
    private int                 mAddrId;

    private int                 mAddrType;                                      // 1: pickup,  2: dropoff

    /**
     * Last forward search text, kept so IO-error retries can repeat the same query.
     */
    private String              mFwdStr;

    /**
     * Current GPS polling handler, replaced each time GPSStartTimer runs.
     */
    private GPSFixTimer         mGPSTimerHdr                      = null;

    private BroadcastReceiver   bcReceiver;
    /**
     * True while GPS or network location is enabled. onProviderEnabled uses the false-to-true
     * change to restart GPS polling.
     */
    private boolean             mIsLocServiceEnabled              = false;
    private ActionBar           mActionBar;
    /**
     * Save button of the action bar. It is removed while a serviceability check is pending and
     * added back by onResponseReady.
     */
    private ActionBar.IntentAction mIntentAction;


    /**
     * Runs the platform Geocoder off the main thread, asking for one address near the location.
     * The result goes back as a Message to the given handler, carrying the address and the queried
     * coordinates so the receiver can tell whether it still matches the pin. IO and argument
     * failures become REVERSE_ERROR, which is retried. A NullPointerException leaves bError false
     * and so becomes REVERSE_NO_RESULT, which is not retried.
     */
    public  static  void getAddressFromLocation(final Location location, final Context context, final Handler handler, final  Geocoder    geocoder) {
        Logger.v(TAG, "++getAddressFromLocation handler"+handler);

        Thread thread = new Thread() {
            @Override
            public void run() {
                Address     address             = null;
                Message     msg;
                Bundle      bundle;
                boolean     bError              = false;

                try {
                    List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    Logger.v(TAG, "returned address"+list);

                    if (list != null && list.size() > 0) {
                        address = list.get(0);
                    }

                } catch (IOException e) {
                    Logger.e(TAG, "Impossible to connect to Geocoder " + e.toString());
                    bError =   true;
                }
                catch (IllegalArgumentException iae) {
                    Logger.e(TAG, "invalid GPS location"+ iae.toString());
                    Logger.e(TAG, "  Lat="+ location.getLatitude());
                    Logger.e(TAG, "  long="+ location.getLongitude());
                    bError =   true;
                }
                catch (NullPointerException npe) {
                    Log.e(TAG, "NullPointer" + npe.toString());
                } finally {
                    // The finally block sends exactly one message per run, whatever happened in
                    // the try block, so the handler always learns the outcome of each request.
                    msg = Message.obtain();
                    msg.setTarget(handler);

                    if (address != null) {
                        msg.what = ADDRESS_SEARCH_REVERSE_RESULT;
                        bundle = new Bundle();
                        bundle.putParcelable("address", address);
                        bundle.putDouble("LATITUDE", location.getLatitude());
                        bundle.putDouble("LONGITUDE", location.getLongitude());
                        msg.setData(bundle);
                    } else {
                        if  (bError == true)
                           msg.what = ADDRESS_SEARCH_REVERSE_ERROR;
                        else
                            msg.what = ADDRESS_SEARCH_REVERSE_NO_RESULT;
                    }

                    msg.sendToTarget();

                }

            }
        };

        thread.start();

    }

    /**
     * Runs a forward lookup of up to MAX_ADDR_RETURN matches on its own thread. A non-empty list
     * with no exception becomes FORWARD_RESULT with the array and the search text. An empty list
     * becomes FORWARD_NO_RESULT with no data. Each caught exception maps to its own error code,
     * which GeocoderHandler handles differently (only IO is retried).
     */
    public  static  void    getLocationFromAddress(final String address, final Context context, final Handler handler, final Geocoder geocoder) {
        Logger.v(TAG, "++getLocationFromAddress handler");

        Thread thread = new Thread() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                List<Address>   list      = null;
                Message         msg;
                Bundle          bundle;
                int             errCode   =   ADDRESS_SEARCH_FORWARD_NO_RESULT;

                try {
                    Logger.v(TAG, "check:" + Geocoder.isPresent());

                    list = geocoder.getFromLocationName(address, MAX_ADDR_RETURN);
                    if (list != null && list.size() > 0) {
                        Logger.v(TAG, "find " + list.size() + " address");

                    }

                } catch (IOException e) {
                    Logger.e(TAG, "Impossible to connect to Geocoder" + e.toString());
                    errCode     =   ADDRESS_SEARCH_FORWARD_ERROR_IO;
                }
                catch (IllegalArgumentException iae) {
                    Logger.e(TAG, "invalid Address" + iae.toString());
                    errCode     =   ADDRESS_SEARCH_FORWARD_ERROR_ARGUMENT;
                }
                catch (NullPointerException npe) {
                    Logger.e(TAG, "NullPointer" + npe.toString());
                    errCode     =   ADDRESS_SEARCH_FORWARD_ERROR_NULL_POINTER;
                } finally {
                    msg = Message.obtain();
                    msg.setTarget(handler);

                    // errCode still at its starting value means no exception occurred, so only
                    // then is the list used. Any exception sends the matching error code instead.
                    if (list != null && errCode == ADDRESS_SEARCH_FORWARD_NO_RESULT) {
                        msg.what = ADDRESS_SEARCH_FORWARD_RESULT;
                        bundle = new Bundle();
                        if (list.size() > 0) {
                            Address[]  adrArray = list.toArray(new Address [list.size()]);
                            bundle.putParcelableArray("addressArray", adrArray);
                            bundle.putString(BookingMapActivity.ADDRESSSTR, address);
                            msg.setData(bundle);
                        } else {
                            Logger.e(TAG, "getLocationFromAddress::list is empty");
                            msg.what = ADDRESS_SEARCH_FORWARD_NO_RESULT;
                        }
                    } else {
                        msg.what = errCode;
                    }
                    msg.sendToTarget();
                }

            }
        };

        thread.start();

    }

    /**
     * Same as getAddressFromLocation but uses the GecoderGoogle geocoder. The handler uses it
     * first when no platform Geocoder exists and after the switch in GeocoderHandler. The message
     * contents and error mapping are identical, so the handler needs no second code path.
     */
    public  static  void getAddressFromLocationFromMapServer(final Location location, final Context context, final Handler handler, final  GecoderGoogle    geocoder) {
        Logger.v(TAG, "++getAddressFromLocationFromMapServer handler"+handler);

        Thread thread = new Thread() {
            @Override
            public void run() {
                Address     address             = null;
                Message     msg;
                Bundle      bundle;
                boolean     bError              = false;

                try {
                    List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    Logger.v(TAG, "returned address"+list);

                    if (list != null && list.size() > 0) {
                        address = list.get(0);
                    }

                } catch (IOException e) {
                    Logger.e(TAG, "Impossible to connect to Geocoder " + e.toString());
                    bError =   true;
                }
                catch (IllegalArgumentException iae) {
                    Logger.e(TAG, "invalid GPS location"+ iae.toString());
                    Logger.e(TAG, "  Lat="+ location.getLatitude());
                    Logger.e(TAG, "  long="+ location.getLongitude());
                    bError =   true;
                }
                catch (NullPointerException npe) {
                    Logger.e(TAG, "NullPointer " + npe.toString());
                } finally {
                    msg = Message.obtain();
                    msg.setTarget(handler);

                    if (address != null) {
                        msg.what = ADDRESS_SEARCH_REVERSE_RESULT;
                        bundle = new Bundle();
                        bundle.putParcelable("address", address);
                        bundle.putDouble("LATITUDE", location.getLatitude());
                        bundle.putDouble("LONGITUDE", location.getLongitude());
                        msg.setData(bundle);
                    } else {
                        if  (bError == true)
                            msg.what = ADDRESS_SEARCH_REVERSE_ERROR;
                        else
                            msg.what = ADDRESS_SEARCH_REVERSE_NO_RESULT;
                    }

                    msg.sendToTarget();

                }

            }
        };

        thread.start();

    }

    /**
     * Forward lookup through GecoderGoogle, with the same message mapping as
     * getLocationFromAddress. The only difference is that sending is skipped and logged when the
     * handler is null.
     */
    public  static  void    getLocationFromAddressFromMapServer(final String address, final Context context, final Handler handler, final GecoderGoogle geocoder) {
        Logger.v(TAG, "++getLocationFromAddressFromMapServer handler");

        Thread thread = new Thread() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                List<Address>   list      = null;
                Message         msg;
                Bundle          bundle;
                int             errCode   =   ADDRESS_SEARCH_FORWARD_NO_RESULT;

                try {
                    list = geocoder.getFromLocationName(address, MAX_ADDR_RETURN);
                    if (list != null && list.size() > 0) {
                        Logger.v(TAG, "find " + list.size() + " address");

                    }
                } catch (IOException e) {
                    Logger.e(TAG, "Impossible to connect to Geocoder " + e.toString());
                    errCode     =   ADDRESS_SEARCH_FORWARD_ERROR_IO;
                }
                catch (IllegalArgumentException iae) {
                    Logger.e(TAG, "invalid Address " + iae.toString());
                    errCode     =   ADDRESS_SEARCH_FORWARD_ERROR_ARGUMENT;
                }
                catch (NullPointerException npe) {
                    Logger.e(TAG, "NullPointer " + npe.toString());
                    errCode     =   ADDRESS_SEARCH_FORWARD_ERROR_NULL_POINTER;
                } finally {
                    msg = Message.obtain();
                    msg.setTarget(handler);

                    if (list != null && errCode == ADDRESS_SEARCH_FORWARD_NO_RESULT) {
                        msg.what = ADDRESS_SEARCH_FORWARD_RESULT;
                        bundle = new Bundle();
                        if (list.size() > 0) {
                            Address[]  adrArray = list.toArray(new Address [list.size()]);
                            bundle.putParcelableArray("addressArray", adrArray);
                            bundle.putString(BookingMapActivity.ADDRESSSTR, address);
                            msg.setData(bundle);
                        } else {
                            Logger.e(TAG, "getLocationFromAddressFromMapServer::list is empty");
                            msg.what = ADDRESS_SEARCH_FORWARD_NO_RESULT;
                        }
                    } else {
                        msg.what = errCode;
                    }
                    if (msg != null && handler != null)
                        msg.sendToTarget();
                    else
                        Logger.e(TAG, "cannot to sendToTarget, one of msg or handler is null");

                }

            }
        };

        thread.start();

    }

    /**
     * Accepts anything Double.parseDouble accepts after commas become dots. For example, "12,5"
     * becomes 12.5 and returns true, "1e3" returns true, "12a" returns false, and "" returns
     * false. A null argument throws NullPointerException from replace, which is not caught here.
     */
    public static    boolean isNumeric(String str)
    {
        boolean    bResult =   false;
        try
        {
            Double.parseDouble(str.replace(",", "."));
            bResult =   true;
        }
        catch(NumberFormatException e)
        {
            bResult =   false;
        }
        return bResult;
    }

    /**
     * True if the text holds any character other than ASCII letters, digits and space. For
     * example, "Main" is false, while "St." and "Nord-Ost" are true. getStrFirstCityName uses it
     * to drop tokens with punctuation.
     */
    public static  boolean  hasSpecialChar(String str) {

        Pattern p = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);

        return m.find();
    }

    /**
     * The order of steps matters. The intent bundle must be read before the database lookup, and
     * setUpMapIfNeeded runs last because setUpMap reads mAddrObj and mAddrId to rebuild the
     * address text and pick the initial camera position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_map_booking);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        Logger.v(TAG, "++BookingMap:onCreate");

        mGPSSettingListener = new settingBtnListener();
        mAddrEditTouchListener = new addrEditTouchListener();

        mAddrView     = (EditText) findViewById(R.id.address);
        if (mAddrView != null)
            mAddrView.setOnTouchListener(mAddrEditTouchListener);

        Button infoBtn = (Button) findViewById(R.id.info);
        if (infoBtn != null) {
            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfo();
                }
            });
        }

        mCurrentLocation = null;

        // Uses the application's shared DatabaseHandler when it has one, and otherwise opens its
        // own, so mAddrDb exists whenever the application object is available.
        MobileBookerApp appInstance = ((MobileBookerApp) getApplication());
        if (appInstance != null) {
            mDb = appInstance.getDatabase();
            if (mDb == null) {
                mDb = new DatabaseHandler(this);
            }
        } else
            Logger.e(TAG, "BookingDetailFragment:Cannot get application");

        if(mDb != null)
            mAddrDb             = new MBAddressDBHandling(mDb);

        mAddrObj     = new MBAddress();

        Intent intent = getIntent();
        Bundle dataBundle     = intent.getBundleExtra(MBDefinition.ADDRESS_BUNDLE);
        // The address bundle is mandatory. Without it the activity throws at once and never shows,
        // because mAddrId and mAddrType drive everything later.
        if (dataBundle != null) {
            mAddrId     =   dataBundle.getInt(MBDefinition.ADDRESS_ID);
            mAddrType   =   dataBundle.getInt(MBDefinition.ADDRESS_TYPE);
            Logger.v(TAG, "addr ID="+mAddrId);
            Logger.v(TAG, "addr Type="+mAddrType);
            Logger.v(TAG, "addr Format="+mAddrType);
        } else {
            Logger.e(TAG, "no dataBundle found!!!");
            throw new RuntimeException();
        }

        // An existing row is loaded, and a missing row is fatal. Coordinates are stored as
        // strings. For example, "43.6" and "-79.4" give a location, while "0.0" in either field
        // leaves mCurrentLocation null, so no pin is restored. Text that is not a number makes
        // parseDouble throw.
        if (mAddrId > 0) {
            mAddrObj = mAddrDb.getAddressById(mAddrId);
            if (mAddrObj == null) {
                Logger.e(TAG, "onCreate:failed to read address table");
                throw new RuntimeException();
            }
            if (mAddrObj.getLatitude() != null && mAddrObj.getLongitude() != null) {

                double  lat     =   Double.parseDouble(mAddrObj.getLatitude());
                double  lon     =   Double.parseDouble(mAddrObj.getLongitude());

                if (lat != 0.0 && lon != 0.0) {
                    mCurrentLocation = new Location("fromDatabase");
                    mCurrentLocation.setLatitude(lat);
                    mCurrentLocation.setLongitude(lon);
                }
            }
        }

        if (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP) {
            setTitle("Pickup Address");
        } else {
            setTitle("Dropoff Address");
        }

        mActionBar = (ActionBar) findViewById(R.id.book_map_actionbar);

        // The save action calls onSave. checkIfAddressServiceable and the serviceability callbacks
        // remove and re-add this same object, so it must stay the one instance created here.
        mIntentAction = new ActionBar.IntentAction(this, null, R.drawable.selector_valid_btn_bg, false, getResources().getString(R.string.save));
        mActionBar.addAction(mIntentAction, onActionBarSaveClickListerner());

        if (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP) {
            mActionBar.setTitle(R.string.title_pick_up);
        } else {
            mActionBar.setTitle(R.string.title_drop_off);
        }


        // Listens for the app's GCM "message" broadcasts while this screen exists. onDestroy
        // unregisters it, so the registration is tied to this activity's lifetime.
        bcReceiver      =  CommonUtilities.getGenericReceiver(this, mDb);
        LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver, new IntentFilter(CommonUtilities.gcmType.message.toString()));

        // The first visit shows the help dialog. Its OK button clears the first-time flag, so
        // dismissing it any other way would show it again next time.
        if(UserConfig.isFirstTimeMap(this))             onInfo();

        setUpMapIfNeeded();

    }

    /**
     * Map setup is retried here because onCreate may not have got a map yet. The context menu is
     * registered on the map view every time the activity resumes. checkLateTrip receives -1 as its
     * third argument.
     */
    @Override
    protected void onResume() {
        Logger.v(TAG, "++onResume");
        super.onResume();

        setUpMapIfNeeded();
        checkGooglePlayService();
        isForeground    =   true;


        if (mAddrView != null)
            mAddrView.setOnTouchListener(mAddrEditTouchListener);

        mCtxView =  this.getWindow().findViewById(R.id.map);
        registerForContextMenu(mCtxView);

        CommonUtilities.checkLateTrip(this, mDb, -1);
    }

    /**
     * Removes Save before sending, so a pickup cannot be saved until the service confirms the
     * point. onResponseReady puts Save back. The error callbacks clear the address instead, which
     * keeps Save off until a new lookup passes. The coordinates sent are the string fields of
     * mAddrObj that the last geocoding result filled.
     */
    public void checkIfAddressServiceable(){
        mActionBar.removeAction(mIntentAction);

        // Send AddressServiceableRequest
        AddressServiceableRequest asReq = new AddressServiceableRequest(this, this);
        asReq.setLatitude(mAddrObj.getLatitude());
        asReq.setLongitude(mAddrObj.getLongitude());
        asReq.setSystemID(MBDefinition.SYSTEM_ID);
        asReq.setSystemPassword(getResources().getString(R.string.address_serviceable_system_password));
        asReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
        // Replies arrive through the listener methods below, because this activity is passed as
        // the listener when the request is built.
        asReq.sendRequest(MBDefinition.NAME_SPACE, "https://mb.booking-service.example:7443/service.asmx?wsdl");
    }

    /*
     The address is serviceable: bring back the save action
    */
    @Override
    public void onResponseReady(AddressServiceableResponse response){
        // A new click listener is created each time, and it only forwards to onSave.
        mActionBar.addAction(mIntentAction, onActionBarSaveClickListerner());
    }

    /**
     * The service rejected the point. The user is told, and the address fields, pin and markers
     * are cleared. Save stays removed until a later lookup triggers a successful check.
     */
    @Override
    public void onErrorResponse(ResponseWrapper rWrapper){

        new AlertDialog.Builder(this)
                .setTitle(R.string.err)
                .setMessage(R.string.address_not_serviceable_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();

        // Remove all the address info
        clearData();
        markerRmv();

        Logger.v(TAG, "AddressServiceable: ResponseError - " + rWrapper.getErrorString());
    }

    /**
     * A transport failure is treated like a rejection: the address is cleared, so a pickup cannot
     * be saved without a confirmed serviceability answer.
     */
    @Override
    public void onError(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.err)
                .setMessage(R.string.err_msg_no_internet)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();

        clearData();
        markerRmv();

        Logger.v(TAG, "AddressServiceable: Error - ");
    }

    @Override
    public void onProgressUpdate(int progress){
        // Do nothing...
    }

    private View.OnClickListener onActionBarSaveClickListerner(){
        return new View.OnClickListener()
        {
            @Override
            public void onClick( final View v )
            {
                onSave();
            }
        };
    }

        /**
         * Detects Play Services by looking up its package name. If it is missing, a dialog offers
         * to quit or to install it. The install button tries three intents in turn, each used only
         * if the previous one finds no activity: the http store URL in the store app, the market
         * URI in the store app, and the http URL in any app that handles it.
         */
        private void checkGooglePlayService() {

        boolean googlePlayServices = false;

        try {
            // trying to detect Google Play Services
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            googlePlayServices = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        //Display dialog if no Google Play Services
        if (!googlePlayServices) {
            Logger.e(TAG, "no GOOGLE PLAY SERVICES");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.no_google_play_service)
                    .setMessage(R.string.book_map_no_google_play_service)
                    .setCancelable(false)
                    .setNegativeButton(R.string.negative_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setPositiveButton(R.string.install_play_service ,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        intent.setPackage("com.android.vending");
                                        startActivity(intent);

                                    } catch (ActivityNotFoundException anfe) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            intent.setPackage("com.android.vending");
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anfe1) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            startActivity(intent);
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            })
                    .create().show();
        }
    }

    /**
     * Sets up the map if it has not already been instantiated. This ensures that
     * {@link #setUpMap()} is only called once while {@link #mMap} is not null.
     * <p/>
     * It is called from {@link #onResume()} as well, since {@link #onCreate(Bundle)}
     * may not be called again when the user returns to this activity.
     */
    private void setUpMapIfNeeded() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();

            // Check if we were successful in obtaining the map.
            if (mMap != null) {

                // Wide starting view (zoom 3) at the static initial coordinates. setUpMap then
                // moves it to a stored or current location when one exists.
                LatLng      location    =   new LatLng(initialLat, initialLong);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(location)      // Sets the center of the map to the initial location
                        .zoom(3)                // Sets the zoom
                        .bearing(0)             // Sets the orientation of the camera to north
                        .tilt(0)                // Sets the tilt of the camera to 0 degrees
                        .build();               // Creates a CameraPosition from the builder

                CameraUpdate locatoinUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                mMap.moveCamera(locatoinUpdate);

                setUpMap();
            }
        }
    }

    /**
     * Configures the map for a pin-only workflow: no rotate, tilt, my-location button or zoom
     * controls. It wires the long-press, drag and marker-click callbacks. It enables the
     * my-location layer, which getBestLocation reads first. It builds both geocoders, asks for GPS
     * updates, records whether any location provider is on, and then restores a saved address or
     * starts GPS polling for a new one.
     */
    private void setUpMap() {
        Context context = getApplicationContext();

        mUiSetting  =  mMap.getUiSettings();
        mUiSetting.setRotateGesturesEnabled(false);
        mUiSetting.setTiltGesturesEnabled(false);
        mUiSetting.setMyLocationButtonEnabled(false);
        mUiSetting.setZoomControlsEnabled(false);

        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerDragListener(this);
        mMap.setOnMarkerClickListener(this);

        mMap.setMyLocationEnabled(true);

        mGeocoderHandler = new GeocoderHandler();

        // Geocoder results are requested in English (US) unless the device language is German, so
        // parsing sees one of these two locales.
        Locale tempLocale   =   Locale.US;
        if (Locale.getDefault().getLanguage().compareToIgnoreCase("de")==0)
            tempLocale  =   Locale.GERMAN;

        // With no platform Geocoder, mGeocoder stays null and every lookup goes straight to
        // mGecoderGoogle, because each query checks mGeocoder before choosing.
        try {
            if  (Geocoder.isPresent()) {
                mGeocoder = new Geocoder(context, tempLocale);
                Logger.v(TAG, "geocoder present");
            }
            else {
                mGeocoder = null;
            }
        }
        catch (java.lang.Exception ex)  {
            mGeocoder = null;
            Logger.v(TAG, "geocoder exception");
        }

        mGecoderGoogle  =  new GecoderGoogle(context, tempLocale, false);
        mRevGeocoderCount   =   0;

        // Request GPS location updates
        LocationManager    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mLocMgr  =  locationManager;

        try {
            // GPS location service
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        catch (IllegalArgumentException ile) {
            Logger.e(TAG, "GPS service IllegalArgumentException");
        }
        catch (SecurityException se) {
            Logger.e(TAG, "GPS service SecurityException");
        }

        // The location service counts as enabled if either GPS or the network provider is on.
        if  (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            Logger.v(TAG, "GPS service enabled");
            mIsLocServiceEnabled    =   true;
        }
        else {
            Logger.v(TAG, "GPS service disabled");

            if  (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
                Logger.v(TAG, "NETWORK location service enabled");
                mIsLocServiceEnabled    =   true;
            }
            else {
                Logger.v(TAG, "NETWORK location service disabled");
            }
        }

        // Rebuilds the text of a saved address. House-number-first gives "[landmark, ][unit-]house
        // street[, district]". For example, unit 12, house 100, "King St" and district
        // "Springfield" give "12-100 King St, Springfield". Street-name-first gives "street[,
        // house[/unit]][, district]", such as "Hauptstrasse, 5/2, Mitte". A saved row without a
        // street name throws.
        if (mAddrObj != null && mAddrId > 0) {
            String address = "";
            String countryCode;

            countryCode = mAddrObj.getCountry();

            // checkStreetNameFirst also writes mIsStreetNameFirst itself, so the assignment here
            // only repeats its result.
            mIsStreetNameFirst  =   checkStreetNameFirst(countryCode);
            if (mIsStreetNameFirst == false) {
                mUnitNum            = mAddrObj.getUnit();

                if (mAddrObj.getLandmark() != null)
                    address += mAddrObj.getLandmark() + ", ";

                if (mAddrObj.getHouseNumber() != null) {
                    if (mUnitNum == null) {
                        address += mAddrObj.getHouseNumber();
                        address += " ";
                    } else {
                        address += mUnitNum + "-" + mAddrObj.getHouseNumber();
                        address += " ";
                    }
                }
                if (mAddrObj.getStreetName() != null) {
                    address += mAddrObj.getStreetName();
                } else {
                    Logger.e(TAG, "street nam cannot be void address id=" + mAddrId);
                    throw new RuntimeException();
                }
                if (mAddrObj.getDistrict() != null) {
                    address += ", ";
                    address += mAddrObj.getDistrict();
                }
            } else {

                mUnitNum            = mAddrObj.getUnit();

                if (mAddrObj.getStreetName() != null) {
                    address += mAddrObj.getStreetName();
                } else {
                    Logger.e(TAG, "street nam cannot be void address id=" + mAddrId);
                    throw new RuntimeException();
                }

                if (mAddrObj.getHouseNumber() != null) {
                    if (mUnitNum == null)
                        address += ", "+mAddrObj.getHouseNumber();
                    else
                        address += ", "+mAddrObj.getHouseNumber()+"/"+mUnitNum;
                }
                if (mAddrObj.getDistrict() != null) {
                    address += ", ";
                    address += mAddrObj.getDistrict();
                }
            }
            mAddrView.setText(address);
            // A stored position restores the pin (green when complete). Otherwise the camera only
            // moves to the best known device location. moveMapView still sets mCurrentLocation, so
            // a dropoff saved afterwards takes the branch with a map position.
            if (mCurrentLocation != null) {
                if (mCurrentLocation.getLatitude() != 0.0 && mCurrentLocation.getLongitude() != 0.0) {
                    moveMapViewAndDropMark(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                }
            } else {
                Location tmpLoc =   getBestLocation();
                if (tmpLoc != null)
                    moveMapView(tmpLoc.getLatitude(), tmpLoc.getLongitude());
            }
        }
          // Only a new address (id 0) polls for a GPS fix to drop the first pin automatically.
          // Editing a saved address never starts the timer here.
          if  (mAddrId == 0)    GPSStartTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground    =   false;
    }

    /**
     * Location updates are removed only when a location permission is granted, and mLocMgr is kept
     * otherwise. The geocoder references are dropped. mMap is set to null first, so
     * GeocoderHandler ignores any lookup still in flight.
     */
    @Override
    protected void onDestroy() {
        mMap         = null;

        if (mLocMgr != null) {
            boolean permissionCoarse  =   false;
            boolean permissionfine    =   false;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                permissionCoarse  =   true;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                permissionfine  =   true;

            if  (permissionCoarse == true || permissionfine == true) {
                mLocMgr.removeUpdates(this);
                mLocMgr  = null;
            }
        }

        mGeocoder     = null;
        mGecoderGoogle  =   null;
        // Registered in onCreate, so it stays registered until the screen is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
        super.onDestroy();

    }

    /**
     * Returns the provider's last known fix only if the provider is enabled and at least one of
     * the coarse or fine permissions is granted. Otherwise, or for an unknown provider name
     * (IllegalArgumentException), it returns null.
     */
    private Location getLocationByProvider(String provider) {
        Location location = null;
        boolean permissionCoarse  =   false;
        boolean permissionfine    =   false;

        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager.isProviderEnabled(provider)) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    permissionCoarse  =   true;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    permissionfine  =   true;

                if  (permissionCoarse == false && permissionfine == false)
                    location  =   null;
                else
                    location = locationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, e.toString());
            Logger.d(TAG, "Cannot access Provider " + provider);
        }
        return location;
    }



    /**
     * Prefers the map's own my-location dot. Otherwise it compares the last GPS and network fixes.
     * If one is missing it returns the other, which may also be null. If both exist, the smaller
     * accuracy radius wins: for example, GPS 30 m against network 40 m picks GPS. A tie goes to
     * network. Fix times are only logged, never compared.
     */
    private Location getBestLocation(){
        Location bestLocation;
        Location mapLocation;

         if  (mMap!=null) {
                mapLocation = mMap.getMyLocation();
                if (mapLocation != null) {
                    Logger.v(TAG, "getBestLocation map location accurate = " + mapLocation.getAccuracy());
                    bestLocation =  mapLocation;
                    return  bestLocation;
                }
            }

            Location gpsLocation        = getLocationByProvider(LocationManager.GPS_PROVIDER);
            Location networkLocation    = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

        // if we have only one location available, the choice is easy
        if (gpsLocation == null) {
            Logger.v(TAG, "No GPS Location available.");
            bestLocation =  networkLocation;
            return bestLocation;
        }
        if (networkLocation == null) {
            Logger.v(TAG, "No Network Location available");
            bestLocation =  gpsLocation;
            return bestLocation;
        }

           Logger.v(TAG, "GPS location:");
            Logger.v(TAG, "   accurate="+gpsLocation.getAccuracy()+" time="+gpsLocation.getTime());
            Logger.v(TAG, "Netowrk location:");
            Logger.v(TAG, "   accurate="+networkLocation.getAccuracy()+" time="+networkLocation.getTime());

          if  (gpsLocation.getAccuracy() < networkLocation.getAccuracy()) {
              Logger.v(TAG, "use GPS location");
              bestLocation = gpsLocation;
          } else {
              Logger.v(TAG, "use networkLocation");
              bestLocation = networkLocation;
          }

           return  bestLocation;
    }

    /**
     * Without any location, a dialog offers the location settings. Otherwise the camera centres on
     * the fix at zoom 16.5, a default pin is placed, the field shows a loading text, and a reverse
     * lookup starts. The lookup timestamp makes any pending forward result stale.
     */
    public void onCurrentLocation(View view) {
        Location        currentLocation =   getBestLocation();

        if (currentLocation == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.GPS_location)
                    .setMessage(R.string.book_map_GPS_service_disabled)
                    .setCancelable(false)
                    .setNeutralButton(R.string.GPS_setting, mGPSSettingListener)
                    .setPositiveButton(R.string.positive_button, null)
                    .show();
        }  else {
            LatLng      location    =   new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            Logger.v(TAG, "currentLocation address " + location.toString());

            mCurrentLocation    =   currentLocation;
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)      // Sets the center of the map to location user
                    .zoom(16.5f)                // Sets the zoom
                    .bearing(0)             // Sets the orientation of the camera to north
                    .tilt(0)                // Sets the tilt of the camera to 0 degrees
                    .build();               // Creates a CameraPosition from the builder

            CameraUpdate locatoinUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.moveCamera(locatoinUpdate);

            markerAdd(location);
            mAddrView.setText(R.string.loading_address_msg);
            queryAddrFromLoc();
        }
    }

    /**
     * Points the pin and camera at a geocoded position and records it as mCurrentLocation. The pin
     * is green only when verifyAddress finds all required fields, so callers fill mAddrObj before
     * calling it.
     */
    public  void moveMapViewAndDropMark(double lat, double lon) {
        Logger.v(TAG, "++moveMapView");

        Location        location    =   new Location("LongPressLocationProvider");
        location.setLatitude(lat);
        location.setLongitude(lon);
        mCurrentLocation    =   location;

        LatLng          userLocation =  new LatLng(lat, lon);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(userLocation)  // Sets the center of the map to the given location
                .zoom(16.5f)                // Sets the zoom
                .bearing(0)             // Sets the orientation of the camera to north
                .tilt(0)                // Sets the tilt of the camera to 0 degrees
                .build();               // Creates a CameraPosition from the builder

        CameraUpdate locatoinUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.moveCamera(locatoinUpdate);

        if  (verifyAddress() == true) {
            markerAddGreen(userLocation);
        } else {
            markerAdd(userLocation);
        }

    }

    /**
     * Same camera move and mCurrentLocation update as moveMapViewAndDropMark, but no marker is
     * drawn.
     */
    public  void moveMapView(double lat, double lon) {
        Logger.v(TAG, "++moveMapView");

        Location        location    =   new Location("LongPressLocationProvider");
        location.setLatitude(lat);
        location.setLongitude(lon);
        mCurrentLocation    =   location;

        LatLng          userLocation =  new LatLng(lat, lon);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(userLocation)  // Sets the center of the map to the given location
                .zoom(16.5f)                // Sets the zoom
                .bearing(0)             // Sets the orientation of the camera to north
                .tilt(0)                // Sets the tilt of the camera to 0 degrees
                .build();               // Creates a CameraPosition from the builder

        CameraUpdate locatoinUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.moveCamera(locatoinUpdate);
        // just move map and not drop pin
    }

    /**
     * On Honeycomb and later the task runs on the thread pool, so it need not wait behind other
     * AsyncTasks on the serial executor. Older versions only have execute.
     */
    @SuppressLint("NewApi")
    public void onContactList(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetContactListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
        } else {
            new GetContactListTask().execute();
        }
    }

    /**
     * Position changes are not pushed into the screen. Code that needs a location calls
     * getBestLocation on demand instead.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Callback called when Location service state changes
        // returns one of the following --> OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or AVAILABLE
        if (status == LocationProvider.OUT_OF_SERVICE) {
            Logger.v(TAG, "onStatusChanged: OUT_OF_SERVICE");
        }
        else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            Logger.v(TAG, "onStatusChanged:TEMPORARILY_UNAVAILABLE");
        }
    }

    /**
     * Only the first enable after location was off counts. It restarts GPS polling when no pin
     * exists yet. The new timer inherits the tick count, so past 15 ticks it goes straight to the
     * fallback branch.
     */
    @Override
    public void onProviderEnabled(String provider) {

        // Callback called when a location provider is turned ON
        Logger.v(TAG, "onProviderEnabled::"+ provider);
        if  (mIsLocServiceEnabled == false) {
            mIsLocServiceEnabled = true;
            if  (mCurrentLocation == null) {
                GPSStartTimer();
            }
        }
    }

    /**
     * The flag is cleared only if no location source at all can supply a fix, so turning one
     * provider off while another still works keeps it true.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // Callback called when a location provider is turned OFF
        Logger.v(TAG, "onProviderDisabled::"+provider);
        Location loc =  getBestLocation();
        if (loc == null)
            mIsLocServiceEnabled    =   false;
    }

    /**
     * A long press places a new default pin, shows the loading text and starts a reverse lookup
     * for exactly these coordinates. GeocoderHandler later compares them with mCurrentLocation to
     * discard results from older presses.
     */
    @Override
    public void onMapLongClick(LatLng point) {

        Logger.v(TAG, "++OnMapLongClick");
        Location        location    =   new Location("LongPressLocationProvider");

        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);

        LatLng          clickLocation   =   new LatLng(location.getLatitude(), location.getLongitude());
        mCurrentLocation    =   location;
        markerAdd(clickLocation);
        mAddrView.setText(R.string.loading_address_msg);
        queryAddrFromLoc();
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // the new position is handled in onMarkerDragEnd
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        Logger.v(TAG, "++onMarkerDragEnd");

        LatLng      dragLocation     =  marker.getPosition();
        // A copy of mCurrentLocation is moved, so a lookup still running for the old position
        // keeps its own coordinates. It must not be null here. That holds because a marker is
        // only added after mCurrentLocation is set, and clearData removes both markers when it
        // nulls mCurrentLocation.
        mCurrentLocation    =   new Location(mCurrentLocation);
        mCurrentLocation.setLatitude(dragLocation.latitude);
        mCurrentLocation.setLongitude(dragLocation.longitude);

        // The fixed marker is redrawn from mMarkerOp at the drop point, which shows it again after
        // onMarkerDragStart hid it. The draggable marker stays where the user released it, and the
        // reverse lookup then names the new position.
        markMove(dragLocation);

        queryAddrFromLoc();
  }

    @Override
    public void onMarkerDragStart(Marker marker) {
        Logger.v(TAG, "++onMarkerDragStart");
        // Hides the fixed marker during the drag so only the dragged marker moves on screen.
        mMarker.setVisible(false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Logger.v(TAG, "++onMarkerClick");

        // Returning true consumes the click, so the map does not open an info window or re-centre
        // on the marker.
        return true;
    }

    @Override
    public void onClick(View v) {
        Logger.v(TAG, "++onClick");

    }

    /**
     * There are three save paths. A pickup must pass verifyAddress and is inserted when mAddrId is
     * 0, otherwise updated. A dropoff without a pin is saved as free text. A dropoff with a pin is
     * saved like a pickup but without verification. Each path that saves ends with setResult
     * carrying the type and row id, then finish.
     */
    private void onSave() {
        Logger.v(TAG, "menu save button pressed, close activity");

        int rowId;

        if (mAddrDb == null) {
            throw new RuntimeException();
        }

        if (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP) {
            // A pickup needs a house number, street, district and both coordinates. Without them
            // the user is told and the screen stays open.
            if (verifyAddress() == false) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.address_invalid)
                    .setMessage(R.string.book_map_address_valid_info)
                    .setCancelable(false)
                    .setPositiveButton(R.string.positive_button, null)
                    .show();
                Logger.v(TAG, "not valid address");
                return;
            } else {
                if (mAddrId == 0) {
                    rowId = mAddrDb.addAddress(mAddrObj);
                } else {
                    mAddrDb.updateAddress(mAddrObj);
                    rowId = mAddrObj.getId();
                }
            }

            Logger.v(TAG, "onSave: rowID="+rowId);
            // A row id of 0 or below means the insert failed. It is treated as fatal rather than
            // returning an unusable id to the caller.
            if (rowId <= 0) {
                    Logger.e(TAG, "failed to add address obj to database");
                    throw new RuntimeException();
            }

            Intent addrIntent = new Intent();
            Bundle addrBundle = new Bundle();
            if (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP)
                addrBundle.putInt(MBDefinition.ADDRESS_TYPE, MBDefinition.ADDRESS_TYPE_PICKUP);
            else    addrBundle.putInt(MBDefinition.ADDRESS_TYPE, MBDefinition.ADDRESS_TYPE_DROPOFF);
            addrBundle.putInt(MBDefinition.ADDRESS_ID, rowId);
            addrIntent.putExtra(MBDefinition.ADDRESS_BUNDLE, addrBundle);

            setResult(RESULT_OK, addrIntent);
            finish();

        } else {        //drop off address
            if (mCurrentLocation == null) {         //for drop off address, no drop pin on map
                // Leading spaces and the commas right after them are removed. For example, "
                // ,Main St" becomes "Main St". The pattern needs at least one space, so ",Main St"
                // stays as it is.
                String addr     = mAddrView.getText().toString().replaceFirst("^[ ]+,*", "");       //ignore space and ','
                    rowId = 0;
                //check if dropoff address is "", if yes then do nothing
                if ("".equalsIgnoreCase(addr)) {
                    if (mAddrId != 0) {
                        mAddrDb.deleteAddressById(mAddrId);
                        mAddrId = 0;
                    }
                } else {
                    // Free text is stored entirely as the street name. House number and district
                    // are cleared so no stale geocoded parts remain.
                    mAddrObj.setHouseNumber(null);
                    mAddrObj.setStreetName(addr);
                    mAddrObj.setDistrict(null);

                    if (mAddrId == 0) {
                            rowId = mAddrDb.addAddress(mAddrObj);
                        } else {
                        mAddrDb.updateAddress(mAddrObj);
                        rowId       = mAddrObj.getId();
                        }
                    }

                Intent addrIntent = new Intent();
                Bundle addrBundle = new Bundle();

                addrBundle.putInt(MBDefinition.ADDRESS_TYPE, MBDefinition.ADDRESS_TYPE_DROPOFF);
                addrBundle.putInt(MBDefinition.ADDRESS_ID, rowId);
                addrIntent.putExtra(MBDefinition.ADDRESS_BUNDLE, addrBundle);

                setResult(RESULT_OK, addrIntent);
                finish();
            } else {                                // address is right marked on map
                if (mAddrId == 0) {
                    rowId = mAddrDb.addAddress(mAddrObj);
                } else {
                    mAddrDb.updateAddress(mAddrObj);
                    rowId = mAddrObj.getId();
                }

                Logger.v(TAG, "onSave: rowID=" + rowId);
                if (rowId <= 0) {
                    Logger.e(TAG, "failed to add address obj to database");
                    throw new RuntimeException();
                }

                Intent addrIntent = new Intent();
                Bundle addrBundle = new Bundle();
                addrBundle.putInt(MBDefinition.ADDRESS_TYPE, MBDefinition.ADDRESS_TYPE_DROPOFF);
                addrBundle.putInt(MBDefinition.ADDRESS_ID, rowId);
                addrIntent.putExtra(MBDefinition.ADDRESS_BUNDLE, addrBundle);

                setResult(RESULT_OK, addrIntent);
                finish();
            }
        }


    }

    /**
     * The first-time flag is cleared only through the positive button. The dialog is created fresh
     * each time, so onCreate can call it before the map exists.
     */
    private void    onInfo() {
        final AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
        infoDialogBuilder.setTitle(R.string.title_info);
        infoDialogBuilder.setMessage(R.string.book_map_msg_info);
        infoDialogBuilder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                UserConfig.setFirstTimeMap(BookingMapActivity.this, false);
            }


        });
        infoDialogBuilder.show();
    }

    private String getCityNameEnglish(Address addr) {
            String  cityName        = null;

                String  locality        = addr.getLocality();           //city
                String  adminArea       = addr.getAdminArea();          //ON
                String  subAdmin        = addr.getSubAdminArea();       //York Region
                addr.getFeatureName();

                                  //first try to detect city name by assuming that
                if (locality != null) {             //city name has the bigger possibility to be included into address line
                    for (int i=0; i<=addr.getMaxAddressLineIndex();i++) {
                        if (addr.getAddressLine(i).contains(locality)) {
                            cityName = locality;
                        }
                    }
                }
                if (subAdmin != null && cityName == null) {
                    for (int i=0; i<=addr.getMaxAddressLineIndex();i++) {
                        if (addr.getAddressLine(i).contains(subAdmin)) {
                            cityName = subAdmin;
                        }
                    }
                }
                if (adminArea != null && cityName == null) {
                    for (int i=0; i<=addr.getMaxAddressLineIndex();i++) {
                        if (addr.getAddressLine(i).contains(adminArea)) {
                            cityName = adminArea;
                        }
                    }
                }
                if (cityName == null) {
                    String                          addrLine;
                    String[]                        strComp;
                    if (addr.getMaxAddressLineIndex() > 1) {
                        addrLine = addr.getAddressLine(addr.getMaxAddressLineIndex() - 1);  //skip line zero cause that when city name is located
                    } else {
                        addrLine = addr.getAddressLine(0);
                    }
                    strComp = addrLine.replaceFirst("^[ ]+,*", "").split(",");
                    cityName = strComp[0].trim();
                }

        return  cityName;
    }

    /**
     * Uses the thoroughfare when it appears in an address line, and returns null if it never
     * appears. Without a thoroughfare, a known house number picks the first line containing it:
     * for "100 King St, Springfield", the first comma piece minus "100" gives "King St". Otherwise
     * the city locates the line: the street is its first piece, or the last piece of the line
     * before when the city itself is first.
     */
    private   String  getStreetNameEnglish(Address addr) {
        String  streetName      =   null;

        String  streetNum       =   getStreetNumEnglish(addr);
        String  cityName        =   getCityNameEnglish(addr);
            String  thoroughFare    =   addr.getThoroughfare();

            if  (thoroughFare != null) {
                for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                    if (addr.getAddressLine(i).contains(thoroughFare)) {
                        streetName = thoroughFare;
                    }
                }
            }   else {
                if (streetNum != null) {
                    for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                        String strAddr = addr.getAddressLine(i);
                        if (strAddr.contains(streetNum)) {
                            String[] addrComp;
                            addrComp = strAddr.split(",");
                            streetName = addrComp[0].replace(streetNum, "").trim();
                            break;
                        }
                    }
                } else {
                    if (cityName != null) {
                        for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
                            String strAddr = addr.getAddressLine(i);
                            if (strAddr.contains(cityName)) {
                                String[] addrComp;
                                addrComp = strAddr.split(",");
                                if (addrComp[0].contains(cityName)) {
                                    if (i > 0) {
                                        String[] addrCompTwo;
                                        addrCompTwo = addr.getAddressLine(i - 1).split(",");
                                        streetName = addrCompTwo[addrCompTwo.length - 1].trim();
                                    }
                                } else {
                                    streetName = addrComp[0].trim();
                                }
                                break;
                            }
                        }
                    }
                }
            }

        return  streetName;

    }

    /**
     * A feature name of digits only is the number ("100"). A range takes its first part ("100-104"
     * gives "100"). Otherwise the first "digits[-digits]" followed by whitespace in any address
     * line is used, minus the trailing whitespace and anything from the dash. For example, "5-100
     * Main St" gives "5".
     */
    private String getStreetNumEnglish(Address addr) {
        String  streetNum       =   null;

        String  feature         =   addr.getFeatureName();

        if (feature != null && feature.matches("\\d+")) {
            streetNum    =  feature;
        } else {
            if (feature != null && feature.matches("\\d+(-\\d+)?"))
            {
                String[]    strComp =   feature.split("-");
                streetNum =   strComp[0];
            }   else {
                for (int i=0; i<=addr.getMaxAddressLineIndex(); i++) {
                    Pattern    pattern   =   Pattern.compile("\\d+(-\\d+)?\\s");
                    Matcher     matcher =   pattern.matcher(addr.getAddressLine(i));

                    boolean found = matcher.find();
                    if  (found)      {
                        String  find            =   matcher.group(0);
                        String  strFind         =   find.substring(0, find.length() - 1);
                        String[]    strComp     =   strFind.split("-");
                        streetNum               =   strComp[0];
                        break;
                    }
                }
            }
        }

        return  streetNum;

    }

    /**
     * Parses the number from typed text. The first space-separated token is split on non-digits
     * and the first digit run is kept. For example, "12A King" gives "12", "A12 King" gives "12"
     * (the empty leading piece is not numeric), and "King St" gives null because the split leaves
     * no pieces.
     */
    private   String  getStreetNumEnglish(String addr) {
        String  streetNum   =   null;
            String[]  addrComp;
            String strAddr   =   addr.replaceFirst("^[ ]+,*", "");     //ignore space and ','

            if (strAddr != null) {
                addrComp = strAddr.split(" ");  //get street number, assume it will be the very first element of array
                if (addrComp.length > 0) {
                    streetNum = addrComp[0];
                    if (streetNum != null) {
                        addrComp = streetNum.split("\\D");         //make sure it is number only
                        if  (addrComp.length == 0) {
                            streetNum = null;
                        } else {
                            for (int i=0; i<addrComp.length; i++) {     //find number  in string array
                                if (isNumeric(addrComp[i])) {
                                    streetNum = addrComp[i];
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        return  streetNum;

    }


    private  String  getStrFirstCityName(Address addr) {
        String  cityName        = null;

        String  locality        = addr.getLocality();           //city
        String  adminArea       = addr.getAdminArea();          //ON
        String  subAdmin        = addr.getSubAdminArea();       //York Region

        String addrLine;

        if (addr.getMaxAddressLineIndex() > 1) {
            addrLine = addr.getAddressLine(1);
        } else {
            addrLine = addr.getAddressLine(0);
        }
        if (addrLine == null)   {
            cityName    =   null;
        }  else {
            if  (locality != null) {
                if (addrLine.contains(locality.subSequence(0, locality.length())) == true) {
                    cityName = locality;
                }
            }
            if  (subAdmin != null && cityName == null) {
                if (addrLine.contains(subAdmin.subSequence(0, subAdmin.length())) == true) {
                    cityName = subAdmin;
                }
            }
            if  (adminArea != null && cityName == null) {
                cityName    = adminArea;
            }
            if  (cityName == null) {
                //strip the address line, keep only the words without digits or special characters
                String[]  temp;

                temp    =   addrLine.split("\\s+");

                cityName  =   "";
                for (int i=0; i<temp.length; i++) {
                    Logger.v(TAG, "has special char: " + hasSpecialChar(temp[i]) + ", string: " + temp[i]);
                    if ((isNumeric(temp[i]) == false)  && (hasSpecialChar(temp[i]) == false)) {
                        cityName +=  temp[i]+" ";
                    }
                }
                // Drops the trailing space added after the last kept word. When no word survives,
                // the name stays an empty string, not null.
                if (cityName.length() > 1) {
                    cityName     =   cityName.substring(0, cityName.length()-1);        //remove the last blank
                }
            }
        }

        return  cityName;
    }

    private  String  getStrFirstStreetName(Address addr) {

              String[]  addrComp;
            String  strAddr = addr.getAddressLine(0);
            String  streetNum   =   getStrFirstStreetNum(addr);

        if (streetNum != null) {
            if  (strAddr != null) {
                addrComp = strAddr.split(",");
                addrComp = addrComp[0].split("\\s+");
                strAddr= "";
                for (int i=0; i<addrComp.length; i++) {
                    if (addrComp[i].contains(streetNum) == false)
                        strAddr +=  addrComp[i]+" ";
                }
                strAddr     =   strAddr.substring(0, strAddr.length()-1);        //remove the last blank
            }
        }

        return  strAddr;

    }

    private  String  getStrFirstStreetNum(Address addr) {
        String      s               =   null;

        String  strAddr             =   addr.getFeatureName();
        String  firstAddr           =   addr.getAddressLine(0);

        if (strAddr != null && isNumeric(strAddr) && firstAddr.contains(strAddr)) {
            s  =   strAddr;
        }   else    {
            if  (strAddr != null && strAddr.contains("-") == true) {
                String[]    subStr  =   strAddr.split("-");
                s    =   subStr[1];
            }  else      {
                if  (strAddr != null && strAddr.contains("/") == true) {
                    String[]    subStr  =   strAddr.split("/");
                    s    =   subStr[1];
                }   else {

                    String[]  addrComp;
                    strAddr = firstAddr;
                    addrComp = strAddr.split(" ");  //street number is assumed to be the last element of array
                    if (addrComp.length > 1) {
                        s = addrComp[addrComp.length-1];
                        if (isNumeric(s))       s   = addrComp[addrComp.length-1];
                        else                    s   = null;
                    }
                }
            }
        }

        return  s;

    }

   /**
    * Returns the leading digits of the first token: "5a Hauptstrasse" gives "5". A token that
    * starts with a non-digit, such as "a5", gives an empty string rather than null. A token with
    * no digits gives null.
    */
   private  String getStrFirstStreetNum(String addr) {

       String s = null;
           String[] addrComp;
           String strAddr = addr.replaceFirst("^[ ]+,*", "");         //ignore space and ','

           if (strAddr != null) {
               addrComp = strAddr.split(" ");  //get street number, assume it will be the very first element of array
               if (addrComp.length > 0) {
                   s = addrComp[0];
                   if (s != null) {
                       addrComp = s.split("\\D");         //make sure it is number only
                       if (addrComp.length == 0) {
                           s = null;
                       } else {
                           s = addrComp[0];
                       }
                   }
               }
           }

       return  s;

   }


    /**
     * Case-insensitive prefix test. For example, "KING ST 5" with "King St" is true, and "100 King
     * St" with "King St" is false.
     */
    private    boolean  isFoundAddr(String addrStr, String streetName) {
        boolean     bResult     = false;

            if (addrStr != null)  {
                String     addrStrUpcase    =   addrStr.toUpperCase();
                String     streetNameUpcase = streetName.toUpperCase();
                if (addrStrUpcase.startsWith(streetNameUpcase))
                bResult     =   true;
            }

        return bResult;
    }

    /**
     * Reads a unit prefix from typed house-number-first text. The first token must start with 1-9,
     * have up to four more allowed characters (digits, a, b, A, B), then a dash and a digit. For
     * example, "12-100 King St" gives "12" and "12B-100 King" gives "12B". Text without a space,
     * or a first token that does not match, gives null.
     */
    private  String  extractUnitNumFromString(String addrStr) {

        String  s =   null;
        //Handle Unit ID number from address, for case of English street number first
        final String   UNITPREFIX_REG_PATTERN   = "^[1-9]{1}[{0-9}{a-b}{A-B}]{0,4}-[0-9]";
        String[]    addrComp;
        boolean     bResult     = false;

        if (addrStr != null) {
            addrComp = addrStr.split(" ");  //get street number, assume it will be the very first element of array
            if (addrComp.length > 1) {
                String   streetNum   =   addrComp[0];
                Pattern  p  =   Pattern.compile(UNITPREFIX_REG_PATTERN);
                Matcher m   =   p.matcher(streetNum);
                bResult     =   m.find();
                if (bResult == true)    {
                    addrComp    =   streetNum.split("-");
                }
            }
            if (bResult == true)
                s = addrComp[0];
        }

        return  s;

    }
    /**
     * Keeps only letters, digits and the brace characters listed in the class, so " #12 " becomes
     * "12". A result with nothing left becomes null, which makes onActivityResult look for the
     * unit inside the address text instead.
     */
    private   String  getUnitNumEnglish (String strAddr) {
        String  unitNum;

        if (strAddr == null) {
            unitNum    =   null;
        } else {
            Pattern p   =   Pattern.compile("[^{a-z}{A-Z}{0-9}]+");
            unitNum      =   p.matcher(strAddr).replaceAll("");
            if (unitNum.equalsIgnoreCase("")) unitNum   =   null;
        }
        return  unitNum;
    }


	/*
	remove unit num in English format
	 */
    private    String  stripUnitNum(String strAddr) {
        // Removes one leading space and then a "<unit>-" prefix. With mUnitNum "12", " 12-100 King
        // St" becomes "100 King St". With no unit, only the space is removed.
        String  regExStr    =   "^"+mUnitNum+"\\-";
        String  str;

        str   =    strAddr.replaceFirst("^[ ]?","");
        if  (mUnitNum != null)
            str =  str.replaceFirst(regExStr, "");
        return str;
    }

    /**
     * Removes one leading space and the first "/<unit>". With mUnitNum "2", "Hauptstrasse 5/2,
     * Mitte" becomes "Hauptstrasse 5, Mitte".
     */
    private    String  stripStrFirstUnitNum(String strAddr) {
        String  regExStr    =   "/"+mUnitNum;
        String  str;

        str   =    strAddr.replaceFirst("^[ ]?","");
        if  (mUnitNum != null)
            str =  str.replaceFirst(regExStr, "");
        return str;
    }

    /**
     * Complete means house number, street, district, latitude and longitude are all non-null;
     * empty strings still pass. Landmark, unit, postal code and country are not required. The
     * result picks the green marker and gates pickup saving.
     */
    private    boolean verifyAddress() {

        boolean bResult  =   false;
        if (mAddrObj != null) {
            mAddrObj.print();
            if (mAddrObj.getHouseNumber() != null && mAddrObj.getStreetName() != null && mAddrObj.getDistrict() != null && mAddrObj.getLatitude() != null && mAddrObj.getLongitude()!= null)   {
                bResult =   true;
            }
        }
        return  bResult;
    }

    /**
     * A fix needs a best location with an accuracy radius under 50 m and a map my-location dot. It
     * then places the pin and starts a reverse lookup. Placing the pin sets mCurrentLocation,
     * which is what stops GPSFixTimer from rescheduling.
     */
    private boolean GPSFixCheck() {
        boolean bFix    =   false;
        Location        loc;
        Location        mapLocation =   null;

        loc = getBestLocation();
        if  (loc == null) {
            return  bFix;
        }

        Logger.v(TAG, "currentlocation:");
        Logger.v(TAG, "   accurate="+loc.getAccuracy()+" time="+loc.getTime());

       if  (loc.getAccuracy() < GPS_FIX_RANGE && mMap!=null) {
            mapLocation =   mMap.getMyLocation();
            if (mMap != null && mapLocation != null) {
                bFix =   true;
                focusMapAndPlaceMarker(loc);
            }
        }
        return bFix;
    }

    /**
     * Same camera move, default pin and reverse lookup as onCurrentLocation, without the dialog
     * for a missing location, which is handled here by the early return.
     */
    private void focusMapAndPlaceMarker(Location loc) {

        if  (loc == null )      return;

        LatLng      location    =   new LatLng(loc.getLatitude(), loc.getLongitude());
        Logger.v(TAG, "currentLocation address " + location.toString());

        mCurrentLocation    =   loc;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location)      // Sets the center of the map to location user
                .zoom(16.5f)                // Sets the zoom
                .bearing(0)             // Sets the orientation of the camera to north
                .tilt(0)                // Sets the tilt of the camera to 0 degrees
                .build();               // Creates a CameraPosition from the builder

        CameraUpdate locatoinUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.moveCamera(locatoinUpdate);

        markerAdd(location);
        mAddrView.setText(R.string.loading_address_msg);
        queryAddrFromLoc();

    }

    /**
     * With no previous options (no pin was ever placed), the old marker is removed and nothing is
     * added.
     */
    private   void  markMove (LatLng  userLocation) {
        if (mMarker != null)
            mMarker.remove();

        if (mMarkerOp != null) {
            mMarkerOp.position(userLocation);
            mMarker  =  mMap.addMarker(mMarkerOp);
        }
    }

    /**
     * Draws two markers at the same point: a fixed one (mMarker) and a draggable one (mMarker2).
     * Dragging moves only mMarker2, and onMarkerDragEnd moves mMarker to meet it. The green icons
     * mark a complete address, and markerAdd draws the same pair with the default icons.
     */
    private  void  markerAddGreen(LatLng  userLocation) {
        if (mMarker != null)
            mMarker.remove();

        mMarkerOp =  new MarkerOptions()
                .position(userLocation)
                .title("Location")
                .icon(BitmapDescriptorFactory.fromResource((R.drawable.marker_72_green)))
                .draggable(false);
        mMarker  =  mMap.addMarker(mMarkerOp);

       if (mMarker2 != null) {
            mMarker2.remove();
        }

        mMarker2 = mMap.addMarker(new MarkerOptions()
                .position(userLocation)
                .icon(BitmapDescriptorFactory.fromResource((R.drawable.marker_lift_72_green)))
                .title("lift")
                .draggable(true));

    }

    private  void  markerAdd(LatLng  userLocation) {
        if (mMarker != null)
            mMarker.remove();

        mMarkerOp =  new MarkerOptions()
                .position(userLocation)
                .title("Location")
                .icon(BitmapDescriptorFactory.fromResource((R.drawable.marker_72)))
                .draggable(false);
        mMarker  =  mMap.addMarker(mMarkerOp);
        if (mMarker2 != null) {
            mMarker2.remove();
        }

        mMarker2 = mMap.addMarker(new MarkerOptions()
                .position(userLocation)
                .icon(BitmapDescriptorFactory.fromResource((R.drawable.marker_lift_72)))
                .title("lift")
                .draggable(true));
    }

    /**
     * The references are nulled so later remove calls in the marker helpers skip markers that are
     * already gone.
     */
    private   void  markerRmv() {
        if (mMarker != null)
            mMarker.remove();
        mMarker =   null;

        if (mMarker2 != null)
            mMarker2.remove();
        mMarker2 =   null;
    }

    private void GPSGotoSetting() {
        Logger.v(TAG, "go to GPS setting");
        // Request code 0. onActivityResult only reacts to the address-edit code, so returning from
        // the settings screen changes nothing directly. A newly enabled provider arrives through
        // onProviderEnabled.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }

    private class settingBtnListener implements DialogInterface.OnClickListener   {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            GPSGotoSetting();
        }
    }

    /**
     * A new handler is bound to the calling thread's looper, which is the main thread from
     * setUpMap and onProviderEnabled. Each tick then runs on the UI thread and may touch the map.
     * The first tick is due one check interval (1000 ms) after the call.
     */
    private void GPSStartTimer() {
        mGPSTimerHdr = new GPSFixTimer();
        Message     msg;
        msg =   Message.obtain();
        msg.what    =   GPS_TIMER_ID;
        mGPSTimerHdr.sendMessageAtTime(msg, SystemClock.uptimeMillis() + GPS_FIX_CHECK_INTERVAL);

    }

    private class GPSFixTimer extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Location        loc;
            Logger.e(TAG, "GPS time expired "+ mGPSFixCheckCounter +" "+GPS_FIX_EXPIRE_TIME_COUNT);
            mGPSFixCheckCounter ++;
            if  (mGPSFixCheckCounter > GPS_FIX_EXPIRE_TIME_COUNT) {
                loc = getBestLocation();
                if  (loc != null && mCurrentLocation == null  && mMap!=null) {
                    focusMapAndPlaceMarker(loc);
                }
            } else {
                // GPSFixCheck runs first and may itself set mCurrentLocation by placing a pin, so
                // the second test then also fails and the loop ends.
                if ((GPSFixCheck() == false) && (mCurrentLocation == null)) {
                    if  (mGPSFixCheckCounter == GPS_LOCATION_SERVICE_EXPIRE_TIME) {
                        loc = getBestLocation();
                        if  (isForeground == false || loc != null) {
                            Message     outmsg;
                            outmsg =   Message.obtain();
                            outmsg.what    =   GPS_TIMER_ID;
                            sendMessageAtTime(outmsg, SystemClock.uptimeMillis() + GPS_FIX_CHECK_INTERVAL);
                        } else {
                            new AlertDialog.Builder(BookingMapActivity.this)
                                .setTitle(R.string.GPS_location)
                                .setMessage(R.string.book_map_GPS_service_disabled)
                                .setCancelable(false)
                                .setNeutralButton(R.string.GPS_setting, mGPSSettingListener)
                                .setPositiveButton(R.string.positive_button, null)
                                .show();
                        }
                    } else {
                        Message     outmsg;
                        outmsg =   Message.obtain();
                        outmsg.what    =   GPS_TIMER_ID;
                        sendMessageAtTime(outmsg, SystemClock.uptimeMillis() + GPS_FIX_CHECK_INTERVAL);

                    }
                }
            }

        }
    }

 private class addrEditTouchListener implements View.OnTouchListener   {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.v(TAG, "++onFocusChange " + event);
            // Returning true consumes every touch, so the field never gets focus or a keyboard.
            // Editing always happens in AddressEditActivity, opened on ACTION_DOWN.
            if (event.getAction() == MotionEvent.ACTION_DOWN)     onTouchEditText();
            return true;
        }
    }

    /**
     * The editor receives the unit and the street text separately. The unit prefix ("12-") or
     * suffix ("/12") is removed from the shown text according to the current format. Its answer
     * comes back in onActivityResult.
     */
    private  void onTouchEditText() {
        Intent itt  =   new Intent(this, AddressEditActivity.class);
        Bundle addrBundle   =   new Bundle();
        String      address;
        if  (mIsStreetNameFirst == false)
                 address    =   stripUnitNum(mAddrView.getText().toString());
        else
                address    =     stripStrFirstUnitNum(mAddrView.getText().toString());

        addrBundle.putInt(MBDefinition.MAP_ADDRESS_TYPE, mAddrType);
        addrBundle.putString(MBDefinition.MAP_ADDRESS_UNIT_NUM, mUnitNum);
        addrBundle.putString(MBDefinition.MAP_ADDRESS_DETAIL, address);
        itt.putExtra(MBDefinition.MAP_ADDRESS_BUNDLE, addrBundle);
        // This request code is the one onActivityResult checks; the location settings screen uses 0,
        // and its result is ignored.
        startActivityForResult(itt, MBDefinition.MAP_ADDRESS_EDIT_REQUEST);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.v(TAG, "bookMap::onActivityResult: ++");
        super.onActivityResult(requestCode, resultCode, data);

         // Only an OK result from the address editor is handled. Its bundle gives the unit field
         // and the address text.
         if (requestCode == MBDefinition.MAP_ADDRESS_EDIT_REQUEST && resultCode == RESULT_OK) {
            Bundle addrEditBundle = data.getBundleExtra(MBDefinition.MAP_ADDRESS_EDIT_BUNDLE);
            boolean     unitNumInString  =  false;

            if (addrEditBundle != null) {
                String unitNum = addrEditBundle.getString(MBDefinition.MAP_ADDRESS_UNIT_NUM);
                String addr = addrEditBundle.getString(MBDefinition.MAP_ADDRESS_DETAIL);
                String addrNoSpace;
                Logger.v(TAG, "unitNum=" + unitNum + "|");
                // Only leading spaces are dropped from the text, so the string searched is the
                // same one later compared with the text field in getLocFromAddress.
                addrNoSpace = addr.replaceFirst("^[ ]+", "");

                    if (addrNoSpace.equalsIgnoreCase(addr) == false)
                    Logger.v(TAG, "filter out space=" + addrNoSpace);

                Logger.v(TAG, "addrNoSpace="+addrNoSpace);

                // The unit field wins. If it is empty, a unit is looked for as a prefix of the
                // text itself. For example, unit field empty and text "12-100 King St": extraction
                // finds "12", which marks it as inside the string.
                mUnitNum    =   getUnitNumEnglish(unitNum);
                if (mUnitNum == null) {
                    mUnitNum    =   extractUnitNumFromString(addrNoSpace);
                    Logger.v(TAG, "From address String ="+mUnitNum);
                    if  (mUnitNum != null)  unitNumInString  =  true;
                }
              Logger.v(TAG, "mUnitNum="+mUnitNum+"|");
                // A unit found inside the text stays there and is searched as part of it, so
                // mUnitNum is reset to keep it from being added a second time when the result is
                // displayed.
                if (mUnitNum!= null && unitNumInString == true) mUnitNum = null;

                // The field is set to exactly the searched text before the lookup.
                // getLocFromAddress then applies the result only while the two still match.
                mAddrView.setText(addrNoSpace);
                queryLocFromAddr(addrNoSpace);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo data) {
        menu.setHeaderTitle("Please pick up correct Address");
        if (mAddrArray != null) {
            for (int i = 0; i < mAddrArray.length; i++) {
                String streetNum   =   getStreetNumEnglish(mAddrArray[i]);
                String streetName   =   getStreetNameEnglish(mAddrArray[i]);
                String cityName   =   getCityNameEnglish(mAddrArray[i]);
                menu.add(0, i, 0, mAddrArray[i].getAddressLine(0) + ", " + mAddrArray[i].getAddressLine(1));
            }
        }
        super.onCreateContextMenu(menu, v, data);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.v(TAG, "onContextItemSelected = " + item.getItemId());
        // Applies the chosen candidate with the search text saved alongside the candidates, so the
        // match check against the field still works.
        Address result   =   mAddrArray[item.getItemId()];
        getLocFromAddress(result, mSrhStr);

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);


    }

    /**
     * Clears the house, street, district, unit and coordinate fields, removes both markers and
     * drops the pin. Missing coordinates then make verifyAddress fail, so a pickup cannot be saved
     * until a new lookup succeeds, and a dropoff falls back to free text. The text stays, shown in
     * red for pickups.
     */
    private void    clearData() {
        mAddrObj.setUnit(null);
        mAddrObj.setHouseNumber(null);
        mAddrObj.setStreetName(null);
        mAddrObj.setDistrict(null);
        mAddrObj.setLatitude(null);
        mAddrObj.setLongitude(null);
        markerRmv();
        mCurrentLocation  = null;

        if  (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP)
            mAddrView.setTextColor(Color.RED);
    }

    /**
     * Shows the "cannot find" message only when the text (leading spaces removed) does not start
     * with the resolved street name. For example, "100 King St" with street "King St" shows it,
     * and "King St 100" does not.
     */
    private void    alertNoStreetNumFd(String addrStr, String streetName) {
        String str;
        str   =    addrStr.replaceFirst("^[ ]+","");
        if (isFoundAddr(str,streetName) == false) {
        new AlertDialog.Builder(BookingMapActivity.this)
            .setTitle(R.string.address_error)
            .setMessage(this.getResources().getString(R.string.address_cannot_find)+addrStr)
            .setCancelable(false)
            .setPositiveButton(R.string.positive_button, null)
            .show();
        }

    }

    /**
     * Compares the country code case-insensitively with the resource list of street-name-first
     * countries. A null code means false. The field is written as well as returned.
     */
    private    boolean checkStreetNameFirst(String countryCode) {
        String[]     strFirstCountries  =   this.getResources().getStringArray(R.array.street_name_first_country_code);

        mIsStreetNameFirst  =   false;
        if  (countryCode != null) {
            for (int i=0; i<strFirstCountries.length; i++) {
                if (countryCode.equalsIgnoreCase(strFirstCountries[i])) {
                    mIsStreetNameFirst  = true;
                    break;
                }
            }
        }
        return  mIsStreetNameFirst;
    }

    /**
     * Wall-clock milliseconds used only to order forward and reverse lookups. Two requests stamped
     * in the same millisecond fail both strict comparisons in GeocoderHandler, so neither result
     * would be applied.
     */
    long    getTimeStamp () {
        Calendar        cldr;

        cldr    =   Calendar.getInstance();
        return  cldr.getTimeInMillis();
    }

    /**
     * Resets the retry count and stamps the time before starting, so GeocoderHandler treats this
     * reverse request as the newest. The platform geocoder is used unless it is missing or has
     * been switched away from.
     */
    private void    queryAddrFromLoc() {
        mRevGeocoderCount   =   0;
        mRevGeocodeTime     =   getTimeStamp();
        if  (mGeocoder != null && mSwhGecoder == false) {
            getAddressFromLocation(mCurrentLocation, this, mGeocoderHandler, mGeocoder);
        } else {
            getAddressFromLocationFromMapServer(mCurrentLocation, this, mGeocoderHandler, mGecoderGoogle);
        }
    }

    /**
     * Stores the text for IO-error retries and stamps the time so this forward request outranks
     * any earlier reverse lookup.
     */
    private void    queryLocFromAddr(String addr) {
        mFwdGeocodeTime     =   getTimeStamp();
        mFwdStr    =   addr;
        mFwdGeocoderCount   =   0;
        if  (mGeocoder != null && mSwhGecoder == false)
            getLocationFromAddress(addr, this, mGeocoderHandler, mGeocoder);
        else
            getLocationFromAddressFromMapServer(addr, this, mGeocoderHandler, mGecoderGoogle);

    }

    /**
     * Applies one forward-geocoded Address. It splits the address with the helpers for the
     * country's format and derives a landmark. It checks that the field still shows the searched
     * text, rebuilds the display string, fills mAddrObj and drops the pin. For a pickup with
     * geofencing it starts the serviceability check, which hides Save until answered.
     */
    private    void    getLocFromAddress(Address result, String searchStr) {
        String                  streetNum;
        String                  streetName;
        String                  cityName;
        String                  landmark            = null;

        String                  countryCode         = null;
        String                  addrStr             = "";

        Logger.v(TAG, "Address="+result);

            if (result != null) {
                countryCode     =   result.getCountryCode();
            }

            mIsStreetNameFirst  =   checkStreetNameFirst(countryCode);
            if  (mIsStreetNameFirst == false) {
                streetNum       =   getStreetNumEnglish(result);
                streetName      =   getStreetNameEnglish(result);
                cityName        =   getCityNameEnglish(result);
            } else {
                streetNum       =   getStrFirstStreetNum(result);
                streetName      =   getStrFirstStreetName(result);
                cityName        =   getStrFirstCityName(result);
            }

            Logger.v(TAG, "Forward Geocode*********************************");
            Logger.v(TAG, "streetNum ="+streetNum);
            Logger.v(TAG, "streetName ="+streetName);
            Logger.v(TAG, "cityName = "+cityName);
            Logger.v(TAG, "address line = "+result.getMaxAddressLineIndex());
            Logger.v(TAG, "*********************************");

            // The feature name becomes a landmark unless the street name and feature name contain
            // each other or the feature contains the house number. For example, feature "100" with
            // number "100" gives no landmark, and feature "City Hall" with street "King St" gives
            // landmark "City Hall".
            if (result.getFeatureName() != null) {
                if (streetName == null) {
                    landmark    =   result.getFeatureName();
                } else {
                    if (streetName.contains(result.getFeatureName()) == false && result.getFeatureName().contains(streetName) == false) {
                        landmark = result.getFeatureName();
                        if (streetNum   != null) {
                            if (result.getFeatureName().contains(streetNum) == true)     landmark   =    null;
                        }
                    }
                }
            }

            if  (mIsStreetNameFirst == false) {
                String  pureAddrStr     =   stripUnitNum(mAddrView.getText().toString());
                String  tmpStr          =   stripUnitNum(searchStr);
                // The result is applied only if the field still shows the search text, compared
                // directly or with the unit prefix removed from both. This drops answers to a
                // search the user has since replaced.
                if  (searchStr.equals(pureAddrStr) == false && tmpStr.equalsIgnoreCase(pureAddrStr) == false) {
                    Logger.e(TAG, "search string doesn't match result");
                } else {
                    if (landmark != null)            addrStr        +=  landmark+", ";
                    if (streetNum != null)           addrStr        +=  streetNum+" ";
                    else        {
                        mUnitNum    =   null;                               //as staring string failed to return an address, no unit number should left in
                        String  tmpStNum;
                        tmpStNum    =    getStreetNumEnglish(tmpStr);
                        if  (tmpStNum != null)          alertNoStreetNumFd(pureAddrStr, streetName);            //only if we find streetNumber in new string we will dispaly error message, otherwise the address has no streetnum when it was originally nominated
                    }
                    if (streetName != null)         addrStr         +=  streetName + ", ";
                    if (cityName != null)          addrStr         += cityName+", ";
                    if (countryCode != null)        addrStr         += countryCode+", ";
                    // Removes the final two separator characters added by the last part appended.
                    // For example, "100 King St, Springfield, US, " becomes "100 King St,
                    // Springfield, US".
                    addrStr     =   addrStr.substring(0, addrStr.length()-2);        //delete the last ', '

                    if (mAddrView != null)  {
                        mAddrView.setTextColor(Color.BLACK);
                        // A unit kept apart is shown as a prefix: "12-" plus "100 King St,
                        // Springfield, US".
                        if (mUnitNum!= null) {
                            mAddrView.setText(mUnitNum + "-" + addrStr);
                        } else {
                            mAddrView.setText(addrStr);
                        }
                    }
                      if  (mAddrObj == null)  mAddrObj    = new MBAddress();
                        mAddrObj.setLandmark(landmark);
                        mAddrObj.setHouseNumber(streetNum);
                        mAddrObj.setStreetName(streetName);
                        mAddrObj.setDistrict(cityName);
                        mAddrObj.setCountry(countryCode);
                        mAddrObj.setLatitude(String.valueOf(result.getLatitude()));
                        mAddrObj.setLongitude(String.valueOf(result.getLongitude()));
                        mAddrObj.setPostal(result.getPostalCode());
                        // The marker is drawn before the unit is stored. verifyAddress ignores the
                        // unit, so the marker colour is unaffected by this order.
                        moveMapViewAndDropMark(result.getLatitude(), result.getLongitude());
                        mAddrObj.setUnit(mUnitNum);
                    }
                } else {
                String  pureAddrStr         =   mAddrView.getText().toString();
                Logger.v(TAG, "unit" + mUnitNum);
                // In street-name-first format the field must equal the search text exactly. No
                // unit removal is tried.
                if (searchStr.equals(pureAddrStr) == false) {
                    Logger.e(TAG, "search string doesn't match result");
                } else {
                    if (streetName != null)         addrStr         +=  " " + streetName + " ";
                    if (streetNum != null) {
                        if (mUnitNum != null)       addrStr         +=  streetNum + "/" + mUnitNum + ", ";
                        else                        addrStr         +=  streetNum + ", ";
                    } else {
                        mUnitNum    =   null;                               //as staring string failed to return an address, no unit number should left in

                        String  tmpStNum;
                        tmpStNum    =   getStrFirstStreetNum(searchStr);
                        if  (tmpStNum != null)          alertNoStreetNumFd(pureAddrStr, streetName);            //only if we find streetNumber in new string we will dispaly error message
                    }
                    if (result.getMaxAddressLineIndex() > 1) {
                        for  (int i=1;   i<result.getMaxAddressLineIndex(); i++) {
                            addrStr += result.getAddressLine(i);
                            if (i<result.getMaxAddressLineIndex()-1)        addrStr += ", ";
                        }
                    }

                    if (mAddrView != null)  {
                        mAddrView.setTextColor(Color.BLACK);
                        mAddrView.setText(addrStr);
                    }
                    if (mAddrObj == null) mAddrObj = new MBAddress();
                    mAddrObj.setHouseNumber(streetNum);
                    mAddrObj.setStreetName(streetName);
                    mAddrObj.setDistrict(cityName);
                    mAddrObj.setCountry(countryCode);
                    mAddrObj.setLatitude(String.valueOf(result.getLatitude()));
                    mAddrObj.setLongitude(String.valueOf(result.getLongitude()));
                    mAddrObj.setPostal(result.getPostalCode());
                    moveMapViewAndDropMark(result.getLatitude(), result.getLongitude());
                    mAddrObj.setUnit(mUnitNum);
                }
            }
            if (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP && MBConfig.geofencingEnabled(BookingMapActivity.this))
                checkIfAddressServiceable();
    }

    /**
     * Runs on the main thread and applies every geocoding outcome. Results arriving after
     * onDestroy are dropped by the mMap null check. Reverse results need the newer timestamp and
     * exact coordinate match. Forward results need the newer timestamp. IO errors go through the
     * retry and geocoder-switch scheme, and the other errors clear the address after a dialog.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            Address     result;
            String      streetNum;
            String      streetName;
            String      cityName;
            String      postal;
            String      addrStr             = "";
            String      landmark            = null;
            String      countryCode         = null;
            Bundle      bundle;
            double      lat, longitude;
            LatLng      userLocation;

            if  (mMap == null)   return;

            switch (message.what) {
                case ADDRESS_SEARCH_REVERSE_RESULT:

                    Logger.v(TAG, "GeocoderHandler 1");
                    bundle      =   message.getData();
                    result      =   bundle.getParcelable("address");

                    countryCode     =   result.getCountryCode();

                    mIsStreetNameFirst  =   checkStreetNameFirst(countryCode);
                    if  (mIsStreetNameFirst == false) {
                        streetNum       =   getStreetNumEnglish(result);
                        streetName      =   getStreetNameEnglish(result);
                        cityName        =   getCityNameEnglish(result);
                    } else {
                        streetNum       =   getStrFirstStreetNum(result);
                        streetName      =   getStrFirstStreetName(result);
                        cityName        =   getStrFirstCityName(result);
                    }
                    postal          =    result.getPostalCode();

                    if (result.getFeatureName() != null) {
                        if (streetName == null) {
                            landmark    =   result.getFeatureName();
                        } else {
                            if  (streetName.contains(result.getFeatureName()) == true || result.getFeatureName().contains(streetName) == true )       landmark    =   null;
                            else        {
                                landmark    =   result.getFeatureName();
                                if (streetNum   != null) {
                                    if  (result.getFeatureName().contains(streetNum) == true)     landmark   =    null;
                                }
                            }
                        }
                    }
                    Logger.v(TAG, "street name: " + streetName + "\nstreet num: " + streetNum + "\ncity name: " + cityName);

                    // The coordinates that were queried travel with the result. Comparing them
                    // exactly with mCurrentLocation discards answers for earlier positions. For
                    // example, after a drag to A then to B, A's late answer does not match B and
                    // is ignored.
                    lat    = bundle.getDouble("LATITUDE");
                    longitude   =  bundle.getDouble("LONGITUDE");
                    if  (mCurrentLocation != null) {
                        // A forward search started after this reverse request has priority, so the
                        // reverse answer is not applied.
                        if  (mFwdGeocodeTime < mRevGeocodeTime) {
                                if  (mCurrentLocation.getLatitude() == lat   && mCurrentLocation.getLongitude() == longitude) {
                                    if (mIsStreetNameFirst == true) {
                                        if (streetName != null)         addrStr         +=  streetName + " ";
                                        if (streetNum != null)           addrStr        +=  streetNum+", ";
                                        if (result.getMaxAddressLineIndex() > 1) {
                                            for  (int i=1;   i<result.getMaxAddressLineIndex(); i++) {
                                                addrStr += result.getAddressLine(i);            //use the address line format returned by the API
                                                if (i<result.getMaxAddressLineIndex()-1)        addrStr += ", ";
                                            }
                                        }
                                    } else {
                                        if  (landmark != null)             addrStr        +=  landmark+", ";
                                        if  (streetNum != null)            addrStr     +=  streetNum+" ";
                                        if  (streetName != null)           addrStr     +=  streetName + ", ";
                                        if  (cityName   != null)           addrStr     +=  cityName+", ";
                                        if  (countryCode != null)          addrStr     +=  countryCode+", ";
                                        addrStr     =   addrStr.substring(0, addrStr.length()-2);
                                    }


                                    if (mAddrView != null)  {
                                        mAddrView.setTextColor(Color.BLACK);
                                        mAddrView.setText(addrStr);
                                    }
                                    if  (mAddrObj == null)  mAddrObj    = new MBAddress();
                                    mAddrObj.setLandmark(landmark);
                                    mAddrObj.setCountry(countryCode);
                                    mAddrObj.setHouseNumber(streetNum);
                                    mAddrObj.setStreetName(streetName);
                                    mAddrObj.setDistrict(cityName);
                                    mAddrObj.setLatitude(String.valueOf(lat));
                                    mAddrObj.setLongitude(String.valueOf(longitude));
                                    mAddrObj.setUnit(null);
                                    mAddrObj.setPostal(postal);

                                    // A reverse result names the position itself, so any unit
                                    // typed earlier is dropped from both the object and mUnitNum.
                                    mUnitNum    =   null;                               //reset mUnitNum as null for first attempt to Search API
                                    mRevGeocoderCount   =   0;
                                    userLocation =  new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                                    if  (verifyAddress() == true) {
                                        markerAddGreen(userLocation);
                                    } else {
                                        markerAdd(userLocation);
                                    }
                                }
                            // For pickups with geofencing on, the newly named position is checked
                            // for service, which removes Save until the answer arrives.
                            if (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP && MBConfig.geofencingEnabled(BookingMapActivity.this))
                                  checkIfAddressServiceable();
                        }
                    }
                    break;

                case ADDRESS_SEARCH_REVERSE_ERROR:
                    Logger.v(TAG, "GeocoderHandler ADDRESS_SEARCH_REVERSE_ERROR");
                    // Counting starts at 0 from queryAddrFromLoc. Errors 1 to 3 retry the same
                    // geocoder, and the next error goes to the switch branch below.
                    if  (mRevGeocoderCount < MAX_TRY) {
                            mRevGeocoderCount++;
                        if  (mMap != null) {
                            if  (mGeocoder != null && mSwhGecoder == false) {
                                Logger.v(TAG, "try API  = "+mRevGeocoderCount);
                                getAddressFromLocation(mCurrentLocation, BookingMapActivity.this, mGeocoderHandler, mGeocoder);
                            } else {
                                Logger.v(TAG, "try map Server  = "+mRevGeocoderCount);
                                getAddressFromLocationFromMapServer(mCurrentLocation, BookingMapActivity.this, mGeocoderHandler, mGecoderGoogle);
                            }
                        }
                    } else {
                        //if Geocoder, switch Geocoder
                        Logger.d(TAG, "tried mGeocoderCount="+mRevGeocoderCount);
                        // The switch happens once. After it, a further run of failures ends in the
                        // dialog, because mSwhGecoder stays true.
                        if (mGeocoder != null && mSwhGecoder == false && mMap != null) {
                            Logger.d(TAG, "switch Geocoder");
                            mSwhGecoder = true;
                            mRevGeocoderCount   =   0;
                            getAddressFromLocationFromMapServer(mCurrentLocation, BookingMapActivity.this, mGeocoderHandler, mGecoderGoogle);
                        } else {
                            Logger.e(TAG, "ADDRESS_SEARCH_REVERSE_ERROR......");
                            new AlertDialog.Builder(BookingMapActivity.this)
                                    .setTitle(R.string.address_searching)
                                    .setMessage(R.string.address_cannot_find)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.positive_button, null)
                                    .show();
                            clearData();
                        }
                    }
                    break;

                // An empty answer is not retried. The user is told and the pin and address fields
                // are cleared.
                case ADDRESS_SEARCH_REVERSE_NO_RESULT:
                    Logger.e(TAG, "GeocoderHandler ADDRESS_SEARCH_REVERSE_NO_RESULT");
                    new AlertDialog.Builder(BookingMapActivity.this)
                            .setTitle(R.string.address_searching)
                            .setMessage(R.string.address_cannot_find)
                            .setCancelable(false)
                            .setPositiveButton(R.string.positive_button, null)
                            .show();
                    clearData();
                    break;

                case ADDRESS_SEARCH_FORWARD_RESULT:
                    Logger.v(TAG, "GeocoderHandler ADDRESS_SEARCH_FORWARD_RESULT");
                    bundle  =  message  .getData();
                    Address[]   addrArray = (Address[]) bundle.getParcelableArray("addressArray");
                    String  searchStr   =   bundle.getString(ADDRESSSTR);

                    // Applies only when no reverse lookup started after this search. One hit is
                    // applied directly. With several hits the address is cleared, the candidates
                    // kept and a pick list shown. An empty array cannot occur, because empty lists
                    // arrive as FORWARD_NO_RESULT.
                    if  (mFwdGeocodeTime > mRevGeocodeTime) {
                        if (addrArray.length == 1) {
                            result      =   addrArray[0];
                            getLocFromAddress(result, searchStr);
                        }
                        else if (addrArray.length > 1) {
                            Logger.v(TAG, "Find several location matching address" );
                            clearData();
                            mAddrArray = addrArray;
                            mSrhStr     =   searchStr;

                            final   String[]   itemArray = new String[mAddrArray.length];
                            for (int i = 0; i < mAddrArray.length; i++) {
                                String  label       =   mAddrArray[i].getAddressLine(0)+", "+mAddrArray[i].getAddressLine(1);
                                itemArray[i] = label;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(BookingMapActivity.this);
                            builder.setTitle(R.string.pickup_address_title);
                            builder.setItems(itemArray,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The 'which' argument contains the index position
                                                // of the selected item
                                                Logger.v(TAG, "onContextItemSelected = " + which);
                                                Address result = mAddrArray[which];
                                                getLocFromAddress(result, mSrhStr);
                                            }
                                        });

                            final AlertDialog ad =  builder.create();

                             // The list is restyled once the dialog is shown, when its own list
                             // view and adapter already exist. The wrapper forwards every call to
                             // the original adapter and only changes the text colour and size in
                             // getView.
                             ad.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface dialog) {
                                    ListView listView =  ad.getListView();
                                    final ListAdapter originalAdapter = listView.getAdapter();

                                    ListAdapter customListAdapter = new ListAdapter() {

                                        @Override
                                        public int getCount() {
                                            return originalAdapter.getCount();
                                        }

                                        @Override
                                        public Object getItem(int id) {
                                            return originalAdapter.getItem(id);
                                        }

                                        @Override
                                        public long getItemId(int id) {
                                            return originalAdapter.getItemId(id);
                                        }

                                        @Override
                                        public int getItemViewType(int id) {
                                            return originalAdapter.getItemViewType(id);
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            View view = originalAdapter.getView(position, convertView, parent);
                                            TextView textView = (TextView) view;
                                            // Set your text color here
                                            textView.setTextColor(Color.BLUE);
                                            //set desired size for TextView
                                            textView.setTextSize((float) 14.);
                                            float x = textView.getTextSize();
                                            Logger.e(TAG, "after textSize = "+x);

                                            return view;

                                        }

                                        @Override
                                        public int getViewTypeCount() {
                                            return originalAdapter.getViewTypeCount();
                                        }

                                        @Override
                                        public boolean hasStableIds() {
                                            return originalAdapter.hasStableIds();
                                        }

                                        @Override
                                        public boolean isEmpty() {
                                            return originalAdapter.isEmpty();
                                        }

                                        @Override
                                        public void registerDataSetObserver(DataSetObserver observer) {
                                            originalAdapter.registerDataSetObserver(observer);
                                        }

                                        @Override
                                        public void unregisterDataSetObserver(DataSetObserver observer) {
                                            originalAdapter.unregisterDataSetObserver(observer);
                                        }

                                        @Override
                                        public boolean areAllItemsEnabled() {
                                            return originalAdapter.areAllItemsEnabled();
                                        }

                                        @Override
                                        public boolean isEnabled(int position) {
                                            return originalAdapter.isEnabled(position);
                                        }
                                    };
                                    listView.setAdapter(customListAdapter);
                                }
                            });


                           ad.show();

                            // For a geofenced pickup, Save is hidden while the user chooses.
                            // Applying a choice runs getLocFromAddress, which starts the
                            // serviceability check that can restore it.
                            if (mAddrType == MBDefinition.ADDRESS_TYPE_PICKUP && MBConfig.geofencingEnabled(BookingMapActivity.this))
                                mActionBar.removeAction(mIntentAction);

                        }
                    }
                    // The forward retry count is reset after any result message, whether or not it
                    // was applied.
                    mFwdGeocoderCount   =   0;
                    break;

                case ADDRESS_SEARCH_FORWARD_ERROR_IO:
                    // Same scheme as reverse errors, repeating mFwdStr: up to three retries on the
                    // current geocoder, then one switch to the map server with the count reset,
                    // then a dialog and clearData.
                    if  (mFwdGeocoderCount < MAX_TRY) {
                        mFwdGeocoderCount++;
                        if  (mMap != null) {
                            if  (mGeocoder != null && mSwhGecoder == false) {
                                Logger.v(TAG, "fwd geocoder,try API  = "+mFwdGeocoderCount);
                                getLocationFromAddress(mFwdStr, BookingMapActivity.this, mGeocoderHandler, mGeocoder);
                            } else {
                                Logger.v(TAG, "fwd geocoder,try map Server  = "+mFwdGeocoderCount);
                                getLocationFromAddressFromMapServer(mFwdStr, BookingMapActivity.this, mGeocoderHandler, mGecoderGoogle);
                            }
                        }
                    } else {
                        //if Geocoder, switch Geocoder
                        if (mGeocoder != null && mSwhGecoder == false && mMap != null) {
                            Logger.d(TAG, "Fwd geocoder, switch Geocoder");
                            mSwhGecoder = true;
                            mFwdGeocoderCount   =   0;
                            getLocationFromAddressFromMapServer(mFwdStr, BookingMapActivity.this, mGeocoderHandler, mGecoderGoogle);
                        } else {
                            Logger.e(TAG, "ADDRESS_SEARCH_FORWARD_ERROR_IO......");
                            new AlertDialog.Builder(BookingMapActivity.this)
                                    .setTitle(R.string.address_searching)
                                    .setMessage(R.string.book_map_address_error_when_searching)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.positive_button, null)
                                    .show();
                            clearData();
                        }
                    }
                    break;
                // Invalid input and internal null errors are not retried. The user is told and the
                // address is cleared.
                case ADDRESS_SEARCH_FORWARD_ERROR_ARGUMENT:
                    new AlertDialog.Builder(BookingMapActivity.this)
                            .setTitle(R.string.address_searching)
                            .setMessage(R.string.book_map_address_illegal_address)
                            .setCancelable(false)
                            .setPositiveButton(R.string.positive_button, null)
                            .show();
                    clearData();
                    break;
                case ADDRESS_SEARCH_FORWARD_ERROR_NULL_POINTER:
                    new AlertDialog.Builder(BookingMapActivity.this)
                            .setTitle(R.string.address_searching)
                            .setMessage(R.string.book_map_address_error_when_searching)
                            .setCancelable(false)
                            .setPositiveButton(R.string.positive_button, null)
                            .show();
                    clearData();
                    break;
                case ADDRESS_SEARCH_FORWARD_NO_RESULT:
                    new AlertDialog.Builder(BookingMapActivity.this)
                            .setTitle(R.string.address_searching)
                            .setMessage(R.string.address_cannot_find)
                            .setCancelable(false)
                            .setPositiveButton(R.string.positive_button, null)
                            .show();
                    clearData();
            }
        }
    }

 // Lists the contacts that have a postal address
 private class GetContactListTask extends AsyncTask<Void, Integer, Void>{
     /**
      * contactID and nameWithAddr are parallel lists: index i of one matches index i of the other,
      * which the contact picker uses to find the chosen contact's id. A display name is listed
      * once, so a second contact with the same name is skipped.
      */
     Dialog  progressDialog;
     final ArrayList<String> contactID  =   new ArrayList<String>();
     ArrayList<String>       nameWithAddr  =   new ArrayList<String>();
     boolean     isCancelled = false;

    /**
     * Shows a transparent, untitled progress dialog with a custom layout while the contacts are
     * scanned.
     */
    @Override
    protected void onPreExecute() {
        progressDialog  =   new Dialog(BookingMapActivity.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d  =   new ColorDrawable(Color.BLACK);
        d.setAlpha(0);
        progressDialog.getWindow().setBackgroundDrawable(d);
        progressDialog.setContentView(R.layout.custom_dialog);
        progressDialog.setCancelable(false);
        DialogInterface.OnCancelListener    cancelListener  =   new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                isCancelled = true;
            }
        };
        progressDialog.setOnCancelListener(cancelListener);
        // A touch outside makes the dialog cancelable, so the back key or a touch outside cancels
        // it. The cancel listener then sets isCancelled, which ends the query loop and suppresses
        // the result dialogs.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
    }

     /**
      * Queries all contacts, then each contact's postal-address rows. A contact is kept when it
      * has at least one row and its name is not yet listed. The loop also stops once isCancelled
      * is set. Progress is computed as a percentage, for example 5 of 20 contacts gives 25.
      */
     @Override
    protected Void doInBackground(Void... params) {
        ContentResolver cr  =   getContentResolver();
        Cursor          cur=    cr.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null,  null, null);

        if   (cur.getCount() > 0) {
            int i   =   0;
            while (cur.moveToNext()  && isCancelled    ==  false) {
                String  id      =  cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String  name    =   cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                String addrWhere = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
                String[] addrWhereParams = new String[]{id,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI,
                        null, addrWhere, addrWhereParams, null);
                while (addrCur.moveToNext()) {
                    if (nameWithAddr.contains(name) == false) {
                        nameWithAddr.add(name);
                        contactID.add(id);
                    }
                }
                addrCur.close();
                i   ++;
                onProgressUpdate(i*100/cur.getCount());
            }
        }
        cur.close();
        return  null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    /**
     * Nothing is shown if the user cancelled. Otherwise the matching contacts are listed. Choosing
     * one re-queries its postal rows, labels each by type, and a chosen address fills the field
     * and starts a forward lookup.
     */
    @Override
    protected void onPostExecute(Void nothing) {
            if (isCancelled  == false) {
                progressDialog.dismiss();

                if (nameWithAddr.size() > 0) {
                        final String[] contactList = nameWithAddr.toArray(new String[nameWithAddr.size()]);
                        new AlertDialog.Builder(BookingMapActivity.this)
                        .setTitle(R.string.contact_list_title)
                        .setItems(contactList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                String addrWhere = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " +
                                        ContactsContract.Data.MIMETYPE + " = ?";
                                String[] addrWhereParams = new String[]{contactID.get(id),
                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                                Cursor addrCur = BookingMapActivity.this.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                        null, addrWhere, addrWhereParams, null);
                                ArrayList<String> typeList = new ArrayList<String>();
                                ArrayList<String> labelList = new ArrayList<String>();
                                final ArrayList<String> addrList = new ArrayList<String>();

                                while (addrCur.moveToNext()) {
                                    String type =   addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                                    String label    =   addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                                    String addr =   addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                                    typeList.add(type);
                                    labelList.add(label);
                                    addrList.add(addr);
                                    Logger.v(TAG, "self-gen Address: " + addr);
                                }
                                addrCur.close();

                                String[]    typeL   =   new String[typeList.size()];
                                for (int i=0; i<typeList.size(); i++) {
                                    // The type column is stored as text and parsed. A custom type
                                    // shows its own label, home, work and other use resource
                                    // strings, and any other type leaves that entry null.
                                    switch (Integer.parseInt(typeList.get(i))) {
                                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM: typeL[i]=labelList.get(i); break;
                                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:   typeL[i]=BookingMapActivity.this.getResources().getString(R.string.contact_addr_type_home); break;
                                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK: typeL[i]=BookingMapActivity.this.getResources().getString(R.string.contact_addr_type_work); break;
                                        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER: typeL[i]=BookingMapActivity.this.getResources().getString(R.string.contact_addr_type_other); break;
                                    }
                                }
                                new AlertDialog.Builder(BookingMapActivity.this)
                                        .setTitle(R.string.address_list)
                                        .setItems(typeL, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                mAddrView.setText(addrList.get(id));
                                                // Starting a forward lookup stamps a newer time, so
                                                // a reverse answer still pending is ignored when it
                                                // arrives.
                                                queryLocFromAddr(addrList.get(id));
                                            }
                                        })
                                        .create().show();
                        }

                        })
                        .create().show();
                    } else {
                        // None of the contacts has a postal address, so only a message is shown.
                        new AlertDialog.Builder(BookingMapActivity.this)
                            .setTitle(R.string.contact_list_no_address_title)
                            .setMessage(R.string.book_map_no_contacts)
                            .setPositiveButton(R.string.positive_button, null)
                            .create().show();
                }
            }
        }

 }


}
