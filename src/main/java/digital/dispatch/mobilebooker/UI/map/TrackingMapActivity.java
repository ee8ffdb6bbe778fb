package digital.dispatch.mobilebooker.UI.map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.UiSettings;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mbsqldatabasev2.MBRoute;
import digital.dispatch.mbsqldatabasev2.MBRouteDBHandling;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Task.SendDriverMsgTask;
import digital.dispatch.mobilebooker.UI.TrackingFragment;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.RecallJobsRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.JobItem;
import digital.dispatch.soaplibraryv2.responses.RecallJobsResponse;

public class TrackingMapActivity extends FragmentActivity implements
		LocationListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener,
		GoogleMap.OnMarkerClickListener,
		View.OnClickListener{
	private static final double ZOOM_ADJUSTMENT_RATIO = 0.6;
	private static String TAG = "TrackingMap"; // For debug

	public String taxiRideID; // sending parameter
	private String dispatchedCar; // Current dispatched Car ID
	public String status; // Current booking status
	private TextView mStatusView; // text view that indicate order status

	// Map Related
	private MapView mapView;
	private GoogleMap mMap;
	private UiSettings mUiSetting;
	private LatLng carLocation;
	private LatLng pickUpLatLng;
	private Marker pickUpMarker;
	private Marker carMarker;
	private MBAddress mAddress;
	private LocationManager mLocMgr;

	// Track timer handler
	final Handler handler = new Handler();
	private Runnable updateChecker;

	// Database Related
	private DatabaseHandler mDb = null;
	private MBBookingJobDBHandling mBkDb = null;
	private MBRouteDBHandling mRDb = null;
	private MBAddressDBHandling mADb = null;
	private MBBooking mBooking;

	// Broadcast Receiver
	private BroadcastReceiver bcReceiver;

	// Zoom animation
	private boolean isZoomedFirstTime = false;

	// Debugging option
	private boolean simulationEnabled = false;

	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_map_tracking);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mStatusView = (TextView) findViewById(R.id.booking_status);
		// The "trID" extra is required. It must also parse as an int, because it is used as the
		// trip ID below.
		taxiRideID = getIntent().getExtras().get("trID").toString();

		MobileBookerApp mbApp = (MobileBookerApp)getApplication();

		if(mbApp!=null) {
			mDb = mbApp.getDatabase();
			if(mDb==null) {
				mDb = new DatabaseHandler(this);
			}
		} else {
			Logger.e(TAG, "BookingDetailFragment:Cannot get application");
		}


		if(mDb!=null) {
			mBkDb = new MBBookingJobDBHandling(mDb);
			mRDb = new MBRouteDBHandling(mDb);
			mADb = new MBAddressDBHandling(mDb);
		} else {
			Logger.e(TAG, "Database null error");
		}


		// found the current booking since BookingMapActivity no longer pass
		// mBooking
		mBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(taxiRideID));
		// get route
		MBRoute route = mRDb.getRouteById(mBooking.getRouteLink());
		mAddress = mADb.getAddressById(route.getPickupAddrLink());

		// Border Control, for first time no pickuplocation is needed
		if (pickUpLatLng == null) {
			pickUpLatLng = new LatLng(Double.parseDouble(mAddress
					.getLatitude()),
					Double.parseDouble(mAddress.getLongitude()));
		}
		Logger.v(TAG, "trid: " + taxiRideID);

		// Setting Map
		setUpMapIfNeeded();

		updateChecker = new Runnable() {
			public void run() {
				startGetTrackingInfo();
				// Each run schedules the next one, so exactly one chain exists as long as onPause
				// removes it. The delay is the string resource parsed as milliseconds, and a
				// non-numeric value throws here.
				handler.postDelayed(updateChecker,
						Long.parseLong(getResources().getString(R.string.tracking_map_update_time)));
				Toast.makeText(getApplicationContext(),
						R.string.track_map_updating, Toast.LENGTH_SHORT)
						.show();
			}
		};


		// Register Broadcast Receiver
		bcReceiver = CommonUtilities.getGenericReceiver(this, mDb);

		LocalBroadcastManager.getInstance(this).registerReceiver(
				bcReceiver, new IntentFilter(CommonUtilities.gcmType.message.toString()));

	}


	@Override
	protected void onResume() {
		super.onResume();
		CommonUtilities.checkLateTrip(this, mDb, -1);
		setUpMapIfNeeded();
		// This starts the polling chain with an immediate fetch. It is paired with removeCallbacks
		// in onPause.
		handler.post(updateChecker);

	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(updateChecker);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// This unregisters the receiver registered in onCreate. The two calls must stay paired
		// across the activity's lifetime.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
		// The GPS updates that setUpMap requested end with the screen.
		if (mLocMgr != null)
			mLocMgr.removeUpdates(this);
		super.onDestroy();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// Move camera to initialLat and initialLong
				LatLng northAmericanMap = new LatLng(
						BookingMapActivity.initialLat, BookingMapActivity.initialLong);
				// The map starts far zoomed out at zoom 3. The first response then moves the
				// camera to the trip through onTrack.
				CameraPosition currentPosition = new CameraPosition.Builder()
						.target(northAmericanMap).zoom(3).bearing(0)
						.tilt(0).build();
				CameraUpdate locatoinUpdate = CameraUpdateFactory
						.newCameraPosition(currentPosition);
				mMap.moveCamera(locatoinUpdate);
				setUpMap();
			}
		}
	}

	// Main Tracking Map Function
	private void setUpMap() {
		Context context = getApplicationContext();

		// setting tilt, disable tilt
		mUiSetting = mMap.getUiSettings();
		mUiSetting.setRotateGesturesEnabled(false);
		mUiSetting.setTiltGesturesEnabled(false);
		mUiSetting.setMyLocationButtonEnabled(false);
		mUiSetting.setZoomControlsEnabled(false);

		// Add Listeners
		mMap.setOnMapLongClickListener(this);
		mMap.setOnMarkerDragListener(this);
		mMap.setOnMarkerClickListener(this);

		// Location Settings
		mMap.setMyLocationEnabled(true);
		// Acquire a reference to the system Location Manager
		mLocMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean coarseLocationPermission = (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		boolean fineLocationPermission = (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		// GPS updates are requested with no minimum time and a 1 metre minimum distance.
		// onLocationChanged does nothing with them; the blue dot comes from setMyLocationEnabled.
		if (coarseLocationPermission || fineLocationPermission == true) {
			mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
					1.0f, this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int locStatus, Bundle extras) {
		// 0, 1 and 2 are the LocationProvider status constants OUT_OF_SERVICE,
		// TEMPORARILY_UNAVAILABLE and AVAILABLE.
		if (locStatus == 0) {
			Logger.v(TAG, "onStatusChanged: OUT_OF_SERVICE");
		} else if (locStatus == 1) {
			Logger.v(TAG, "onStatusChanged:TEMPORARILY_UNAVAILABLE");
		} else if (locStatus == 2) {
			Logger.v(TAG, "onStatusChanged:AVAILABLE");
		}
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	// OnMapLongClickListener
	@Override
	public void onMapLongClick(LatLng point) {

	}

	// OnMarkerDragListener
	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	// Show Info Window
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		// Returning true consumes the click, so the map's default click handling is skipped and
		// the info window is shown explicitly.
		return true;
	}

	// button function
	@Override
	public void onClick(View v) {
		// Not used
	}

	// Load Driver's location base on the accepted status
	private void loadTaxiLocation(LatLng pos) {
		// Removing old driver marker
		if (carMarker != null) {
			carMarker.remove();
		}

		// Create driver marker
		carMarker = mMap.addMarker(new MarkerOptions()
				.position(pos)
				.title(getResources().getString(R.string.taxi_loc))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.trackingmap_car_location))
				.draggable(false));

	}

	// Core Function
	// Load Pickup locatoin and driver's location if there is one
	private void responseReady() {
		// Removing all
		if (pickUpMarker != null) {
			pickUpMarker.remove();
		}

		// Create new marker
		pickUpMarker = mMap.addMarker(new MarkerOptions()
				.position(pickUpLatLng)
				.snippet(parseAddress(mAddress))
				.title(getResources().getString(R.string.pickup_loc))
				.draggable(false));



			if (carLocation != null) {
				loadTaxiLocation(carLocation);
			} else {
				if (carMarker != null) {
					carMarker.remove();
				}
			}

		// Move the location shows on the screen
		if (!isZoomedFirstTime) {
			onTrack(mapView);
			isZoomedFirstTime = true;
		}
		// Map update completed, updated the status and car number
		mStatusView.setText(getResources().getString(R.string.textView_car_num)
				+ " "
				+ dispatchedCar
				+ "\n"
				+ getResources().getString(R.string.textView_booking_status)
				+ " " + status);
	}

	/**
	 * Moves the camera to show the pickup location and, if known, the taxi
	 */
	public void onTrack(View view) {
		Logger.v(TAG, "Track Taxi");
		CameraUpdate locatoinUpdate;

		if (carLocation != null) {

			// adjust the camera view and put the two markers in between
			LatLng northEastCorner;
			LatLng southWestCorner;
			// Builds a bounding box from the two points by taking the larger latitude and larger
			// longitude for the north-east corner and the smaller ones for the south-west corner.
			// For example, pickup (49.3, -123.2) and car (49.2, -123.0) give NE (49.3, -123.0) and
			// SW (49.2, -123.2).
			if (pickUpLatLng.latitude > carLocation.latitude) {
				if (pickUpLatLng.longitude > carLocation.longitude) {
					northEastCorner = pickUpLatLng;
					southWestCorner = carLocation;
				} else {
					northEastCorner = new LatLng(pickUpLatLng.latitude,
							carLocation.longitude);
					southWestCorner = new LatLng(carLocation.latitude,
							pickUpLatLng.longitude);
				}
			} else {
				if (pickUpLatLng.longitude > carLocation.longitude) {
					northEastCorner = new LatLng(carLocation.latitude,
							pickUpLatLng.longitude);
					southWestCorner = new LatLng(pickUpLatLng.latitude,
							carLocation.longitude);
				} else {
					northEastCorner = carLocation;
					southWestCorner = pickUpLatLng;

				}
			}
			// The bounds are fitted into 60% of the map's size and then centered, which leaves a
			// margin around both markers. For example, a 1080-pixel-wide map gives 648.
			int desireWidth = Double.valueOf(findViewById(R.id.map).getWidth()
					* ZOOM_ADJUSTMENT_RATIO).intValue();
			int desireHeight = Double.valueOf(findViewById(R.id.map).getHeight()
					* ZOOM_ADJUSTMENT_RATIO).intValue();
			// create view below pickupLatLng
			locatoinUpdate = CameraUpdateFactory.newLatLngBounds(
					new LatLngBounds(southWestCorner, northEastCorner),
					desireWidth, desireHeight, 0);

		} else {
			// adjust the camera view, and put it on the center of the pick up
			// location
			CameraPosition currentPosition = new CameraPosition.Builder()
					.target(pickUpLatLng).zoom(16.5f).bearing(0).tilt(0)
					.build();
			locatoinUpdate = CameraUpdateFactory
					.newCameraPosition(currentPosition);
			// These messages appear only when no car position is known. They explain why only the
			// pickup point is shown.
			if (status != null) {
				if (status.equalsIgnoreCase(getResources().getString(
						R.string.enum_job_status_completed))) {
					Toast.makeText(getApplicationContext(),
							R.string.track_map_job_completed,
							Toast.LENGTH_SHORT).show();
				} else if (status.equalsIgnoreCase(getResources().getString(
						R.string.enum_job_status_cancelled))) {
					Toast.makeText(getApplicationContext(),
							R.string.track_map_job_cancelled,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.track_map_cab_no_loc, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
		mMap.moveCamera(locatoinUpdate);
	}

	// Send message to driver
	public void onSendMsg(View view) {
		Logger.v(TAG, "Send Msg to driver");
		final String msgPrefix = getResources().getString(R.string.send_msg_prefix) + " " + UserAccount.userName(this) + " : ";
		final EditText input = new EditText(this);
		// The 150-character limit covers the prefix plus the typed text. For example, a
		// 30-character prefix leaves 120 characters for the user.
		InputFilter maxSize = new InputFilter.LengthFilter(TrackingFragment.MAX_SEND_MSG_TEXT - msgPrefix.length());
		input.setFilters(new InputFilter[]{maxSize});
		AlertDialog sendMsgDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.enum_job_action_msg_driver)
				.setMessage(R.string.track_msg_to_driver).setView(input)
				.setNegativeButton(R.string.negative_button, null)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Whitespace-only input is rejected, but the text that is sent is not
						// trimmed.
						if(input.getText().toString().trim().equalsIgnoreCase(""))	{
							new AlertDialog.Builder(TrackingMapActivity.this)
									.setTitle(R.string.err)
									.setMessage(R.string.err_msg_send_msg_driver_blank)
									.setPositiveButton(R.string.positive_button, null)
									.show();
						} else {
							String msg = msgPrefix + input.getText().toString();
							// Special characters are stripped after the prefix is added, so they
							// are removed from the user name as well as from the typed text.
							for(int i = 0 ; i < MBDefinition.SPECIAL_CHAR_TO_REMOVE.length; i++) {
								msg = msg.replace(MBDefinition.SPECIAL_CHAR_TO_REMOVE[i], "");
							}
							new SendDriverMsgTask(taxiRideID, msg, TrackingMapActivity.this).execute();
							Logger.e(TAG, "msg to driver: " + msg);
						}

					}
				}).create();
		sendMsgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		sendMsgDialog.show();
	}


	/**
	 * Starts fetching the tracking information of the current booking.
	 */
	@SuppressLint("NewApi")
	public void startGetTrackingInfo() {
		if (!MobileBookerApp.isInternetConnected()) {
			Toast.makeText(this, getString(R.string.err_no_internet),
					Toast.LENGTH_LONG).show();
		} else {
			// On Honeycomb and later, plain execute() runs tasks one at a time. The thread pool
			// lets this fetch run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetTrackingInfoTask()
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new GetTrackingInfoTask().execute();
			}
		}
	}


	/**
	 * Get Tracking information from the Server
	 * Sets the car ID once one is assigned
	 *
	 */
	private class GetTrackingInfoTask extends AsyncTask<Void, Integer, Void>
			implements
			RecallJobsRequest.IRecallJobsResponseListener,
			Request.IRequestTimerListener {

		protected Void doInBackground(Void... params) {

			try {
				RecallJobsRequest rjReq = new RecallJobsRequest(this, this);

				rjReq.setSysID(MBDefinition.SYSTEM_ID);
				rjReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
				rjReq.setCriteria("10");
				rjReq.setJobList(taxiRideID);

				rjReq.sendRequest(
						"http://service.example/",
						"https://mb.taxi-service.example:7443/service.asmx?wsdl");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public void onResponseReady(RecallJobsResponse response) {
			int statusCode = 0;
			int detailStatus = 0;
			double doubleCarLong = 0.0;
			double doubleCarLat = 0.0;
			String carLong = "";
			String carLat = "";

			JobItem[] jTemp = response.GetList();

			// A trip whose redispatchJobID is non-empty has been moved to a new trip ID. The
			// stored booking is re-keyed to that ID and taxiRideID follows it, so the refetch
			// below asks for the new job. The rest of this response is discarded.
			boolean hasReDispatchJob = false; // a flag indicate whether a job
			// was redispatched
			for (int i = 0; i < jTemp.length; i++) {
				if (!jTemp[i].redispatchJobID.equalsIgnoreCase("")) {
					MBBooking job = mBkDb
							.getBookingJobByTripID(Integer
									.parseInt(jTemp[i].taxi_ride_id));
					if (job != null) {
						job.setTaxiRideID(Integer
								.parseInt(jTemp[i].redispatchJobID));
						mBkDb.updateBookingJob(job);
						// later updates of the tracked booking keep the new trip ID
						mBooking = job;
					}
					// If several items were redispatched, the last one in the list decides the new
					// taxiRideID.
					taxiRideID = jTemp[i].redispatchJobID;
					hasReDispatchJob = true;
				}
			}

			// On a redispatch, no markers or status are updated here. Another fetch is started
			// immediately instead of waiting for the next timer tick.
			if (!hasReDispatchJob) { // no job needs to be redispatched
				for (int i = 0; i < jTemp.length; i++) {
					// Only the item whose taxi_ride_id equals the current taxiRideID is used. If
					// none matches, statusCode stays 0 and the switch falls to default, so status
					// keeps its previous value.
					if (!jTemp[i].taxi_ride_id.equalsIgnoreCase(taxiRideID)) {
						continue;
					}

					statusCode = Integer
							.parseInt(jTemp[i].tripStatusUniformCode);
					dispatchedCar = jTemp[i].dispatchedCar;
					carLong = jTemp[i].carLongitude;
					carLat = jTemp[i].carLatitude;

					// The detail code is parsed only for status 5; for every other status
					// detailStatus stays 0.
					if (statusCode == MBDefinition.TRIP_STATUS_COMPLETE) {
						detailStatus = Integer
								.parseInt(jTemp[i].detailTripStatusUniformCode);
					}
					break;
				}

				Button btnSendMsg = (Button)findViewById(R.id.sendMsgDriver);
				switch (statusCode) {
					// booked
					case MBDefinition.TRIP_STATUS_BOOKED:
					case MBDefinition.TRIP_STATUS_DISPATCHING:
						if (btnSendMsg != null) {
							btnSendMsg.setVisibility(View.GONE);
						}
						// A booked job has no car yet, so any coordinates sent by the server are
						// ignored and no car marker is drawn.
						carLong = "";
						carLat = "";
						// Set booking info text
						status = getResources().getString(
								R.string.enum_job_status_booked);
						break;

					// Load Driver Location
					case MBDefinition.TRIP_STATUS_ACCEPTED:
						// show the send msg button if it is not disable.
						if (btnSendMsg != null) {
							if (MBConfig.sendMsgToDriver(TrackingMapActivity.this)) {
								btnSendMsg.setVisibility(View.VISIBLE);
							} else {
								btnSendMsg.setVisibility(View.GONE);
							}
						}
						// Set booking info text
						status = getResources().getString(
								R.string.enum_job_status_accepted);

						break;

					// arrived
					case MBDefinition.TRIP_STATUS_ARRIVED:
						if (btnSendMsg != null) {
							if (MBConfig.sendMsgToDriver(TrackingMapActivity.this)) {
								btnSendMsg.setVisibility(View.VISIBLE);
							} else {
								btnSendMsg.setVisibility(View.GONE);
							}
						}
						// Set booking info text
						status = getResources().getString(
								R.string.enum_job_status_arrived);
						break;

					// in service or ended, as the detail code tells
					case MBDefinition.TRIP_STATUS_COMPLETE:
						if (btnSendMsg != null) {
							btnSendMsg.setVisibility(View.GONE);
						}
						switch (detailStatus) {
							case MBDefinition.DETAIL_STATUS_IN_SERVICE:
								// Set booking info text
								status = getResources().getString(
										R.string.enum_job_status_in_service);

								break;
							case MBDefinition.DETAIL_STATUS_COMPLETE:
								carLong = "";
								carLat = "";

								// Set booking info text
								status = getResources().getString(
										R.string.enum_job_status_completed);
								// Stop polling
								handler.removeCallbacks(updateChecker);
								break;

							case MBDefinition.DETAIL_STATUS_CANCEL:
								carLong = "";
								carLat = "";

								// Set booking info text
								status = getResources().getString(
										R.string.enum_job_status_cancelled);
								// Stop polling
								handler.removeCallbacks(updateChecker);
								break;

							// Detail codes 4 and 5 are shown with the same cancelled text as code
							// 3.
							case MBDefinition.DETAIL_STATUS_NO_SHOW:
							case MBDefinition.DETAIL_STATUS_FORCE_COMPLETE:
								carLong = "";
								carLat = "";

								// Set booking info text
								status = getResources().getString(
										R.string.enum_job_status_cancelled);
								// Stop polling
								handler.removeCallbacks(updateChecker);
								break;
							default:
								break;
						}
						break;

					default:
						break;
				}

				// Simulate driver position and its ID to show the function work
				if (simulationEnabled) {
					// assigned car to show
					dispatchedCar = "0000";
					carLat = "" + pickUpLatLng.latitude;
					carLong = "" + pickUpLatLng.longitude;
				}

				Logger.v(TAG, dispatchedCar + " ~~ " + carLong + " :: "
						+ carLat);

				if (simulationEnabled) {
					// In simulation the car is placed about 1 km north and slightly west of the
					// pickup. This gives the bounds code two distinct points.
					carLocation = new LatLng(pickUpLatLng.latitude + 0.009,
							pickUpLatLng.longitude - 0.01);
				} else {
					// convert String ot Double
					// protection if the driver's gps is down
					// display the booking status while its driver location
					if (!carLong.equalsIgnoreCase("")
							&& !carLat.equalsIgnoreCase("")) {
						doubleCarLong = Double.parseDouble(carLong);
						doubleCarLat = Double.parseDouble(carLat);
					}

					// if gps on, display driver's location, otherwise will be
					// set to null
					if (doubleCarLong == 0.0 || doubleCarLat == 0.0) {
						carLocation = null;
					} else {
						carLocation = new LatLng(doubleCarLat, doubleCarLong);
					}
				}

				// update database does not need for booking, nor before any status is known
				if (status != null && !status
						.equalsIgnoreCase(getResources().getString(
								R.string.enum_job_status_booked))) {
					// store it in databse for future use
					// if it has valid car ID
					if (!dispatchedCar.equalsIgnoreCase("")) {
						mBooking.setDispatchedCar(dispatchedCar);
						mBkDb.updateBookingJob(mBooking);
					} else {
						dispatchedCar = mBooking.getDispatchedCar();
					}

				} else {
					// if it is only booked status
					// if the backend returned dispatchCar ID, it will be reset
					// here
					dispatchedCar = "";
				}

				responseReady();

			} else {
				// the job was redispatched, fetch again with the new ID
				startGetTrackingInfo();
			}

		}

		@Override
		public void onErrorResponse(String errorString) {
			Logger.v(TAG, "ResponseError - " + errorString);
		}

		@Override
		public void onError() {
			Logger.v(TAG, "Error");
		}

		@Override
		public void onProgressUpdate(int progress) {
			Logger.v(TAG, "Progress Update - " + progress);
		}
	}

	//Helper functions
	private String parseAddress(MBAddress addr) {
		// With a unit the result reads "3-12 Main St"; without one it reads "12 Main St".
		return (addr.getUnit() == null) ? (addr.getHouseNumber() + " " + addr
				.getStreetName()) : (addr.getUnit() + "-" + addr
				.getHouseNumber() + " " + addr.getStreetName());
	}

	@Override
	public void onLocationChanged(Location location) {
	}


}
