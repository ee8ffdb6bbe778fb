/*
 * Shows the user's taxi trips in two groups, open and previous, after matching the locally stored
 * bookings against the dispatch server's recall response. A refresh comes from onResume, the
 * action bar button or a local broadcast, and runs GetTrackingInfoTask. That task opens the
 * database handlers if needed, asks the server about the open trip ids, and passes the returned
 * JobItem array to loadAndParseInfo, or passes null when there is nothing to ask or the call
 * fails. loadAndParseInfo updates and saves each stored booking, trims the previous group and
 * draws one clickable row per trip. It then cancels server jobs that have no stored trip id but
 * were booked near a stored booking's creation time. Each row opens a dialog whose buttons cancel,
 * remove, rebook, track, message the driver or pay, and the shared isRefreshing flag stops the
 * start methods from beginning a new refresh or cancel while one is running.
 */
package digital.dispatch.mobilebooker.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mbsqldatabasev2.MBRoute;
import digital.dispatch.mbsqldatabasev2.MBRouteDBHandling;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Task.SendDriverMsgTask;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UI.map.TrackingMapActivity;
import digital.dispatch.mobilebooker.UI.payment.AccountInfoActivity;
import digital.dispatch.mobilebooker.UI.payment.CreditCardInfoActivity;
import digital.dispatch.mobilebooker.UI.payment.PaymentActivity;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.CancelJobRequest;
import digital.dispatch.soaplibraryv2.requests.RecallJobsRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.CancelJobResponse;
import digital.dispatch.soaplibraryv2.responses.JobItem;
import digital.dispatch.soaplibraryv2.responses.RecallJobsResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementing MainActivity.ifTrackingData lets the hosting activity pass payment results back
 * through handlePaymentData. onCreate stores this fragment in the activity's iTD field for that
 * purpose.
 */
public class TrackingFragment extends Fragment implements MainActivity.ifTrackingData{
	/**
	 * Position of a row within its group, used by createButtonView to pick the background
	 * drawable. One row gets single; two or more rows get top, then middle for the inner rows,
	 * then bottom.
	 */
	private enum ViewType{
		single,
		top,
		middle,
		bottom
	}
	/**
	 * No arguments are stored, because all state is built later in onCreate, onCreateView and the
	 * first refresh.
	 */
	public static TrackingFragment newInstance() { 
		TrackingFragment fragment = new TrackingFragment();
		
		return fragment;
	}
	
	private View fragmentView;
	
	private Activity mOwnerActivity;
	/**
	 * These handlers stay null until initializeDatabase runs, and the first call to it is inside
	 * GetTrackingInfoTask.doInBackground. loadAndParseInfo, checkPayable, the row listeners and
	 * onRemoveRecord all read mBkDb, so they rely on a refresh having reached that point first.
	 */
	private DatabaseHandler mDb = null;
	private MBBookingJobDBHandling mBkDb = null;
	private MBRouteDBHandling mRDb = null;
	private MBAddressDBHandling mADb = null;
	private MBCreditCardDBHandling mCCDb = null;
	private static String TAG = "TrackTaxi";
	/**
	 * Set to true while a cancel-failure dialog from CancelJobTask is open, and cleared by that
	 * dialog's OK button. GetTrackingInfoTask's error callbacks skip their own error dialog while
	 * it is true, so the refresh those callbacks start does not stack a second dialog on top.
	 */
	private boolean isDialogVisible =false;
	/**
	 * True from GetTrackingInfoTask.onPreExecute, or from a shown CancelJobTask, until the
	 * matching callback or dialog cancel clears it. startGetTrackingInfo and startCancelJob do
	 * nothing while it is set, and the broadcast receiver checks it as well.
	 */
	private boolean isRefreshing = false;
	/**
	 * Limit for the whole driver message, prefix included. onSendMsgToDriver lets the user type
	 * only what is left after the prefix: with a 30-character prefix, 120 characters can be typed.
	 */
	public static final int MAX_SEND_MSG_TEXT = 150;

	/**
	 * Two actions reach this receiver. A push message refreshes only when no refresh is running
	 * and MainActivity is in the foreground. A refreshTracking broadcast skips the foreground
	 * check, though startGetTrackingInfo still ignores it while isRefreshing is set.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// new Intent(action) carries only the action, and filterEquals also compares data,
			// type, class, package and categories. A broadcast therefore matches only if it
			// carries nothing beyond the action string.
			if (intent.filterEquals(new Intent(CommonUtilities.gcmType.message.toString()))) {
				// The cast means the host activity is a MainActivity. isForeGround is read from
				// that activity.
				MainActivity mainAct = (MainActivity) getActivity();
				if(!isRefreshing && mainAct.isForeGround)
					startGetTrackingInfo();
				
			}
			else if(intent.filterEquals(new Intent(CommonUtilities.gcmType.refreshTracking.toString())))
			{
				startGetTrackingInfo();
				Logger.v(TAG, "late trip cancel refresh tracking");
			}
			
		}
	};
	
	/**
	 * Starts as true and is recomputed on every onResume. checkPayable reads it, so it gates every
	 * Pay button.
	 */
	private boolean isPaymentEnable = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		((MainActivity)getActivity()).iTD = this;
		// Both actions go to the same receiver through separate filters, and onReceive tells them
		// apart by comparing intents.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHandleMessageReceiver,
		        new IntentFilter(CommonUtilities.gcmType.message.toString()));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHandleMessageReceiver,
		        new IntentFilter(CommonUtilities.gcmType.refreshTracking.toString()));
	}
	
	@Override
    public void onDetach() {
		// Unregisters the receiver that onCreate registered twice. This runs before
		// super.onDetach, so no more broadcasts arrive once the fragment is gone.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHandleMessageReceiver);
	    super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept in a field because loadAndParseInfo looks up the open and previous containers in
		// this view on every refresh.
		fragmentView = inflater.inflate(R.layout.page_track_booking, container, false);
		
		final ActionBar actionBar = (ActionBar)fragmentView.findViewById(R.id.track_taxi_actionbar);
		// Clearing the actions first means the refresh button is added only once, even when the
		// view is recreated. Tapping it calls startGetTrackingInfo.
		actionBar.removeAllActions();    
		actionBar.addAction(new ActionBar.IntentAction(getActivity(), null, R.drawable.btn_refresh, true, null),onActionBarRefreshClickListerner());
		actionBar.setTitle(R.string.track_booking);
		
		return fragmentView;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts a refresh. The rows are built only later, in the task's callbacks.
		startGetTrackingInfo();
		// Payment is offered if card payment or account payment (useAccountPassword not 3) is enabled.
		isPaymentEnable = (MBConfig.ccPayEnable(getActivity()) || MBConfig.useAccountPassword(getActivity())!=MBDefinition.ACC_NO_ACCOUNT);
	}

	/**
	 * Returns a new listener on each call, which is used once when the action bar is set up.
	 */
	private View.OnClickListener onActionBarRefreshClickListerner(){
		
		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startGetTrackingInfo();
			}
		};
	}
	
	/**
	 * Merges the stored bookings that have trip ids with the server's JobItem array and splits
	 * them into open and previous rows. When jTemp is null, every booking takes its status from
	 * the database. Otherwise each booking is matched by taxi_ride_id: matched bookings take the
	 * server's status and car and are saved, and unmatched bookings are marked unknown and use
	 * their stored status. Afterwards the previous group is capped, both groups are drawn, and
	 * response jobs that matched no stored trip id are checked as zombies.
	 */
	private void loadAndParseInfo(JobItem[] jTemp)
	{
		// Within each group the lists are read together by index in createBookingView: the prev
		// lists with emptyCarNumList, and the open lists. Every row must add exactly one entry to
		// each list of its group. emptyCarNumList may grow longer than the prev lists, because
		// only the first addrList.size() entries are read.
		Hashtable<String, String> matchedTRID = new Hashtable<String, String>();
		
		ArrayList<MBAddress> prevAddrList = new ArrayList<MBAddress>();
		ArrayList<String> prevStatusList = new ArrayList<String>();
		ArrayList<String> prevTRIDList = new ArrayList<String>();
		ArrayList<String> emptyCarNumList = new ArrayList<String>();
		
		ArrayList<MBAddress> openAddrList = new ArrayList<MBAddress>();
		ArrayList<String> openStatusList = new ArrayList<String>();
		ArrayList<String> openTRIDList = new ArrayList<String>();
		ArrayList<String> openCarNumList = new ArrayList<String>();
		
		LinearLayout llOpenBooking = (LinearLayout)fragmentView.findViewById(R.id.ll_open_booking);
		LinearLayout llPrevBooking = (LinearLayout)fragmentView.findViewById(R.id.ll_prev_booking);
		final Resources res = getActivity().getResources();
		// The order of this list sets the order of the rows in both groups and decides which
		// previous bookings lie beyond the cap and get deleted.
		List<MBBooking> bookingList = mBkDb.getBookingJobByBookingType(MBDefinition.MB_JOB_BOOKEDWITHTRIPID);
		
		if(jTemp != null)
		{
			for(int i=0; i<bookingList.size(); i++)
			{
				boolean isInResponse = false;
				for(int j=0; j<jTemp.length; j++)
				{
					if(bookingList.get(i).getTaxiRideID() == Integer.parseInt(jTemp[j].taxi_ride_id))
					{
						isInResponse = true;
						// Used only as a set of response ids that found a stored booking. The
						// zombie pass below looks at the response jobs that are not in it.
						matchedTRID.put(jTemp[j].taxi_ride_id, jTemp[j].taxi_ride_id);
						MBRoute route = mRDb.getRouteById(bookingList.get(i).getRouteLink());
						MBAddress addr = mADb.getAddressById(route.getPickupAddrLink());
						
						// The server sent no uniform status, so the stored status decides. An open
						// booking is flagged isUnknown=1, which removes the Cancel button from its
						// booked, arrived and accepted dialogs.
						if(jTemp[j].tripStatusUniformCode.equalsIgnoreCase(""))
						{
							Logger.v(TAG, "tripStatusUniformCode is empty");
							boolean isOpen = false;
							switch(bookingList.get(i).getTripStatus()){
							case MBDefinition.MB_STATUS_CANCELLED:
								prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
								isOpen = false;
								break;
							case MBDefinition.MB_STATUS_COMPLETED:
								prevStatusList.add(res.getString(R.string.enum_job_status_completed));
								isOpen = false;
								break;
							case MBDefinition.MB_STATUS_BOOKED:
								openStatusList.add(res.getString(R.string.enum_job_status_booked));
								isOpen = true;
								break;
							case MBDefinition.MB_STATUS_IN_SERVICE:
								openStatusList.add(res.getString(R.string.enum_job_status_in_service));
								isOpen = true;
								break;
							case MBDefinition.MB_STATUS_ARRIVED:
								openStatusList.add(res.getString(R.string.enum_job_status_arrived));
								isOpen = true;
								break;
							case MBDefinition.MB_STATUS_ACCEPTED:
								openStatusList.add(res.getString(R.string.enum_job_status_accepted));
								isOpen = true;
								break;
							}
							if(!isOpen)
							{
								prevAddrList.add(addr);
								prevTRIDList.add(jTemp[j].taxi_ride_id);
								emptyCarNumList.add("");
							}
							else 
							{
								// A non-empty car from the server replaces the stored one and is
								// saved with the booking at the updateBookingJob call below. A
								// later response without a car still shows the last known number.
								if(!jTemp[j].dispatchedCar.equalsIgnoreCase(""))
								{
									bookingList.get(i).setDispatchedCar(jTemp[j].dispatchedCar);
									openCarNumList.add(jTemp[j].dispatchedCar);
								}
								else
									openCarNumList.add(bookingList.get(i).getDispatchedCar());
								openAddrList.add(addr);
								openTRIDList.add(jTemp[j].taxi_ride_id);
								bookingList.get(i).setIsUnknown(1);
							}
						}
						else{
							Logger.v(TAG, "tripUniformCdoe valid");
							// A valid server status clears the unknown flag, which brings back the
							// Cancel button in the row's dialog.
							bookingList.get(i).setIsUnknown(0);
							switch(Integer.parseInt(jTemp[j].tripStatusUniformCode)){
							case MBDefinition.TRIP_STATUS_BOOKED:
							case MBDefinition.TRIP_STATUS_DISPATCHING:
								
								// A stored cancelled status wins over a server that still reports
								// booked or dispatching. For example, after CancelJobTask has
								// marked trip 500 cancelled, a recall that still says booked puts
								// it in the previous group as cancelled.
								if(bookingList.get(i).getTripStatus() == MBDefinition.MB_STATUS_CANCELLED)
								{
									prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
									prevAddrList.add(addr);
									prevTRIDList.add(jTemp[j].taxi_ride_id);
									emptyCarNumList.add("");
								}
								else
								{
									// Booked and dispatching both become the local booked status.
									// Booked rows get an empty car number, so they use the layouts
									// without a car line.
									bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_BOOKED);
									openStatusList.add(res.getString(R.string.enum_job_status_booked));
									openAddrList.add(addr);
									openTRIDList.add(jTemp[j].taxi_ride_id);
									openCarNumList.add("");
									Logger.v(TAG, jTemp[j].taxi_ride_id + " : " + addr.getStreetName() +" ~ Booked * " + j);
								}
								break;
							// A complete trip code is refined by the detail code. Only the ignore
							// case takes its status from the database, and it skips the shared
							// append that follows the inner switch.
							case MBDefinition.TRIP_STATUS_COMPLETE:
								boolean isStillOpen = false;
								boolean isIgnore = false;
								
								if(bookingList.get(i).getTripStatus() == MBDefinition.MB_STATUS_CANCELLED)
								{
									prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
									Logger.v(TAG, jTemp[j].taxi_ride_id + " : " + addr.getStreetName() +" ~ cancelled * " + j);
								}
								else
								{
									// In-service stays open. A detail complete stays open as in
									// service until the server sends jobEndDateTime, and then it
									// becomes completed. Cancel, no-show and force-complete all
									// show as cancelled in the previous group.
									switch(Integer.parseInt(jTemp[j].detailTripStatusUniformCode))
									{
									case MBDefinition.DETAIL_STATUS_IN_SERVICE:
										openStatusList.add(res.getString(R.string.enum_job_status_in_service));
										bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_IN_SERVICE);
										isStillOpen = true;
										break;
									case MBDefinition.DETAIL_STATUS_COMPLETE:
										if(TextUtils.isEmpty(jTemp[j].jobEndDateTime))
										{
											openStatusList.add(res.getString(R.string.enum_job_status_in_service));
											bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_IN_SERVICE);
											isStillOpen = true;
										}
										else{
											prevStatusList.add(res.getString(R.string.enum_job_status_completed));
											bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_COMPLETED);
											// Stored in the server's text form. checkPayable
											// parses it with the pattern yyyy-MM-dd HH:mm:ss to
											// work out the payment deadline.
											bookingList.get(i).setTripCompletionTime(jTemp[j].jobEndDateTime);
										}										
										break;
									case MBDefinition.DETAIL_STATUS_CANCEL:
										prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
										bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_CANCELLED);
										break;
									case MBDefinition.DETAIL_STATUS_NO_SHOW:
									case MBDefinition.DETAIL_STATUS_FORCE_COMPLETE:
										prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
										bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_CANCELLED);
										break;
									case MBDefinition.DETAIL_OTHER_IGNORE:
										// Status comes from the local database instead
										isIgnore = true;
										// getDatabaseJob appends the address, trip id and status
										// itself. notInResponse is false, so the unknown flag
										// cleared above is kept, and the booking is saved by the
										// updateBookingJob call at the end of this match.
										boolean isOpen = getDatabaseJob(bookingList, openAddrList, openTRIDList, openStatusList, openCarNumList, 
												prevAddrList, prevTRIDList, prevStatusList, i, false);
										// getDatabaseJob does not touch emptyCarNumList, so the
										// caller adds the empty car number for a previous row.
										if(!isOpen)
											emptyCarNumList.add("");
										break;
									}
								}
								// Reached with isStillOpen false both for detail cancels and
								// completions and for a booking that was already cancelled
								// locally, so all of them go to the previous group here.
								if(!isIgnore)
								{
									
									if(!isStillOpen)
									{
										prevAddrList.add(addr);
										prevTRIDList.add(jTemp[j].taxi_ride_id);
										emptyCarNumList.add("");
									}
									else {
										openAddrList.add(addr);
										openTRIDList.add(jTemp[j].taxi_ride_id);
										if(!jTemp[j].dispatchedCar.equalsIgnoreCase(""))
										{
											bookingList.get(i).setDispatchedCar(jTemp[j].dispatchedCar);
											openCarNumList.add(jTemp[j].dispatchedCar);
										}
										else
											openCarNumList.add(bookingList.get(i).getDispatchedCar());
									}
									// This break and the one below both leave the status switch,
									// whether or not the ignore case ran.
									break;
								}
								break;
							case MBDefinition.TRIP_STATUS_ACCEPTED:
								if(bookingList.get(i).getTripStatus() == MBDefinition.MB_STATUS_CANCELLED)
								{
									prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
									prevAddrList.add(addr);
									prevTRIDList.add(jTemp[j].taxi_ride_id);
									emptyCarNumList.add("");
								}
								else
								{
									bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_ACCEPTED);
									if(!jTemp[j].dispatchedCar.equalsIgnoreCase(""))
									{
										bookingList.get(i).setDispatchedCar(jTemp[j].dispatchedCar);
										openCarNumList.add(jTemp[j].dispatchedCar);
									}
									else
										openCarNumList.add(bookingList.get(i).getDispatchedCar());
									openStatusList.add(res.getString(R.string.enum_job_status_accepted));
									openAddrList.add(addr);
									openTRIDList.add(jTemp[j].taxi_ride_id);
									Logger.v(TAG, jTemp[j].taxi_ride_id + " : " + addr.getStreetName() +" ~ Accepted * " + j);
								}
								break;
							case MBDefinition.TRIP_STATUS_ARRIVED:
								if(bookingList.get(i).getTripStatus() == MBDefinition.MB_STATUS_CANCELLED)
								{
									prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
									prevAddrList.add(addr);
									prevTRIDList.add(jTemp[j].taxi_ride_id);
									emptyCarNumList.add("");
								}
								else
								{
									bookingList.get(i).setTripStatus(MBDefinition.MB_STATUS_ARRIVED);
									if(!jTemp[j].dispatchedCar.equalsIgnoreCase(""))
									{
										bookingList.get(i).setDispatchedCar(jTemp[j].dispatchedCar);
										openCarNumList.add(jTemp[j].dispatchedCar);
									}
									else
										openCarNumList.add(bookingList.get(i).getDispatchedCar());
									openStatusList.add(res.getString(R.string.enum_job_status_arrived));
									openAddrList.add(addr);
									openTRIDList.add(jTemp[j].taxi_ride_id);
									Logger.v(TAG, jTemp[j].taxi_ride_id + " : " + addr.getStreetName() +" ~ Arrived * " + j);
								}
								break;
							}
						}
						
						// Saves the status, car, completion time and unknown flag that were set
						// above. The break stops at the first response entry with this trip id.
						mBkDb.updateBookingJob(bookingList.get(i));
						break;
					}
					else
						continue;
				}
				// Bookings that were not in the response go through getDatabaseJob, which marks
				// them unknown and saves them. doInBackground asks only about booked, in-service,
				// arrived and accepted trips, so completed and cancelled bookings always take this
				// path.
				if(!isInResponse)
				{
					boolean isOpen = getDatabaseJob(bookingList, openAddrList, openTRIDList, openStatusList, openCarNumList, 
							prevAddrList, prevTRIDList, prevStatusList, i, true);
					if(!isOpen)
						emptyCarNumList.add("");
				}
				
			}
		}
		else
			for(int i=0; i<bookingList.size(); i++)
			{
				// Without server data, each booking is drawn from its stored status and its
				// unknown flag is left as it is. One empty car number per booking keeps
				// emptyCarNumList at least as long as the previous lists.
				getDatabaseJob(bookingList, openAddrList, openTRIDList, openStatusList, openCarNumList, 
						prevAddrList, prevTRIDList, prevStatusList, i, false);
				emptyCarNumList.add("");
			}
		Logger.v(TAG, "prev list start");
		for(int i=0; i<prevStatusList.size(); i++)
			Logger.v(TAG, "prev stat: " + prevStatusList.get(i) + " -- trID: " + prevTRIDList.get(i).toString());
		Logger.v(TAG, "open list start");
		for(int i=0; i<openStatusList.size(); i++)
			Logger.v(TAG, "open stat: " + openStatusList.get(i) + " -- trID: " + openTRIDList.get(i).toString());
			
		// Only the previous group is capped. Open trips are shown whatever their number.
		final int maxTrackSize = FlavorConfig.MAX_TRACK_BOOKING_ITEM;
		
		// Each extra previous booking is deleted from the database by trip id, not just hidden.
		// The cap is applied in bookingList order, so the entries at the end of that order are the
		// ones removed.
		if(prevTRIDList.size()>maxTrackSize)
		{
			// Deleting from the end keeps the lower indices valid while the parallel lists shrink.
			// With 5 previous bookings, indices 4 and 3 go and 0 to 2 stay.
			for(int i=prevTRIDList.size()-1; i>=maxTrackSize; i--)
			{
				Logger.v(TAG, "delete extra old booking: trip id - " + prevTRIDList.get(i).toString());
				mBkDb.deleteBookingJobByTripId(Integer.parseInt(prevTRIDList.get(i)));
				prevTRIDList.remove(i);
				prevAddrList.remove(i);
				prevStatusList.remove(i);
			}
		}
		
		
		// The rows are drawn before the zombie pass below, which may delete stored bookings that
		// the lists still hold.
		createBookingView(llOpenBooking, openAddrList, openStatusList, openTRIDList, openCarNumList);
		// The previous group gets the all-empty car list, so no previous row shows a car number
		// even if a car is stored.
		createBookingView(llPrevBooking, prevAddrList, prevStatusList, prevTRIDList, emptyCarNumList);
		
		// Read again after the trimming, so bookings deleted above cannot be taken as a zombie's
		// match.
		final List<MBBooking> bookedList = mBkDb.getBookingJobByBookingType(MBDefinition.MB_JOB_BOOKEDWITHTRIPID);
		
		if(jTemp != null)
		{
			for(int i=0; i < jTemp.length; i++)
			{
				// A response job whose trip id matched no stored booking can only be a zombie
				// candidate.
				if(!matchedTRID.containsKey(jTemp[i].taxi_ride_id))
				{
					// These defaults apply when the server sent no status code. dStatCode leaves
					// its default only when the trip code is complete, so the detail code is read
					// only in that case.
					int tStatCode = MBDefinition.TRIP_STATUS_DISPATCHING;
					int dStatCode = MBDefinition.DETAIL_STATUS_FORCE_COMPLETE;
					if(!jTemp[i].tripStatusUniformCode.equalsIgnoreCase(""))
					{
						tStatCode = Integer.parseInt(jTemp[i].tripStatusUniformCode);
						if(tStatCode == MBDefinition.TRIP_STATUS_COMPLETE)
							dStatCode = Integer.parseInt(jTemp[i].detailTripStatusUniformCode);
					}
					// The booking time is parsed as yyyy-MM-dd HH:mm:ss in the device's default
					// time zone. A parse or number error is caught below and only skips this job.
					SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date bookedTime = form.parse(jTemp[i].bookingDateTime);
						// The resource gives the window in minutes on each side of the booking
						// time. For a booking at 10:00 with a value of 5, stored bookings created
						// from 9:55 to 10:05, ends included, match.
						int timeCap = Integer.parseInt(getActivity().getResources().getString(R.string.time_range_check_zombie_booking));
						Calendar earlyTimeCap = Calendar.getInstance();
						Calendar lateTimeCap = Calendar.getInstance();
						earlyTimeCap.setTime(bookedTime);
						lateTimeCap.setTime(bookedTime);
						earlyTimeCap.add(Calendar.MINUTE, (-timeCap));
						lateTimeCap.add(Calendar.MINUTE, timeCap);

						// A job counts only if its trip code is not 0 and, when it is complete,
						// its detail code is at or below DETAIL_STATUS_IN_SERVICE. This skips jobs
						// the server already reports as finished.
						if(tStatCode != 0 && (tStatCode != MBDefinition.TRIP_STATUS_COMPLETE || dStatCode <= MBDefinition.DETAIL_STATUS_IN_SERVICE))
						{
							for(int j=0; j<bookedList.size(); j++)
							{
								Calendar dataBaseBookedTime = Calendar.getInstance();
								// tripCreationTime is stored as epoch milliseconds in a string. An
								// unparsable value throws, which the catch below turns into a log
								// line and a skipped job.
								dataBaseBookedTime.setTimeInMillis(Long.parseLong(bookedList.get(j).getTripCreationTime()));
								// The first stored booking created inside that window is deleted,
								// and the server job is cancelled as a zombie with no dialogs. The
								// break limits this to one deletion per response job.
								if(!dataBaseBookedTime.after(lateTimeCap) && !dataBaseBookedTime.before(earlyTimeCap))
								{
									Logger.v(TAG, "delete zombie task");
									mBkDb.deleteBookingJobById(bookedList.get(j).getId());
									// onResponseReady clears isRefreshing before calling
									// loadAndParseInfo, so startCancelJob is not blocked here. The
									// cancel still needs a network connection, or only a toast
									// appears.
									startCancelJob(jTemp[i].taxi_ride_id, true);
									break;
								}
							}
						}
						
					} catch (Exception e) {
						Logger.v(TAG, e.toString());
					}
				}
			}
		}
		
		
		
		
	}


	/**
	 * Clears the container and adds one row per address, reading the status, id and car lists at
	 * the same index. An empty group leaves the container empty. With three trips, the rows get
	 * the top, middle and bottom backgrounds.
	 */
	private void createBookingView(LinearLayout ll, ArrayList<MBAddress> addrList, ArrayList<String> statusList, ArrayList<String> ids, ArrayList<String> carNumList)
	{
		ViewType pos = ViewType.single;
		ll.removeAllViews();
		int numOfJobs = addrList.size();
		if(numOfJobs == 1)
		{
			pos = ViewType.single;
			createButtonView(pos, ll, ids.get(0), addrList.get(0), statusList.get(0), carNumList.get(0));
		}
		else if(numOfJobs > 1){
			for(int i=0; i<numOfJobs; i++){
				if(i==0){
					pos = ViewType.top;
				}
				else if(i==(numOfJobs-1)){
					pos = ViewType.bottom;
				}
				else{
					pos = ViewType.middle;
				}
				createButtonView(pos, ll, ids.get(i), addrList.get(i), statusList.get(i), carNumList.get(i));
			}
		}
	}
	
	/**
	 * Returns true only if the booking has a paid amount or pass-pay is enabled, payment is
	 * enabled, and the trip is unpaid or multi-pay is allowed. The status must also be in service
	 * or arrived, or completed with a deadline still ahead. status is compared with localized
	 * resource strings, so it must be one of the strings loadAndParseInfo added.
	 */
	private boolean checkPayable(String status, String id)
	{
		boolean result = false;
		MBBooking booking = mBkDb.getBookingJobByTripID(Integer.parseInt(id));
		// Multi-pay is honoured only when pass-pay is enabled. Otherwise a booking with
		// getAlready_paid() other than 0 is never payable again.
		if(!TextUtils.isEmpty(booking.getPaidAmount()) || MBConfig.passPayEnabled(getActivity()))
		{
			boolean multipay_enable;
			if(!MBConfig.passPayEnabled(getActivity()))
				multipay_enable = false;
			else
				multipay_enable = MBConfig.multiPayAllow(getActivity());
			if(isPaymentEnable)
			{
				if(multipay_enable || booking.getAlready_paid()==0)
				{
					Resources res = getActivity().getResources();
					if(status.equalsIgnoreCase(res.getString(R.string.enum_job_status_in_service))
							|| status.equalsIgnoreCase(res.getString(R.string.enum_job_status_arrived)))
						result = true;
					else if(status.equalsIgnoreCase(res.getString(R.string.enum_job_status_completed)))
					{
						// A completed trip with no stored end time is never payable.
						if(!booking.getTripCompletionTime().equalsIgnoreCase(""))
						{
							Calendar now = Calendar.getInstance();
							Calendar paymentDeadline = Calendar.getInstance();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							try {
								paymentDeadline.setTime(sdf.parse(booking.getTripCompletionTime()));
								paymentDeadline.add(Calendar.MINUTE, MBConfig.paymentTimeOut(getActivity()));
							} catch (Exception e) {
								Logger.e(TAG, "error parsing End Time for Trid: "+id+"\n End Time: "+
										booking.getTripCompletionTime()+"\nException: "+e.toString());
								return result;
							}
							Logger.e(TAG, "compeletion time: "+booking.getTripCompletionTime());
							Logger.e(TAG, "paymentDeadline: "+paymentDeadline.getTime().toString());
							Logger.e(TAG, "now: "+now.getTime().toString());
							Logger.e(TAG, "payment timeout: "+ MBConfig.paymentTimeOut(getActivity()));
							// The deadline is the completion time plus paymentTimeOut minutes. A
							// trip completed at 10:00 with a 30-minute timeout is payable until
							// 10:30, and a parse failure makes it not payable.
							if(paymentDeadline.after(now))
								result = true;
						}						
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Picks one of six row layouts from three things: whether the trip is payable, whether it has
	 * a car number, and whether it is accepted. The method then fills the row, adds it to the
	 * container and attaches a click listener whose dialog depends on the status. The id must
	 * parse as an integer and must belong to a stored booking, because it is used to look the
	 * booking up.
	 */
	private void createButtonView(ViewType pos, LinearLayout ll, final String id, final MBAddress address, final String status, String carNum)
	{ 
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rlButton = null;
		Button payButton = null;
		Boolean payable = checkPayable(status, id);
		if(payable)
		{
			// Payable layouts have no icon variant. Accepted rows never reach this branch, because
			// checkPayable returns true only for in-service, arrived and completed rows.
			if(carNum.equalsIgnoreCase(""))
				rlButton = (LinearLayout)inflater.inflate(R.layout.layout_track_row_with_payment, null);
			else
				rlButton = (LinearLayout)inflater.inflate(R.layout.layout_track_car_num_row_with_payment, null);
			payButton = (Button)rlButton.findViewById(R.id.pay);
			
		}
		else if(carNum.equalsIgnoreCase(""))
		{
			if(status.equalsIgnoreCase(getActivity().getResources().getString(R.string.enum_job_status_accepted)))
			{
				rlButton = (LinearLayout)inflater.inflate(R.layout.layout_track_row_with_icon, null);
			}
			else
				rlButton = (LinearLayout)inflater.inflate(R.layout.layout_track_row, null);
		}
		else
		{
			if(status.equalsIgnoreCase(getActivity().getResources().getString(R.string.enum_job_status_accepted)))
			{
				rlButton = (LinearLayout)inflater.inflate(R.layout.layout_track_car_num_row_with_icon, null);
			}
			else
				rlButton = (LinearLayout)inflater.inflate(R.layout.layout_track_car_num_row, null);
		}
			
		
		switch(pos){
		case top:
			rlButton.setBackgroundResource(R.drawable.selector_table_bg_top);
			break;
		case middle:
			rlButton.setBackgroundResource(R.drawable.selector_table_bg_mid);
			break;
		case bottom:
			rlButton.setBackgroundResource(R.drawable.selector_table_bg_bot);
			break;
		default:
			rlButton.setBackgroundResource(R.drawable.selector_table_bg_single);
			break;
		}
		
		final TextView txvAddr = (TextView)rlButton.findViewById(R.id.address);
		TextView txvStatus = (TextView)rlButton.findViewById(R.id.status);
		// The carNum view exists only in the car-number layouts, which were chosen exactly when
		// carNum is not empty.
		if(!carNum.equalsIgnoreCase(""))
		{
			TextView txvCarNum = (TextView)rlButton.findViewById(R.id.carNum);
			txvCarNum.setText(getActivity().getResources().getString(R.string.car_number) + carNum);
		}
		
		txvAddr.setText(parseAddress(address));
		txvStatus.setText(status);
		
		ll.addView(rlButton);
		
		// Read once when the row is built, for the pickup time and car shown in the dialogs. The
		// booked, arrived and accepted listeners read the booking again on click, so the unknown
		// flag at click time decides whether Cancel is offered.
		final MBBooking selectedJob = mBkDb.getBookingJobByTripID(Integer.parseInt(id));	
		// Each action listener keeps the row's trip id, so the dialog buttons act on that trip.
		final DialogInterface.OnClickListener cancelBookingListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelBooking(id);		
			}			
		};
		final DialogInterface.OnClickListener removeRecordListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onRemoveRecord(id);
			}		
		};
		final DialogInterface.OnClickListener newBookingListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNewBooking(id);
			}		
		};
		final DialogInterface.OnClickListener trackBookingListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTrackBooking(id);
			}
			
		};
		final DialogInterface.OnClickListener msgToDriverListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSendMsgToDriver(id);
			}
			
		};
		final View.OnClickListener paymentListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onPayment(id);
			}
			
		};
		// The Pay button exists only in the two payable layouts. Its tap goes to onPayment, not to
		// the row's dialog.
		if(payButton!=null)
			payButton.setOnClickListener(paymentListener);
		View.OnClickListener tempLis = null;
		
		String pickupTime;
		
		// The stored pickup time is epoch milliseconds in a string, shown as, for example,
		// 2020-05-01 3:30 PM. A null value means an immediate booking and shows the "now" text.
		if(selectedJob.getPickupTime()!=null){
			SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd h:mm a");
			pickupTime = sdformat.format(new Date(Long.parseLong(selectedJob.getPickupTime()))); 
		}else{
			pickupTime = getActivity().getResources().getString(R.string.booking_info_now);
		}
		
		final Resources res = getActivity().getResources();
		
		String tempPreviousBookingMsg;
		
		// The HTML header used by the completed and cancelled dialogs. It has a car-number line
		// only when the booking has a car.
		if(!selectedJob.getDispatchedCar().equalsIgnoreCase(""))
		{
			tempPreviousBookingMsg =
				"<b>" + res.getString(R.string.booking_info_trid) + "</b> " + id + "<br>"
				+ "<b>" + res.getString(R.string.booking_info_car_num) + "</b> "
				+ selectedJob.getDispatchedCar() + "<br>";
		}
		else
			tempPreviousBookingMsg =
					"<b>" + res.getString(R.string.booking_info_trid) + "</b> " + id + "<br>";
		// Booked trips show their details and a Cancel button, unless the booking is missing or
		// flagged unknown.
		if(status.equalsIgnoreCase(res.getString(R.string.enum_job_status_booked))){
			final String s = pickupTime;
			tempLis = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Spanned tmpString = Html.fromHtml(
							"<b>" + res.getString(R.string.booking_info_pickup_time) + "</b> " + s + "<br>"
							+ "<b>" + res.getString(R.string.booking_info_trid) + "</b> " + id + "<br>"
							+ "<b>" + res.getString(R.string.booking_info_pickup_addr) + "</b><br>"
							+ parseAddress(address)
							);
					MBBooking booking =mBkDb.getBookingJobByTripID(Integer.parseInt(id));
					// A null booking gets the dialog without Cancel, like an unknown one.
					if(booking!=null && booking.getIsUnknown() !=1)
					{
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.booking_info)
						.setMessage(tmpString)
						.setNeutralButton(R.string.positive_button, null)
						.setNegativeButton(R.string.enum_job_action_cancel, cancelBookingListener)
						.show();
						
					}
					else
					{
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.booking_info)
						.setMessage(tmpString)
						.setNeutralButton(R.string.positive_button, null)
						.show();
					}
				}
				
			};
		}
		else if(status.equalsIgnoreCase(res.getString(R.string.enum_job_status_completed))){
			// Completed and cancelled trips offer removing the stored record or starting a new
			// booking from this trip.
			final String s = tempPreviousBookingMsg;
			tempLis = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String completedMsg = s + res.getString(R.string.booking_info_completed);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.booking_info)
					.setMessage(Html.fromHtml(completedMsg))
					.setNegativeButton(R.string.enum_job_action_remove_record, removeRecordListener)
					.setPositiveButton(R.string.enum_job_action_new, newBookingListener);
					
					builder.create().show();
				}
				
			};
		}
		else if(status.equalsIgnoreCase(res.getString(R.string.enum_job_status_cancelled))){
			final String s = tempPreviousBookingMsg;
			tempLis = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String cancelledMsg = s + res.getString(R.string.booking_info_cancelled);
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.booking_info)
							.setMessage(Html.fromHtml(cancelledMsg))
							.setNegativeButton(R.string.enum_job_action_remove_record, removeRecordListener)
							.setPositiveButton(R.string.enum_job_action_new, newBookingListener)
							.show();
				}	
			};
		}
		else{
			// In-service trips offer only tracking: no Cancel and no driver message.
			if(status.equalsIgnoreCase(res.getString(R.string.enum_job_status_in_service))){
				final String s = pickupTime;
				tempLis = new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Spanned tmpString = Html.fromHtml(
								"<b>" + res.getString(R.string.booking_info_pickup_time) + "</b> " + s + "<br>"
								+ "<b>" + res.getString(R.string.booking_info_trid) + "</b> " + id + "<br>"
								+ "<b>" + res.getString(R.string.booking_info_pickup_addr) + "</b><br>"
								+ parseAddress(address)
								);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.booking_info)
						.setMessage(tmpString)
						.setPositiveButton(R.string.enum_job_action_track, trackBookingListener);
						builder.create().show();
					}
					
				};
			}
			else if(status.equalsIgnoreCase(res.getString(R.string.enum_job_status_arrived))){
				final String s = pickupTime;
				tempLis = new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Spanned tmpString = Html.fromHtml(
								"<b>" + res.getString(R.string.booking_info_pickup_time) + "</b> " + s + "<br>"
								+ "<b>" + res.getString(R.string.booking_info_trid) + "</b> " + id + "<br>"
								+ "<b>" + res.getString(R.string.booking_info_pickup_addr) + "</b><br>"
								+ parseAddress(address)
								);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						MBBooking booking =mBkDb.getBookingJobByTripID(Integer.parseInt(id));
						// Arrived trips offer tracking, plus Cancel unless the booking is unknown,
						// plus a driver message when that feature is enabled.
						if(MBConfig.sendMsgToDriver(getActivity()))
						{
							if(booking.getIsUnknown() ==1)
							{
								builder.setTitle(R.string.booking_info)
								.setMessage(tmpString)
								.setPositiveButton(R.string.enum_job_action_track, trackBookingListener)
								.setNeutralButton(R.string.enum_job_action_msg_driver, msgToDriverListener);
							}
							else{
								builder.setTitle(R.string.booking_info)
								.setMessage(tmpString)
								.setNegativeButton(R.string.enum_job_action_cancel, cancelBookingListener)
								.setPositiveButton(R.string.enum_job_action_track, trackBookingListener)
								.setNeutralButton(R.string.enum_job_action_msg_driver, msgToDriverListener);
							}
						}
						else
						{
							if(booking.getIsUnknown() ==1)
							{
								builder.setTitle(R.string.booking_info)
								.setMessage(tmpString)
								.setPositiveButton(R.string.enum_job_action_track, trackBookingListener);
							}
							else{
								builder.setTitle(R.string.booking_info)
								.setMessage(tmpString)
								.setNegativeButton(R.string.enum_job_action_cancel, cancelBookingListener)
								.setPositiveButton(R.string.enum_job_action_track, trackBookingListener);
							}
						}						
						builder.create().show();				
					}
					
				};
			}
			else{
				final String s = pickupTime;
				tempLis = new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Spanned tmpString = Html.fromHtml(
								"<b>" + res.getString(R.string.booking_info_pickup_time) + "</b> " + s + "<br>"
								+ "<b>" + res.getString(R.string.booking_info_trid) + "</b> " + id + "<br>"
								+ "<b>" + res.getString(R.string.booking_info_pickup_addr) + "</b><br>"
								+ parseAddress(address)
								);
						// Any other status, which in practice is accepted, gets the same buttons
						// as arrived: track, Cancel unless unknown, and a driver message when
						// enabled.
						MBBooking booking =mBkDb.getBookingJobByTripID(Integer.parseInt(id));
						AlertDialog.Builder builder;
						if(booking.getIsUnknown() ==1)
						{							
							builder = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.booking_info)
							.setMessage(tmpString)
							.setPositiveButton(R.string.enum_job_action_track, trackBookingListener);
						}
						else{
							builder = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.booking_info)
							.setMessage(tmpString)
							.setNegativeButton(R.string.enum_job_action_cancel, cancelBookingListener)
							.setPositiveButton(R.string.enum_job_action_track, trackBookingListener);
						}
						
						if(MBConfig.sendMsgToDriver(getActivity()))
							builder.setNeutralButton(R.string.enum_job_action_msg_driver, msgToDriverListener);
						builder.create().show();
					}
					
				};
			}
		}
		// Every status branch above assigns tempLis, so each row has a listener.
		rlButton.setOnClickListener(tempLis);
		
	}

	/**
	 * Asks for confirmation in a dialog that cannot be dismissed. Yes starts a cancel that is not
	 * a zombie, which shows progress and sets isRefreshing.
	 */
	private void onCancelBooking(final String id)
	{
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.cancel_job)
		.setMessage(R.string.track_confirm_cancel)
		.setCancelable(false)
		.setNegativeButton(R.string.cancel_no, null)
		.setPositiveButton(R.string.cancel_yes, new DialogInterface.OnClickListener() 
		{
		           public void onClick(DialogInterface dialog, int which) { 
		        	   Log.v(TAG, "Start calcelJob not zombie");
		        	   startCancelJob(id, false); 
		           }
		       })
		.show();
	}
	
	/**
	 * The record is deleted before the refresh, so the redraw no longer includes it.
	 */
	private void onRemoveRecord(String id)
	{
		mBkDb.deleteBookingJobByTripId(Integer.parseInt(id));
		// Runs the task directly, so the isRefreshing and connectivity checks in
		// startGetTrackingInfo are not applied here.
		new GetTrackingInfoTask().execute();
	}
	
	/**
	 * The trip id is parsed and passed to MainActivity.enableSwitchToBooking, then the back stack
	 * is popped.
	 */
	private void onNewBooking(String id)
	{
		goToBooking(Integer.parseInt(id));
	}
	
	/**
	 * TrackingMapActivity receives the trip id as the string extra "trID".
	 */
	private void onTrackBooking(String id)
	{
		Intent i = new Intent(getActivity(), TrackingMapActivity.class);
		i.putExtra("trID", id);
		getActivity().startActivity(i);
	}
	
	/**
	 * The message is sent as "prefix userName : text". The input is limited so that prefix plus
	 * text stays within MAX_SEND_MSG_TEXT. Removing special characters afterwards can only make
	 * the message shorter.
	 */
	private void onSendMsgToDriver(final String id)
	{
		final String msgPrefix = getResources().getString(R.string.send_msg_prefix) + " " + 
			UserAccount.userName(getActivity()) + " : ";
		//limit number of characters
		final EditText input = new EditText(getActivity());
		// With a 25-character prefix and a limit of 150, the field accepts at most 125 characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_SEND_MSG_TEXT-msgPrefix.length())});
		
		AlertDialog sendMsgDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.enum_job_action_msg_driver)
		.setMessage(R.string.track_msg_to_driver)
		.setView(input)
		.setNegativeButton(R.string.negative_button, null)
		.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Input that is empty or only spaces shows an error dialog and sends nothing.
				if(input.getText().toString().trim().equalsIgnoreCase(""))
				{
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.err)
					.setMessage(R.string.err_msg_send_msg_driver_blank)
					.setPositiveButton(R.string.positive_button, null)
					.show();
				}
				else{
					String msg = msgPrefix + input.getText().toString();
					// Each entry of SPECIAL_CHAR_TO_REMOVE is removed from the whole message, the
					// prefix included, before it goes to SendDriverMsgTask.
					for(int i=0; i<MBDefinition.SPECIAL_CHAR_TO_REMOVE.length;i++){
						msg = msg.replace(MBDefinition.SPECIAL_CHAR_TO_REMOVE[i], "");
					}
					
					new SendDriverMsgTask(id, msg, getActivity()).execute();
					Logger.e(TAG, "msg to driver: " + msg);
				}
			}
		})
		.create();
		
		// The keyboard mode is set on the window of the created dialog before show, so the
		// keyboard opens together with the dialog.
		sendMsgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		sendMsgDialog.show();
	}
	
	/**
	 * With a payment method registered, PaymentActivity opens at once for this trip. Otherwise a
	 * dialog offers card registration and account setup, each shown only when that payment kind is
	 * enabled.
	 */
	private void onPayment(final String id)
	{
		if(checkPaymentRegistered())
		{
			Intent i = new Intent(getActivity(), PaymentActivity.class);
			i.putExtra("trID", id);
			getActivity().startActivity(i);
		}else{
			// When neither card nor account payment is enabled, this dialog has no buttons.
			AlertDialog.Builder qBuilder =
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.payment_not_setup)
						.setMessage(R.string.track_payment_method_registration);
			if(MBConfig.ccPayEnable(getActivity()))
				qBuilder.setNeutralButton(R.string.payment_cc_registration, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent ccInfoIntent = new Intent(getActivity(), CreditCardInfoActivity.class);						
						Bundle ccBundle = new Bundle();
						ccBundle.putString(MBDefinition.PAYMENT_TRID, id);
						ccInfoIntent.putExtra(MBDefinition.PAYMENT_BUNDLE, ccBundle);
						
						// The trip id goes in a bundle under PAYMENT_BUNDLE, the same keys
						// handlePaymentData reads when the activity passes back the result for
						// PAYMENT_REQUEST.
						getActivity().startActivityForResult(ccInfoIntent, MBDefinition.PAYMENT_REQUEST);
					}
					
				});
					
			if(MBConfig.useAccountPassword(getActivity())!=MBDefinition.ACC_NO_ACCOUNT)
				qBuilder.setPositiveButton(R.string.payment_account_set_up, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						Intent accountInfoIntent = new Intent(getActivity(), AccountInfoActivity.class);						
						Bundle accountBundle = new Bundle();
						accountBundle.putString(MBDefinition.PAYMENT_TRID, id);
						accountInfoIntent.putExtra(MBDefinition.PAYMENT_BUNDLE, accountBundle);
						
						getActivity().startActivityForResult(accountInfoIntent, MBDefinition.PAYMENT_REQUEST);
					}
				});
				
				qBuilder.create().show();
		}
	}
	/**
	 * Adds one booking to the open or previous lists from its stored status, and returns true if
	 * it went to the open group. Open rows also get the stored car number. Previous rows get
	 * nothing in any car list, so each caller adds the empty car number itself.
	 */
	private boolean getDatabaseJob(List<MBBooking> bookingList, ArrayList<MBAddress> openAddrList, ArrayList<String> openTRIDList, ArrayList<String> openStatusList,
			ArrayList<String> openCarNumList, ArrayList<MBAddress> prevAddrList, ArrayList<String> prevTRIDList, ArrayList<String> prevStatusList, int index, boolean notInResponse)
	{
		MBRoute route = mRDb.getRouteById(bookingList.get(index).getRouteLink());
		MBAddress addr = mADb.getAddressById(route.getPickupAddrLink());
		boolean isOpen = true;
		
		Resources res = getActivity().getResources();
		
		Calendar bookingTime = Calendar.getInstance();
		
		switch(bookingList.get(index).getTripStatus()){
		case MBDefinition.MB_STATUS_CANCELLED:
			prevStatusList.add(res.getString(R.string.enum_job_status_cancelled));
			isOpen = false;
			break;
		case MBDefinition.MB_STATUS_COMPLETED:
			prevStatusList.add(res.getString(R.string.enum_job_status_completed));
			isOpen = false;
			break;
		case MBDefinition.MB_STATUS_BOOKED:
			openStatusList.add(res.getString(R.string.enum_job_status_booked));
			break;
		case MBDefinition.MB_STATUS_IN_SERVICE:
			openStatusList.add(res.getString(R.string.enum_job_status_in_service));
			break;
		case MBDefinition.MB_STATUS_ARRIVED:
			openStatusList.add(res.getString(R.string.enum_job_status_arrived));
			break;
		case MBDefinition.MB_STATUS_ACCEPTED:
			openStatusList.add(res.getString(R.string.enum_job_status_accepted));
			break;
		}
		
		if(bookingList.get(index).getPickupTime()!=null)
			bookingTime.setTimeInMillis(Long.parseLong(bookingList.get(index).getPickupTime()));
		else if(bookingList.get(index).getTripCreationTime()!=null && !bookingList.get(index).getTripCreationTime().equalsIgnoreCase(""))
			bookingTime.setTimeInMillis(Long.parseLong(bookingList.get(index).getTripCreationTime()));
		
		Calendar tripRSVDate = Calendar.getInstance();
		long tripRSVTimeAllowance = Long.parseLong(getResources().getString(R.string.not_in_recall_cancel_time));
		tripRSVDate.setTimeInMillis(System.currentTimeMillis() - tripRSVTimeAllowance);
		
		// A booking the server did not return is flagged unknown and saved at once. This also
		// happens to completed and cancelled bookings, which are never requested.
		if(notInResponse)
		{
			bookingList.get(index).setIsUnknown(1);
			mBkDb.updateBookingJob(bookingList.get(index));
		}
		if(isOpen)
		{
			openAddrList.add(addr);
			openTRIDList.add(Integer.valueOf(bookingList.get(index).getTaxiRideID()).toString());
			openCarNumList.add(bookingList.get(index).getDispatchedCar());
		}
		else
		{
			prevAddrList.add(addr);
			prevTRIDList.add(Integer.valueOf(bookingList.get(index).getTaxiRideID()).toString());
		}
		return isOpen;
	}
	/**
	 * Returns true when an account number is set and account payment is in use. Otherwise it needs
	 * the card handler to exist, at least one stored card, and card payment enabled. For example,
	 * a user with no account but one saved card gets true only while card payment is enabled.
	 */
	private boolean checkPaymentRegistered() {
		boolean result = true;
		if(UserAccount.accountNum(getActivity()).equalsIgnoreCase("") || 
				MBConfig.useAccountPassword(getActivity())==MBDefinition.ACC_NO_ACCOUNT)
		{
			if(mCCDb!=null)
			{
				List<MBCreditCard> cardList = mCCDb.getAllCreditCards();
				if(cardList.size()<=0 || (!MBConfig.ccPayEnable(getActivity())))
					result = false;
			}
			else
				result = false;
		}
		return result;
	}
	
	/**
	 * MainActivity gets the trip id to start a new booking from, and popping the back stack leaves
	 * this screen.
	 */
	private void goToBooking(int id) {
		MainActivity act = (MainActivity) getActivity();
		act.enableSwitchToBooking(id);
		act.backStackPop();
	}
	
	/**
	 * A landmark, if set, replaces the street address. Otherwise the result is house number and
	 * street, with "unit-" in front when a unit is set, as in 4-120 Main St.
	 */
	private String parseAddress(MBAddress addr)
	{
		String address;
		if(addr.getLandmark()!=null)
			address = addr.getLandmark();
		else if(addr.getUnit()==null)
			address = addr.getHouseNumber() + " " + addr.getStreetName();
		else
			address = addr.getUnit() + "-" + addr.getHouseNumber() + " " + addr.getStreetName();
			
		return address;
	}
	
	/**
	 * Runs one refresh. onPreExecute sets isRefreshing and shows a see-through progress dialog.
	 * doInBackground opens the database and sends a recall for the open trip ids, then returns
	 * false only when there were none. In that case onPostExecute redraws from the database;
	 * otherwise the request's response and error callbacks finish the refresh.
	 */
	public class GetTrackingInfoTask  extends AsyncTask<Void, Integer, Boolean> implements RecallJobsRequest.IRecallJobsResponseListener,Request.IRequestTimerListener
	{
		
		RecallJobsRequest rjReq;
		/**
		 * Built when the task is constructed, so the task must be created while the fragment has
		 * an activity.
		 */
		Dialog progressDialog = new Dialog(getActivity());
		@Override
		protected void onPreExecute() {
			
			Logger.v(TAG, "onPreExecute: getTrackingInfoTask");
			isRefreshing = true;
			// The no-title feature must be requested before setContentView, or the dialog keeps a
			// title bar.
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Drawable d = new ColorDrawable(Color.BLACK);
			d.setAlpha(0);
			progressDialog.getWindow().setBackgroundDrawable(d);
			progressDialog.setContentView(R.layout.custom_dialog);
			progressDialog.setCancelable(false);
			
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling clears the flag, redraws from stored data without marking
					// anything unknown, and stops the request's progress.
					isRefreshing = false;
					dialog.dismiss();
					loadAndParseInfo(null);
					if(rjReq!=null)
						rjReq.cancelProgress();
				}
			};
			progressDialog.setOnCancelListener(cancelListener);
			// Turning on cancel by outside touch also makes the dialog cancelable again, despite
			// the setCancelable(false) above. A tap outside or the back key then runs
			// cancelListener.
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
			
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception here is only printed and the method returns true. onPostExecute then
			// does nothing, and no other step of this task clears the flag.
			try{
				initializeDatabase();
				String jobList = "";
				
				List<MBBooking> bookingList = mBkDb.getBookingJobByBookingType(MBDefinition.MB_JOB_BOOKEDWITHTRIPID);
				// Only booked, in-service, arrived and accepted trips are requested. Ids 101 and
				// 205 become "101,205," and the trailing comma is cut off below.
				for(int i=0; i<bookingList.size(); i++)
					switch(bookingList.get(i).getTripStatus()){
						case MBDefinition.MB_STATUS_BOOKED:
						case MBDefinition.MB_STATUS_IN_SERVICE:
						case MBDefinition.MB_STATUS_ARRIVED:
						case MBDefinition.MB_STATUS_ACCEPTED:
							jobList = jobList + bookingList.get(i).getTaxiRideID() + ",";
							break;
					}
				rjReq = new RecallJobsRequest(this, this);
				rjReq.setSysID(MBDefinition.SYSTEM_ID);
				rjReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
				rjReq.setCriteria("10");
				if (!jobList.equalsIgnoreCase("")) {
					jobList = jobList.substring(0, jobList.length() - 1);
					rjReq.setJobList(jobList);
					// The reply arrives through onResponseReady, onErrorResponse or onError on
					// this task, not through onPostExecute.
					rjReq.sendRequest(MBDefinition.NAME_SPACE,
							"https://mb.taxi-service.example:7443/service.asmx?wsdl");
				}
				else
				{
					return false;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}

		
		@Override
		protected void onPostExecute(Boolean isReqSent) {
			// False means no open trips were requested, so the rows are drawn from the database
			// and the flag is cleared here.
			if(!isReqSent)
			{
				progressDialog.dismiss();
				loadAndParseInfo(null);
				isRefreshing = false;
			}
				
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		
		@Override
		public void onResponseReady(RecallJobsResponse response) {
			progressDialog.dismiss();
			isRefreshing = false;
			Logger.d(TAG, response.toString());
			// Move redispatched jobs to their new trip id and refresh again
			JobItem[] jTemp = response.GetList();
			// A job with a redispatchJobID moves its stored booking to the new trip id. If job 500
			// was redispatched as 512, the stored booking becomes 512, and the refresh started
			// below asks the server about 512.
			boolean hasReDispatchJob = false;
			for(int i=0; i<jTemp.length; i++){
				if(!jTemp[i].redispatchJobID.equalsIgnoreCase("")){
					MBBooking job = mBkDb.getBookingJobByTripID(
							Integer.parseInt(jTemp[i].taxi_ride_id));
					job.setTaxiRideID(Integer.parseInt(jTemp[i].redispatchJobID));
					mBkDb.updateBookingJob(job);
					hasReDispatchJob = true;
				}
			}
			// After any redispatch, a fresh refresh replaces parsing this response. That works
			// because isRefreshing was already cleared above.
			if(!hasReDispatchJob)
				loadAndParseInfo(response.GetList());
			else
				startGetTrackingInfo();
		}

		/**
		 * A server error redraws the rows from stored data and shows an error dialog, unless a
		 * cancel-failure dialog is already open.
		 */
		@Override
		public void onErrorResponse(String errorStirng) {

			loadAndParseInfo(null);
			if(!isDialogVisible)
			{
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.err_error_response)
				.setMessage(R.string.err_msg_no_response)
				.setPositiveButton(R.string.positive_button, null)
				.show();
			}
			Logger.v(TAG, "error response: "+errorStirng);
			progressDialog.dismiss();
			isRefreshing = false;
			
		}

		@Override
		public void onError() {

			loadAndParseInfo(null);
			if(!isDialogVisible)
			{
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.err_no_response_error)
				.setMessage(R.string.err_msg_no_response)
				.setPositiveButton(R.string.positive_button, null)
				.show();
			}
			Logger.v(TAG, "no response");
			progressDialog.dismiss();
			isRefreshing = false;
			
		}
		@Override
		public void onProgressUpdate(int progress) {
		}
		
	}
	
	
	/**
	 * Does nothing while isRefreshing is set, and only shows a toast when there is no connection.
	 * On Honeycomb and later the task runs on the thread-pool executor, not the serial default, so
	 * it can run next to other AsyncTasks.
	 */
	@SuppressLint("NewApi")
	private void startGetTrackingInfo()
	{
		if(!isRefreshing)
		{
			if(!MobileBookerApp.isInternetConnected())
			{
				Toast.makeText(getActivity(), getString(R.string.err_no_internet),Toast.LENGTH_LONG).show();
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new GetTrackingInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					new GetTrackingInfoTask().execute();
				}
			}
		}
	}
	
	/**
	 * Follows the same rules as startGetTrackingInfo. A zombie cancel asked for while a refresh is
	 * running is simply dropped.
	 */
	@SuppressLint("NewApi")
	private void startCancelJob(String trID, boolean isZombie)
	{
		if(!isRefreshing)
		{
			if(!MobileBookerApp.isInternetConnected())
			{
				Toast.makeText(getActivity(), getString(R.string.err_no_internet),Toast.LENGTH_LONG).show();
			}
			else
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new CancelJobTask(trID, isZombie).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					new CancelJobTask(trID, isZombie).execute();
				}
			}
		}
	}
	
	/**
	 * Sends one cancel request for a trip id. A normal cancel shows progress, a result dialog and
	 * then a refresh. A zombie cancel, built with isZombie true, shows nothing and only logs the
	 * outcome.
	 */
	private class CancelJobTask  extends AsyncTask<Void, Integer, Void> implements CancelJobRequest.ICancelResponseListener,Request.IRequestTimerListener
	{ 
		CancelJobRequest cjReq;
		/**
		 * The dialog is created for both kinds of cancel, but it is shown only when the cancel is
		 * not a zombie.
		 */
		Dialog progressDialog = new Dialog(getActivity());
		String trID;
		boolean noProgress;

		public CancelJobTask(String taxiRideID,boolean isZombie) {
			trID = taxiRideID;
			noProgress = isZombie;
		}
		
		@Override
		protected void onPreExecute() {
			
			Logger.v(TAG, "onPreExecute: Cancel Job");
			// A quiet (zombie) cancel has no callback that clears the flag, so it leaves it unset.
			isRefreshing = !noProgress;
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Drawable d = new ColorDrawable(Color.BLACK);
			d.setAlpha(0);
			progressDialog.getWindow().setBackgroundDrawable(d);
			progressDialog.setContentView(R.layout.custom_dialog);
			progressDialog.setCancelable(false);
			
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					isRefreshing = false;
					dialog.dismiss();
					startGetTrackingInfo();
					if(cjReq!=null)
						cjReq.cancelProgress();
				}
			};
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setCanceledOnTouchOutside(true);
			if(!noProgress)
				progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				cjReq = new CancelJobRequest(this, this);
				cjReq.setSysID(MBDefinition.SYSTEM_ID);
				cjReq.setTaxiRideID(trID);
				cjReq.setReqType("2");
				cjReq.sendRequest(MBDefinition.NAME_SPACE,
						"https://mb.taxi-service.example:7443/service.asmx?wsdl");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			
		}

		
		@Override
		public void onResponseReady(CancelJobResponse response) {
			// Once the server has accepted the cancel, the stored booking is marked cancelled (16)
			// with the current time. From then on loadAndParseInfo keeps it cancelled even if the
			// server still reports it open. A zombie has no stored booking to mark.
			try{
				// Opens the database handlers again in case this callback runs before any refresh
				// has set them up. The catch absorbs a missing booking, as for a zombie's trip id.
				initializeDatabase();
				MBBooking cancelBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(trID));
				cancelBooking.setTripStatus(MBDefinition.MB_STATUS_CANCELLED);
				cancelBooking.setTripCancelledTime(""+System.currentTimeMillis());
				mBkDb.updateBookingJob(cancelBooking);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// For a normal cancel, the flag is cleared before startGetTrackingInfo so that the
			// refresh is not blocked.
			if(!noProgress)
			{
				String msg = getResources().getString(R.string.track_cancel_success) 
				+ " (" +getResources().getString(R.string.trip) + " " + trID + ")";
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.cancel_job)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.positive_button, null)
				.show();
				
				isRefreshing = false;
				progressDialog.dismiss();
				isRefreshing = false;
				startGetTrackingInfo();
			}
			Logger.v(TAG, "Cancel Job: " + response.getStatus() + " :: "+response.getErrorString());
			
		}

		/**
		 * A failed normal cancel shows a dialog that sets isDialogVisible until OK is tapped. The
		 * refresh started here then shows no error dialog of its own.
		 */
		@Override
		public void onErrorResponse(String errorString) {
			if(!noProgress)
			{
				isDialogVisible = true;
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.cancel_job)
				.setMessage(R.string.track_cancel_unsuccess)
				.setCancelable(false)
				.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() 
				{
		           public void onClick(DialogInterface dialog, int which) { 
			           isDialogVisible = false;	        	   
		           }
		       })
				.show();
				
				isRefreshing = false;
				startGetTrackingInfo();
				progressDialog.dismiss();
			}
			Logger.v(TAG, "cancelJob: ResponseError - " + errorString);
		}

		@Override
		public void onError() {
			if(!noProgress)
			{
				isDialogVisible = true;
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.err_no_response_error)
				.setMessage(R.string.track_cancel_unsuccess)
				.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() 
				{
		           public void onClick(DialogInterface dialog, int which) { 
			           isDialogVisible = false;	        	   
		           }
		       })
				.show();

				isRefreshing = false;
				startGetTrackingInfo();
				progressDialog.dismiss();
			}
			Logger.v(TAG, "cancelJob: Error");
		}
		@Override
		public void onProgressUpdate(int progress) {
		}
	}
	
	/**
	 * Builds all four handlers from the application's DatabaseHandler, but only when one of the
	 * booking, route or address handlers is missing. If the activity or database is not available,
	 * the handlers stay null. This is called from doInBackground, off the main thread.
	 */
	private void initializeDatabase(){
		if(mBkDb==null || mRDb==null || mADb == null){
			mOwnerActivity = getActivity();
			if(mOwnerActivity!=null){
				MobileBookerApp mbApp = ((MobileBookerApp)mOwnerActivity.getApplication());
				if(mbApp!=null){
					mDb=mbApp.getDatabase();
				}else{
					Logger.e(TAG, "BookingDetailFragment:Cannot get application");
				}
			}else{
				Logger.e(TAG, "BookingDetailFragment:Cannot get activity");
			}
			if(mDb!=null){
				mBkDb = new MBBookingJobDBHandling(mDb);
				mRDb = new MBRouteDBHandling(mDb);
				mADb = new MBAddressDBHandling(mDb);
				mCCDb = new MBCreditCardDBHandling(mDb);
			}
		}
	}

	/**
	 * Called by the activity with the result of the card or account setup screens. It opens
	 * PaymentActivity for the trip in the bundle, but only if a payment method is now registered
	 * and a trip id is present.
	 */
	@Override
	public void handlePaymentData(Intent data) {
		if(checkPaymentRegistered())
		{
			String trID = data.getBundleExtra(MBDefinition.PAYMENT_BUNDLE).getString(MBDefinition.PAYMENT_TRID);
			if(trID!=null)
			{
				Intent i = new Intent(getActivity(), PaymentActivity.class);
				i.putExtra("trID", trID);
				getActivity().startActivity(i);
			}
		}
	}
	/**
	 * The status is lowercased before matching, so "Completed(3)" matches, while "completed(12)"
	 * does not because the pattern allows one digit only. A null status returns false.
	 */
	private Pattern TaxiTrackCancelStrPattern = Pattern.compile("^completed\\(\\d\\)$");
	private boolean isTripCancelledByTTServer(String tripStatus){
		boolean result = false;
		if(tripStatus!=null){
			String lowercaseTripStatus = tripStatus.toLowerCase();
			
			Matcher m = TaxiTrackCancelStrPattern.matcher(lowercaseTripStatus);
			if(m.find()){
				Logger.d(TAG, "tripcancell YES---"+tripStatus);
				result = true;
			}
			else{
				Logger.d(TAG, "tripcancell NO---"+tripStatus);
			}
		}
		return result;
	}
	
}
