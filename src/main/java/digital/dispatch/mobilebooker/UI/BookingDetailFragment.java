/*
 * Runs the taxi booking screen. It keeps one temporary booking job in the local database and lets
 * the user attach a pickup and drop-off address, a pickup time, remarks and vehicle attributes to
 * it. Results from the map, time and remark screens come back through MainActivity into the handle
 * callbacks, which update both the views and the stored booking and route. Pressing book runs
 * validateBooking and opens a context menu. The chosen option then chains background tasks: a job
 * recall or a server check, the duplicate and multiple-booking check, and the book request, whose
 * success hands control to tracking. The fragment, its tasks and its dialogs share mBooking,
 * mBooked, mAttrRcd and the isDialogVisible and isInBookTaxi flags, and each booking and its route
 * must keep pointing at each other.
 */
package digital.dispatch.mobilebooker.UI;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBAttribute;
import digital.dispatch.mbsqldatabasev2.MBAttributeDBHandling;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mbsqldatabasev2.MBRoute;
import digital.dispatch.mbsqldatabasev2.MBRouteDBHandling;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UI.map.BookingMapActivity;
import digital.dispatch.mobilebooker.UI.payment.AccountInfoActivity;
import digital.dispatch.mobilebooker.UI.payment.CreditCardListActivity;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.UserConfig;
import digital.dispatch.mobilebooker.Util.Installation;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.soaplibraryv2.requests.AttrListRequest;
import digital.dispatch.soaplibraryv2.requests.BookJobRequest;
import digital.dispatch.soaplibraryv2.requests.GetVersionRequest;
import digital.dispatch.soaplibraryv2.requests.RecallJobsRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.AttrListResponse;
import digital.dispatch.soaplibraryv2.responses.AttributeItem;
import digital.dispatch.soaplibraryv2.responses.BookJobResponse;
import digital.dispatch.soaplibraryv2.responses.GetVersionResponse;
import digital.dispatch.soaplibraryv2.responses.JobIDListItem;
import digital.dispatch.soaplibraryv2.responses.JobItem;
import digital.dispatch.soaplibraryv2.responses.RecallJobsResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

import java.io.StringReader;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fragment responsible for booking
 * 
 * user steps: 1. provide pickup address 2. provide drop off address (optional,
 * based on configuration) 3. pickup time (optional) if null, user selected "I'm
 * waiting now" if non-null, user selected "book for later" and choose the exact
 * pickup time 4. other info (optional)
 * 
 * Navigating into the fragment - load existing booking or start new booking
 */
public class BookingDetailFragment extends Fragment implements MainActivity.ifBookingData {
	private static String TAG = BookingDetailFragment.class.getSimpleName();

	private String mPhoneNum;
	private String mPassengerName;

	/**
	 * True only between onStart and onStop. GetEstimateFareTask shows its result only while this
	 * is set, so a reply that arrives after the screen has stopped does not touch views.
	 */
	private boolean isInBookTaxi;
	/**
	 * The last pickup time chosen in the time picker, in milliseconds since the epoch; 0 means
	 * none has been chosen yet. Selecting "later" reuses this value instead of opening the picker
	 * again.
	 */
	private long tempPickupTime = 0;

	/**
	 * The database handlers are created once in onCreate on top of the app database. Every read
	 * and write of bookings, addresses, routes, attributes and cards in this class goes through
	 * them.
	 */
	private DatabaseHandler mDb = null;
	private MBBookingJobDBHandling mBkDb = null;
	private MBAddressDBHandling mAddrDb = null;
	private MBRouteDBHandling mRtDb = null;
	private MBAttributeDBHandling mAttrDb = null;
	private MBCreditCardDBHandling mCCDb = null;

	/**
	 * The job being edited, stored with booking type MB_JOB_BOOKING. onCreate deletes every
	 * leftover job of that type before it creates or copies this one, and handleNewBooking
	 * replaces it.
	 */
	private MBBooking mBooking;
	/**
	 * The copy that startBookRequest makes of mBooking with type MB_JOB_BOOKED. BookJobTask fills
	 * the request from it and stores the returned trip ID on it, and bookResponseDialog reads its
	 * pickup time.
	 */
	private MBBooking mBooked = null;

	/**
	 * A scratch array handed to the attribute multi-choice dialog, which flips its entries as the
	 * user taps. It is copied into mAttrRcd only when OK is pressed.
	 */
	private boolean[] mAttrBool;
	/**
	 * One record per raw attribute, in the same index order as getRawAttributes; checked marks an
	 * attribute that is selected or linked to the booking. attrUpdate builds and realigns it.
	 */
	private AttributeRecord[] mAttrRcd = null;

	@Bind(R.id.ll_book_by_account)
	LinearLayout llBookByAccount;

	@Bind(R.id.cb_book_by_account)
	CheckBox cbBookByAccount;

	@Bind(R.id.et_acc_num)
	EditText etAccNum;

	@Bind(R.id.tv_from_address)
	TextView tvFromAddress;

	@Bind(R.id.tv_to_address)
	TextView tvToAddress;

	@Bind(R.id.btn_taxi_type)
	TextView btnType;

	@Bind(R.id.tv_book_time)
	TextView tvLaterTime;

	@Bind(R.id.ll_later_time)
	LinearLayout llLaterTime;

	@Bind(R.id.book_taxi_actionbar)
	ActionBar actionBar;

	@Bind(R.id.ll_from)
	LinearLayout llFrom;

	@Bind(R.id.btn_book_now)
	Button mBtnBook;

	private String[] attrTypeList;

	/**
	 * No arguments are set here, so onCreate starts a fresh job with no route unless arguments are
	 * added to the fragment before it is created.
	 */
	public static BookingDetailFragment newInstance() {
		BookingDetailFragment f = new BookingDetailFragment();
		return f;
	}

	/**
	 * Set while the book or attribute progress dialog is up. onStart skips the attribute refresh
	 * while it is true, so coming back to the screen during a request does not start a second one.
	 */
	private boolean isDialogVisible;

	Bundle mSaveInstanceBundle;

	/**
	 * Pads values below 10 with a leading zero: 7 gives "07" and 12 gives "12". Values of 100 or
	 * more are appended in full.
	 */
	private static void appendTwoDigits(StringBuilder sb, int n) {
		if (n < 10) {
			sb.append('0');
		}
		sb.append(n);
	}

	@Override
	public void onStop() {
		isInBookTaxi = false;
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Registers this fragment as MainActivity's booking-data receiver, so activity results for
		// the map, time and remark screens reach the handle callbacks; onDestroy clears it. The
		// cast requires the host to be MainActivity.
		MainActivity mainAct = (MainActivity) getActivity();
		mainAct.iBD = this;

		mDb = MobileBookerApp.getInstance().getDatabase();

		// Nothing on this screen can work without the app database, so a missing one ends onCreate
		// with an unchecked exception.
		if (mDb != null) {
			mBkDb = new MBBookingJobDBHandling(mDb);
			mAddrDb = new MBAddressDBHandling(mDb);
			mRtDb = new MBRouteDBHandling(mDb);
			mAttrDb = new MBAttributeDBHandling(mDb);
			mCCDb = new MBCreditCardDBHandling(mDb);
		} else {
			Logger.e(TAG, "mDataHandler = null ???");
			throw new RuntimeException();
		}
		// Removes this one attribute entry, matched by long and short name, every time the
		// fragment is created, before any attribute list is read.
		mAttrDb.deleteAttributeByContent("ANIMALS", "D_1");

		// remove any unbooked (temporary) jobs left in the database
		List<MBBooking> bookingList = mBkDb
				.getBookingJobByBookingType(MBDefinition.MB_JOB_BOOKING);

		// Every leftover in-progress job is deleted. The assignments to mBooking in this loop are
		// temporary, because both branches below set it again.
		if (bookingList.size() >= 1) {
			Logger.v(TAG, "Found " + bookingList.size()
					+ " booking job");
			for (int i = 0; i < bookingList.size(); i++) {
				mBooking = bookingList.get(i);
				mBkDb.deleteBookingJobById(mBooking.getId());
			}
		}

		// The arguments may carry a route ID and a past job's trip ID; a missing key reads as 0,
		// which means not given.
		Bundle dataBundle = this.getArguments();
		int rtIdTran = 0;
		int bookIdTran = 0;
		// first check if it's passed in as arguments
		if (dataBundle != null) {
			rtIdTran = dataBundle
					.getInt(MBDefinition.MB_TRANSFER_ROUTE);
			bookIdTran = dataBundle
					.getInt(MBDefinition.MB_TRANSFER_JOB);
		}
		
		Logger.v(TAG, "rtIdTran ="+rtIdTran);
		Logger.v(TAG, "bookIdTran ="+bookIdTran);
		
		// first priority: we are transferring from past job
		if (bookIdTran != 0) {
			// The past job is looked up by the trip ID passed in. A failed copy is fatal because
			// the screen would have no job to edit.
			mBooking = mBkDb.copyBookingJobByTripID(bookIdTran);
			if (mBooking == null) {
				Logger.e(TAG, "Book onCreate: copy Book job failed"
						+ bookIdTran);
				throw new RuntimeException();
			}
			// reset the fields that must not be taken over from the copied
			// booking job
			mBooking.setBookingType(MBDefinition.MB_JOB_BOOKING);
			mBooking.setPickupTime(null);
			mBooking.setAsap(1);
			mBooking.setTripStatus(0);
			mBooking.setTaxiRideID(0);

			// Stores the reset fields so the database row matches the in-memory job that the views
			// and tasks will read.
			mBkDb.updateBookingJob(mBooking);

		} else {
			// no job is passed in, start a fresh booking job
			mBooking = new MBBooking();
			mBooking.setBookingType(MBDefinition.MB_JOB_BOOKING);
			mBooking.setPickupTime(null);
			// The job is added first so it has an ID before a route is linked back to it below.
			mBkDb.addBookingJob(mBooking);

			// if route is passed in
			if (rtIdTran > 0) {
				// The route is copied rather than reused, so editing this booking never changes
				// the stored route it came from. The copy is marked as not favorite and linked
				// both ways: the booking's route link holds the copy's ID, and the copy's booking
				// link holds the booking's ID.
				MBRoute rtObj = mRtDb.copyRoute(rtIdTran);
				rtObj.setFavorite(MBDefinition.MB_NOT_FAVORITE);
				mBooking.setRouteLink(rtObj.getId());
				rtObj.setRouteBookingLink(mBooking.getId());
				mBkDb.updateBookingJob(mBooking);
				mRtDb.updateRoute(rtObj);
			}
		}
		// A fresh booking without a route has route link 0. If no route is found, only an error is
		// logged, and the addresses are filled in later through handleBookMapData.
		MBRoute route = mRtDb.getRouteById(mBooking.getRouteLink());

		if (route == null) {
			Logger.e(TAG, "Book onCreate: cannot get route: " + rtIdTran);
		} else {
			int dropOffLink = route.getDropoffAddrLink();
			int pickUpLink = route.getPickupAddrLink();
			// A link of 0 means that end has not been chosen, so the fare estimate starts only
			// when both ends are set.
			if (dropOffLink != 0 && pickUpLink != 0) {
				MBAddress DOAddr = mAddrDb.getAddressById(dropOffLink);
				MBAddress PUAddr = mAddrDb.getAddressById(pickUpLink);
				// since all basic condition are met, can start fare ratings
				checkAndStartFareEstimate(PUAddr, DOAddr);
			}

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// redraw action bar if needed
	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();
		isInBookTaxi = true;
		if (isDialogVisible == false) {
			MainActivity act = (MainActivity) getActivity();
			// Attributes are refreshed from the server only when the last query is more than
			// 3 minutes old and no progress dialog of this fragment is showing.
			if (act.getQueryServerInterval() > MBDefinition.QUERY_SERVER_TIME_INTERVAL) {
				if (!MobileBookerApp.isInternetConnected()) {
					Toast.makeText(getActivity(),
							getString(R.string.err_no_internet), Toast.LENGTH_LONG)
							.show();
				}
				else{
					// From Honeycomb on, execute runs tasks one after another on a single serial
					// executor, so the thread pool is chosen explicitly there; older versions only
					// have execute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new GetAttributeInfoTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new GetAttributeInfoTask().execute();
					}
				}
			}
		}

		// The action bar is rebuilt on every start because bookAllowed may have changed while the
		// map or time screens were open.
		actionBar.removeAllActions();
		actionBar.setTitle(R.string.Book_Taxi);

		ActionBar.Action action = null;

		// bookAllowed only chooses the button look. Both branches wire the action to onBookJob,
		// which does the full validation, and in the disallowed branch a long press on the main
		// button also reaches onBookJob.
		if (bookAllowed()) {
			action = new ActionBar.IntentAction(getActivity(), null, R.drawable.selector_valid_btn_bg, false, getResources().getString(R.string.book_now));
			mBtnBook.setBackgroundResource(R.drawable.selector_valid_btn_bg_long);
		} else {
			action = new ActionBar.IntentAction(getActivity(), null, R.drawable.save_book_btn_invalid, false, getResources().getString(R.string.book_now));
			mBtnBook.setBackgroundResource(R.drawable.save_book_btn_invalid_long);
			mBtnBook.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onBookJob();
					return true;
				}
			});
		}

		actionBar.addAction(action, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBookJob();
			}
		});
	}

	@OnClick(R.id.btn_book_time)
	void onTimeBtn() {
		// The picker opens at the booking's current pickup time if one is stored (a string of
		// epoch milliseconds), otherwise at now. The chosen time comes back through MainActivity
		// to handleTimeData.
		Intent i = new Intent(getActivity(), WheelTimePickerActivity.class);
		Bundle timeBundle = new Bundle();
		long pickUpTime;
		if (mBooking.getPickupTime() != null) {
			pickUpTime = Long.parseLong(mBooking.getPickupTime());
		} else {
			pickUpTime = System.currentTimeMillis();
		}

		timeBundle.putLong(
				MBDefinition.TIME_SELECTED,
				pickUpTime);
		i.putExtra(MBDefinition.TIME_BUNDLE,
				timeBundle);

		getActivity().startActivityForResult(i, MBDefinition.TIME_REQUEST);

	}

	@OnClick(R.id.ll_from)
	void onPickupAddr() {
		// Passes the address type and the route's current pickup address ID, which is 0 when there
		// is no route or no pickup yet, so the map screen can edit the existing address. The
		// activity starts it so the result reaches MainActivity and then handleBookMapData.
		Intent i = new Intent(getActivity(), BookingMapActivity.class);
		Bundle addrBundle = new Bundle();
		addrBundle.putInt(
				MBDefinition.ADDRESS_TYPE,
				MBDefinition.ADDRESS_TYPE_PICKUP);
		MBRoute routeObj = null;
		int addrId = 0;

		int routeId = mBooking.getRouteLink();

		if (routeId > 0) {
			routeObj = mRtDb.getRouteById(routeId);
		}
		if (routeObj != null) {
			routeObj.print();
			addrId = routeObj.getPickupAddrLink();
		}
		addrBundle.putInt(MBDefinition.ADDRESS_ID,
				addrId);
		i.putExtra(MBDefinition.ADDRESS_BUNDLE,
				addrBundle);
		Logger.v(TAG, "start Map...");

		getActivity().startActivityForResult(i,
				MBDefinition.ADDRESS_MAP_REQUEST);
	}

	@OnClick(R.id.ll_to)
	void onDropoffAddr() {
		// Mirrors onPickupAddr for the drop-off end. It sends the route's drop-off address ID,
		// which is 0 when none is set.
		Intent i = new Intent(getActivity(), BookingMapActivity.class);
		Bundle addrBundle = new Bundle();
		addrBundle.putInt(
				MBDefinition.ADDRESS_TYPE,
				MBDefinition.ADDRESS_TYPE_DROPOFF);
		MBRoute routeObj = null;
		int addrId = 0;

		int routeId = mBooking.getRouteLink();

		if (routeId > 0) {
			routeObj = mRtDb.getRouteById(routeId);
		}
		if (routeObj != null) {
			routeObj.print();
			addrId = routeObj.getDropoffAddrLink();
		}
		addrBundle.putInt(MBDefinition.ADDRESS_ID,
				addrId);
		i.putExtra(MBDefinition.ADDRESS_BUNDLE,
				addrBundle);

		Logger.v(TAG, "start Map...");
		getActivity().startActivityForResult(i,
				MBDefinition.ADDRESS_MAP_REQUEST);
	}

	@OnClick(R.id.ll_taxi_type)
	void OnClickAttribute() {

		// The names shown in the dialog come from the raw attributes, while the checked states
		// come from mAttrRcd by the same index, so both lists must have the same order and length.
		List<MBAttribute> attrList = mAttrDb.getRawAttributes();
		attrTypeList = new String[attrList.size()];
		int i = 0;
		String[] attributeList = new String[attrList.size()];
		for (MBAttribute attr : attrList) {
			attributeList[i] = attr.getAttrLongName();
			attrTypeList[i] = attr.getAttrLongName();

			Logger.v(
					TAG,
					attr.getAttrLongName() + " :: "
							+ attr.getAttrShortName());
			i++;
		}
		// With no attribute records, for example before any attribute list was loaded from the
		// server, only an information dialog is shown.
		if (mAttrRcd == null || mAttrRcd.length == 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.taxi_type)
					.setMessage(R.string.book_taxi_no_attribute)
					.setCancelable(false)
					.setPositiveButton(R.string.positive_button, null).create()
					.show();
			Logger.v(TAG, " no attribute avaiable");
		} else {
			// assume mAttrRcd and attrList match
			mAttrBool = new boolean[mAttrRcd.length];
			for (i = 0; i < mAttrRcd.length; i++) {
				if (mAttrRcd[i].checked == true) {
					mAttrBool[i] = true;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The dialog writes each tap straight into mAttrBool, which is why the item listener
			// can stay empty.
			builder.setTitle(R.string.taxi_type)
					.setMultiChoiceItems(attributeList, mAttrBool,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
								}
							})
					.setPositiveButton(R.string.positive_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The choices are copied back only on OK, and attrSave then
									// stores them and refreshes the label. Cancel leaves mAttrRcd
									// as it was, so the taps are discarded.
									for (int i = 0; i < mAttrBool.length; i++) {
										mAttrRcd[i].checked = mAttrBool[i];
									}
									// Ok button is clicked
									attrSave();
								}
							})
					.setNegativeButton(R.string.negative_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Cancel button is clicked
									// Don't store data... lose all setting if
									// not accepted
								}
							});
			builder.setCancelable(false);
			builder.create();
			builder.show();
		}
	}

	@OnClick(R.id.ll_adtl_info)
	void onAdtlInfo() {

		Intent i = new Intent(getActivity(), AdditionalInfoActivity.class);
		if (mBooking.getRemarks() != null) {
			Bundle infoBundle = new Bundle();
			infoBundle.putString(MBDefinition.ADDITIONAL_INFO_TEXT,
					mBooking.getRemarks());
			i.putExtra(MBDefinition.ADDITIONAL_INFO_BUNDLE,
					infoBundle);
		}
		getActivity().startActivityForResult(i,
				MBDefinition.ADDITIONAL_INFO_REQUEST);
	}

	@OnClick(R.id.btn_book_now)
	void onBookJob() {
		Logger.v(TAG, "++onBookJob");
		MainActivity mainAct = (MainActivity) getActivity();

		// A failed login check only starts device registration and still goes on to the menu. The
		// actual login gate is in startBookingQueryServer, which refuses the booking with a
		// not-logged-in dialog.
		if (validateBooking()) {
			if (!mainAct.checkIsLogin()) {
				Logger.e(TAG, "not logged in");
				mainAct.registerDevice(); // push them to register
			}

			// The menu was registered for this button in onCreateView. The chosen item is handled
			// in onContextItemSelected.
			mBtnBook.showContextMenu();
		} else {
			Logger.e(TAG, "invalid booking");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.page_book_taxi, container, false);
		// The bind must run before any of the @Bind fields below are used.
		ButterKnife.bind(this, v);

		btnType = (TextView) v.findViewById(R.id.btn_taxi_type);

		LinearLayout ll_when = (LinearLayout) v.findViewById(R.id.ll_when);
		// The ASAP-only configuration hides the whole pickup-time section and gives the pickup row
		// a different background drawable.
		if (MBConfig.isAsapOnly(getActivity())) {
			ll_when.setVisibility(View.GONE);
			llFrom.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.selector_table_bg_top));
		} else {
			ll_when.setVisibility(View.VISIBLE);
		}
		
		TextView llToTxt = (TextView) v.findViewById(R.id.txt_to_address);
		if(MBConfig.dropOffMandatory(getActivity())){
			llToTxt.setText(R.string.to_mandatory);
		}

		Logger.v(TAG, "++onCreateView");
		mSaveInstanceBundle = savedInstanceState;

		mPassengerName = UserAccount.userName(getActivity());

		mPhoneNum = UserAccount.phoneNum(getActivity());
		String prevPSN = mBooking.getPassengerName();
		String prevPhNo = mBooking.getPhoneNumber();

		// The current account name and phone are written into the job whenever they differ, so a
		// job copied from a past trip carries the present user's details.
		if (!prevPSN.equals(mPassengerName) || !prevPhNo.equals(mPhoneNum)) {
			mBooking.setPassengerName(mPassengerName);
			mBooking.setPhoneNumber(mPhoneNum);
			mBkDb.updateBookingJob(mBooking);

			Logger.v(TAG, "Account update");
			Logger.v(TAG, "  mPassengerName = " + mPassengerName);
			Logger.v(TAG, "  mPhoneNum = " + mPhoneNum);
		}

		registerForContextMenu(mBtnBook);

		TextView btnInfo = (TextView) v.findViewById(R.id.btn_addition_info);

		// Only a marker is shown, never the remark text; "none" means the job has no remarks.
		if (mBooking.getRemarks() == null) {
			btnInfo.setText(R.string.none);
		} else {
			btnInfo.setText("...");
		}

		RadioButton rbNow = (RadioButton) v.findViewById(R.id.rdb_now);
		RadioButton rbLater = (RadioButton) v.findViewById(R.id.rdb_later);

		RadioGroup timeRGroup = (RadioGroup) v.findViewById(R.id.rdg_when);
		// The listener is attached before the setChecked calls below, so the initial check fires
		// it. "Now" sets ASAP and clears the pickup time. "Later", with tempPickupTime loaded from
		// the job, stores ASAP 0 and the same time again.
		timeRGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						if (checkedId == R.id.rdb_now) {

							mBooking.setAsap(1);
							mBooking.setPickupTime(null);
							llLaterTime.setVisibility(View.GONE);

						} else if (checkedId == R.id.rdb_later) {

							// Choosing "later" with no earlier pick opens the picker, and the job
							// stays unchanged until handleTimeData stores the result.
							if (tempPickupTime == 0) {
								// no time, pop the time screen
								onTimeBtn();
							} else {
								mBooking.setAsap(0);
								mBooking.setPickupTime("" + tempPickupTime);
								llLaterTime.setVisibility(View.VISIBLE);
							}
						}
					}
				});

		// A non-zero ASAP flag means "now". Otherwise the stored pickup time must parse as epoch
		// milliseconds; it also seeds tempPickupTime.
		if (mBooking.getAsap() != 0) {
			rbNow.setChecked(true);

		} else {
			tempPickupTime = Long.parseLong(mBooking.getPickupTime());
			String timeText;

			boolean isAmPm = UserConfig.isAmPM(getActivity());

			// The user setting picks a 12-hour format with an AM/PM marker or a 24-hour format,
			// both in the default locale.
			if (isAmPm) {
				SimpleDateFormat sdformat = new SimpleDateFormat(
						"yyyy-MM-dd h:mm a", Locale.getDefault());
				timeText = sdformat.format(new Date(tempPickupTime));
			} else {
				SimpleDateFormat sdformat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm", Locale.getDefault());
				timeText = sdformat.format(new Date(tempPickupTime));
			}

			tvLaterTime.setText(timeText);
			rbLater.setChecked(true);
		}

		Logger.v(TAG, "onCreateView mBooking id=" + mBooking.getId());
		mBkDb.printAttrByJobId(mBooking.getId());
		// attrUpdate builds the records first, because attrRefreshUI counts the checked ones to
		// set the label.
		attrUpdate();
		attrRefreshUI();

		MBAddress pkAddrObj = null;
		MBAddress dpAddrObj = null;
		MBRoute rtObj = mRtDb.getRouteById(mBooking.getRouteLink());
		if (rtObj != null) {
			if (rtObj.getPickupAddrLink() > 0) {
				pkAddrObj = mAddrDb
						.getAddressById(rtObj.getPickupAddrLink());
			}

			if (rtObj.getDropoffAddrLink() > 0) {
				dpAddrObj = mAddrDb.getAddressById(rtObj
						.getDropoffAddrLink());
			}

			String tmpTextStr;
			// also update the screen
			if (pkAddrObj != null) {
				String countryCode = pkAddrObj.getCountry();
				boolean isStreetNameFirst = checkAddressFormat(countryCode);
				if (!isStreetNameFirst) {
					if (pkAddrObj.getLandmark() != null) {
						tmpTextStr = pkAddrObj.getLandmark();
					} else if (pkAddrObj.getUnit() != null) {
						tmpTextStr = pkAddrObj.getUnit() + "-"
								+ pkAddrObj.getHouseNumber() + " "
								+ pkAddrObj.getStreetName();
					} else {
						tmpTextStr = pkAddrObj.getHouseNumber() + " "
								+ pkAddrObj.getStreetName();
					}
				} else {
					if (pkAddrObj.getUnit() != null) {
						tmpTextStr = pkAddrObj.getStreetName() + " "
								+ pkAddrObj.getHouseNumber() + "/"
								+ pkAddrObj.getUnit();
					} else {
						tmpTextStr = pkAddrObj.getStreetName() + " "
								+ pkAddrObj.getHouseNumber();
					}
				}
				tvFromAddress.setText(tmpTextStr);
			}

			// For the drop-off end, the house number (with "unit-" in front when there is a unit)
			// is built first. The street name then follows it, or leads it in street-name-first
			// countries, unless a landmark replaces everything outside those countries.
			if (dpAddrObj != null) {
				String countryCode = dpAddrObj.getCountry();
				boolean isStreetNameFirst = checkAddressFormat(countryCode);
				
				tmpTextStr = null;
				if (dpAddrObj.getHouseNumber() != null) {

					tmpTextStr = dpAddrObj.getHouseNumber();

					if (dpAddrObj.getUnit() != null) {
						tmpTextStr = dpAddrObj.getUnit() + "-" + tmpTextStr;
					}
				}

				if (dpAddrObj.getStreetName() == null) {
					// a drop off address without street name is invalid
					throw new RuntimeException();
				} else {
					
					if (!isStreetNameFirst) {
						if (dpAddrObj.getLandmark() != null) {
							tmpTextStr = dpAddrObj.getLandmark();
						}
						else{
							if (tmpTextStr != null) {
								tmpTextStr = tmpTextStr + " "
										+ dpAddrObj.getStreetName();
							} else {
								tmpTextStr = dpAddrObj.getStreetName();
							}
						}
					} else {
						if (tmpTextStr != null) {
							tmpTextStr = dpAddrObj.getStreetName() + " "
									+ tmpTextStr;
						} else {
							tmpTextStr = dpAddrObj.getStreetName();
						}
					}
				}
				tvToAddress.setText(tmpTextStr);
			}
		}
		return v;
	}

	/**
	 * Matches by long name, ignoring case. A null list gives false.
	 */
	private boolean attrInBooking(String lName, List<MBAttribute> attrBookList) {
		boolean bResult = false;
		if (attrBookList != null) {
			for (MBAttribute attr : attrBookList) {
				if (attr.getAttrLongName().equalsIgnoreCase(lName)) {
					bResult = true;
					break;
				}
			}
		}
		return bResult;
	}

	/**
	 * Sets the label from the checked records. Three checked show "3" followed by the selected
	 * string, one checked shows its long name, and none shows the standard label.
	 */
	private void attrRefreshUI() {
		// assuming mAttrRcd is properly setup and UI is up to date
		int num = 0;
		String taxiType = "";
		for (int i = 0; i < mAttrRcd.length; i++) {
			if (mAttrRcd[i].checked) {
				taxiType = mAttrRcd[i].longName;
				num++;
			}
		}
		if (num > 1) {
			String selected = num + " " + getString(R.string.selected);
			btnType.setText(selected);
		} else if (num == 1) {
			btnType.setText(taxiType);
		} else {
			btnType.setText(R.string.standard);
		}
	}

	// Save attribute information to database (booking-attribute link)
	// this function does not assume that mAttrRcd and mAttrDb are in sync
	private void attrSave() {

		List<MBAttribute> attrBookList = mAttrDb
				.getAttributesByBookingJobID(mBooking.getId());

		// link every checked attribute that is not yet linked to the booking
		for (int i = 0; i < mAttrRcd.length; i++) {
			if (mAttrRcd[i].checked) {
				if (!attrInBooking(mAttrRcd[i].longName, attrBookList)) {
					mAttrDb.linkAttributeToBookingJob(mAttrRcd[i].rawId,
							mBooking.getId());
				}
			}
		}

		// delete unchecked
		for (MBAttribute attr : attrBookList) {
			// For example, if the booking links A and B and the records check B and C, the loop
			// above links C, this loop removes A through deleteAttribute, and B stays untouched.
			boolean bFound = false;
			for (int i = 0; i < mAttrRcd.length; i++) {
				if (mAttrRcd[i].checked) {
					if (attr.getAttrLongName().equalsIgnoreCase(
							mAttrRcd[i].longName)) {
						bFound = true;
						break;
					}
				}
			}
			if (!bFound) {
				mAttrDb.deleteAttribute(attr);
			}
		}

		// The list is read again only for logging; the label is refreshed afterwards from
		// mAttrRcd.
		List<MBAttribute> attrUpdatedList = mAttrDb
				.getAttributesByBookingJobID(mBooking.getId());
		Logger.v(TAG, "after update attribut num ="
				+ attrUpdatedList.size());
		for (MBAttribute ab : attrUpdatedList) {
			ab.print();
		}
		attrRefreshUI();
	}

	// refresh attribute UI and record
	private void attrUpdate() {
		// attribute items
		List<MBAttribute> attrList = mAttrDb.getRawAttributes();

		List<MBAttribute> attrBookList = mAttrDb
				.getAttributesByBookingJobID(mBooking.getId());

		attrTypeList = new String[attrList.size()];
		int i = 0;
		String[] attributeList = new String[attrList.size()];
		for (MBAttribute attr : attrList) {
			attributeList[i] = attr.getAttrLongName();
			attrTypeList[i] = attr.getAttrLongName();

			Logger.v(
					TAG,
					attr.getAttrLongName() + " :: "
							+ attr.getAttrShortName());
			i++;
		}
		// The array is reallocated only when the attribute count changes. With the same count the
		// existing records are reused, and because checked is only ever set to true here, a
		// checked record stays checked.
		if (mAttrRcd == null) {
			mAttrRcd = new AttributeRecord[attrList.size()];
		} else {
			if (mAttrRcd.length != attrList.size()) {
				mAttrRcd = new AttributeRecord[attrList.size()];
			}
		}

		for (i = 0; i < mAttrRcd.length; i++) {

			if (mAttrRcd[i] == null) {
				mAttrRcd[i] = new AttributeRecord();
			}
			// Index i ties record i to raw attribute i. rawId is the ID that attrSave links to the
			// booking.
			mAttrRcd[i].longName = attrList.get(i).getAttrLongName();
			mAttrRcd[i].shortName = attrList.get(i).getAttrShortName();
			mAttrRcd[i].rawId = attrList.get(i).getId();

			if (attrInBooking(mAttrRcd[i].longName, attrBookList)) {
				mAttrRcd[i].checked = true;
			}
		}
	}

	/**
	 * Booking is allowed when the job has a route with a pickup address, plus a drop-off address
	 * when the configuration makes drop-off mandatory.
	 */
	private boolean bookAllowed() {
		boolean bAllowBook = false;
		if (mBooking.getRouteLink() > 0) {
			MBRoute rtObj = mRtDb.getRouteById(mBooking.getRouteLink());
			if (rtObj != null) {
				// check configuration
				if (rtObj.getPickupAddrLink() > 0) {

					if (MBConfig.dropOffMandatory(getActivity())) {
						if (rtObj.getDropoffAddrLink() > 0) {
							bAllowBook = true;
						}
					} else {
						bAllowBook = true;
					}
				}
			}
		}
		return bAllowBook;
	}

	private AlertDialog.Builder buildInvalidAddressAlert() {
		Logger.e(TAG, "invalid address");

		// The message names both addresses when drop-off is mandatory, and only the pickup
		// otherwise.
		int messageResId = MBConfig.dropOffMandatory(getActivity()) ? R.string.book_taxi_Missing_DfandPk_Address : R.string.book_taxi_Missing_PkAddress;

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.Invalid_Address)
				.setMessage(messageResId)
				.setCancelable(false)
				.setPositiveButton(R.string.positive_button, null);
	}

	// Builds the alert dialog for invalid payment related information
	// the parameter is the string id for each different case
	private AlertDialog.Builder buildInvalidPaymentAlert(int dialogMessageResId) {
		Logger.e(TAG, "invalid payment");
		return new AlertDialog.Builder(getActivity()).setTitle(
				R.string.payment).setMessage(dialogMessageResId);
	}

	/**
	 * The checks run in this order: account number, route, addresses, pickup time, payment. The
	 * first failure shows its own dialog and returns false, so at most one dialog appears per
	 * press.
	 */
	private boolean validateBooking() {
		// first check if user stays with their current account number
		if (cbBookByAccount.isChecked()
				&& etAccNum.getText().toString().equals("")) {

			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.book_taxi_Missing_Account_Number)
					.setCancelable(false)
					.setPositiveButton(R.string.positive_button, null).show();

			Logger.e(TAG, "missing account number");
			return false;
		}

		// A route link of 0 means no address has been chosen yet.
		if (mBooking.getRouteLink() <= 0) {
			buildInvalidAddressAlert().show();
			return false;
		}

		MBRoute mbRoute = mRtDb.getRouteById(mBooking.getRouteLink());
		// If the route ID resolves to no route, the address and time checks are skipped and only
		// the payment checks run.
		if (mbRoute != null) {
			MBAddress pickupAddress = mAddrDb.getAddressById(mbRoute
					.getPickupAddrLink());
			MBAddress dropoffAddress = mAddrDb.getAddressById(mbRoute.getDropoffAddrLink());

			if (pickupAddress == null) {
				buildInvalidAddressAlert().show();
				return false;
			} else if (MBConfig.dropOffMandatory(getActivity())
					&& dropoffAddress == null) {
				// The later setMessage replaces the message that the builder chose, naming the
				// missing drop-off address.
				buildInvalidAddressAlert().setMessage(
						R.string.book_taxi_Missing_DfAddress)
						.show();

				return false;
			} else {
				// The resource is parsed as a number of minutes added to now. With a value of 30
				// at 10:00, a 10:20 pickup is refused and a 10:30 pickup passes, because only an
				// earlier time fails. ASAP jobs have no pickup time and skip this check.
				Calendar timeCheck = Calendar.getInstance();
				timeCheck.add(Calendar.MINUTE, Integer.parseInt(getResources().getString(R.string.booking_flex_time)));
				long timeCheckMilli = timeCheck.getTimeInMillis();

				if (mBooking.getPickupTime() != null) {

					if (Long.parseLong(mBooking.getPickupTime()) < timeCheckMilli) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.invalid_time)
								.setMessage(R.string.book_taxi_invalid_time)
								.setCancelable(false)
								.setPositiveButton(R.string.positive_button, null)
								.show();
						Logger.e(TAG, "invalid time");
						return false;
					}
				}
			}
		}
		// check account/credit card information
		// we check if its mandatory to have payment info
		// in this case, detect if we have the info
		// if not, throw corresponding dialog
		int mandatoryCC = MBConfig.mandatoryCC(getActivity());
		boolean ccPayEnable = MBConfig.ccPayEnable(getActivity());
		boolean ccRegistered = checkCCRegistered();

		// Account payment counts as enabled unless the configuration says there is no account, and
		// as registered when the stored account number is non-empty.
		boolean accountEnable = MBConfig.useAccountPassword(getActivity()) != MBDefinition.ACC_NO_ACCOUNT;
		boolean accountRegistered = !UserAccount.accountNum(getActivity()).equalsIgnoreCase("");

		// Under CC_REQUIRE, card payment must be enabled and a card stored. Once both hold,
		// control falls into PAYMENT_REQUIRE, where with account and card payment both enabled
		// either one registered is enough. Any other setting skips the payment checks.
		switch (mandatoryCC) {
		// mandatory credit card payment
		case MBDefinition.PAYMENT_CC_REQUIRE:
			// - if server does not allow payment by CC throw no response or
			// something
			if (!ccPayEnable) {
				buildInvalidPaymentAlert(R.string.err_msg_no_response)
						.setMessage("Credit card required, yet payment not enabled").setPositiveButton(R.string.positive_button, null)
						.show();
				return false;
			}
			// - if user doesn't have any credit card registered, throw dialog
			// about we need a credit card info
			else if (!ccRegistered) {
				buildInvalidPaymentAlert(R.string.must_register_cc)
						.setPositiveButton(R.string.register_credit_card, toCCRegistrationListener)
						.show();
				return false;
			}
			// falls through to the general payment check
		// mandatory payment : either credit card or account.
		case MBDefinition.PAYMENT_REQUIRE:
			// server allows account and credit card
			if (accountEnable && ccPayEnable) {

				// - no info - pop dialog saying we need at least one payment
				// relationship, either credit card or account payment
				if (!accountRegistered &&!ccRegistered) {
					buildInvalidPaymentAlert(R.string.must_register_payment)
							.setPositiveButton(R.string.register_credit_card, toCCRegistrationListener)
							.setNegativeButton(R.string.register_account, toAccountRegistrationListener)
							.show();
					return false;
				}
			}
			// server allows payment by account only
			else if (accountEnable) {
				// if payment by account is enable we check if user has payment
				// by account
				if (!accountRegistered) {
					buildInvalidPaymentAlert(R.string.must_register_account)
							.setPositiveButton(R.string.register_account, toAccountRegistrationListener)
							.show();
					return false;
				}
			}
			// server allows CC only
			else {
				// - if server does not allow payment by CC throw no response or
				// something
				if (!ccPayEnable) {
					buildInvalidPaymentAlert(R.string.err_msg_no_response)
							.setMessage("Payment registration required, yet  not enabled")
							.setPositiveButton(R.string.positive_button, null).show();
					return false;
					// - if user doesn't have any credit card registered, throw
					// dialog about we need a credit card info
				} else if (!ccRegistered) {
					buildInvalidPaymentAlert(R.string.must_register_cc)
							.setPositiveButton(R.string.register_credit_card, toCCRegistrationListener)
							.show();
					return false;
				}
			}
			break;
		default:
			break;
		}

		Toast.makeText(getActivity(), "validated", Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * The two listeners open the card list or the account screen from the payment dialogs, so the
	 * user can register and press book again.
	 */
	private DialogInterface.OnClickListener toCCRegistrationListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent creditCardListIntent = new Intent(getActivity(), CreditCardListActivity.class);
			startActivity(creditCardListIntent);
		}
	};

	private DialogInterface.OnClickListener toAccountRegistrationListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(getActivity(), AccountInfoActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Helper function for checking Credit Card information against the local database
	 * @return true if the app has credit card(s) saved
	 */
	private boolean checkCCRegistered() {
		// Returns true only when at least one card is stored and card payment is enabled. A null
		// handler gives false.
		boolean result = false;
		if (mCCDb != null) {
			List<MBCreditCard> cardList = mCCDb.getAllCreditCards();
			if (cardList.size() != 0 && MBConfig.ccPayEnable(getActivity()))
				result = true;
		}
		return result;
	}

	/**
	 * Open jobs are those booked, accepted, arrived or in service that are not flagged unknown.
	 * Their trip IDs are joined with a trailing comma: 101 and 205 give "101,205,".
	 */
	private void startBookingQueryServer() {
		MainActivity act = (MainActivity) getActivity();

		if (act.checkIsLogin()) {

			int numOfOpenJob = 0;
			List<MBBooking> bookingList = mBkDb
					.getBookingJobByBookingType(MBDefinition.MB_JOB_BOOKEDWITHTRIPID);
			String jobList = "";
			for (int i = 0; i < bookingList.size(); i++) {
				int stat = bookingList.get(i).getTripStatus();

				if ( (stat == MBDefinition.MB_STATUS_BOOKED) 
						|| (stat == MBDefinition.MB_STATUS_ACCEPTED) 
						|| (stat == MBDefinition.MB_STATUS_ARRIVED) 
						|| (stat == MBDefinition.MB_STATUS_IN_SERVICE)) {
					if (bookingList.get(i).getIsUnknown() == 0) {
						jobList = jobList + bookingList.get(i).getTaxiRideID()
								+ ",";
						numOfOpenJob++;
					}
				}
			}

			if (!MobileBookerApp.isInternetConnected()) {
				Toast.makeText(getActivity(),
						getString(R.string.err_no_internet), Toast.LENGTH_LONG)
						.show();
			}
			else{
				// With open jobs, RecallJobTask refreshes their states and then runs
				// checkAllowBooking. With none, GetVersionTask only checks that the server answers
				// before booking directly.
				if (numOfOpenJob > 0) {
					new RecallJobTask().execute(jobList);
				} else {
					new GetVersionTask().execute();
				}
			}

		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.not_log_in)
					.setMessage(R.string.book_taxi_need_log_in_to_book)
					.setNegativeButton(R.string.positive_button, null).show();
		}
	}

	@SuppressLint("NewApi")
	private void startBookRequest() {
		// The working job is copied so that it keeps its MB_JOB_BOOKING type while the copy
		// becomes the booked job. Passenger count, pickup time and remarks are set on the copy
		// from the working job, and the creation time is stored as epoch milliseconds.
		mBooked = mBkDb.copyBookingJob(mBooking.getId());
		if (mBooked == null) {
			Logger.e(TAG, "cannot copy booking job");
			throw new RuntimeException();
		} else {
			mBooked.setNumberOfPassengers(mBooking.getNumberOfPassengers());
			mBooked.setPickupTime(mBooking.getPickupTime());
			mBooked.setRemarks(mBooking.getRemarks());
			mBooked.setBookingType(MBDefinition.MB_JOB_BOOKED);

			String currentTime = "" + System.currentTimeMillis();

			mBooked.setTripCreationTime(currentTime);

			mBkDb.updateBookingJob(mBooked);
			mBooked.print();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new BookJobTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new BookJobTask().execute();
			}

		}
	}
	
	/**
	 * Holds a raw attribute's long name, which is shown and matched; its short name, which is sent
	 * in the booking request; its row ID, which is linked to the booking; and whether it is
	 * selected.
	 */
	private class AttributeRecord {
		public boolean checked;
		public int rawId;
		public String longName;
		public String shortName;
	}

	// context menu shown for the book now button
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The item IDs 0 to 3 are the values onContextItemSelected tests.
		menu.setHeaderTitle(R.string.booking_option);
		menu.add(0, 0, 0, R.string.Book_Taxi);
		menu.add(0, 1, 0, R.string.book_and_save);
		menu.add(0, 2, 0, R.string.save_to_favorite);
		menu.add(0, 3, 0, R.string.book_return);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Logger.v(TAG, "++onContextItemSelected" + item.getItemId());

		// 0 books; 1 stores the route as a favorite without a duplicate message and then books; 2
		// only stores the favorite and reports duplicates; any other item logs all routes and
		// jobs.
		if (item.getItemId() == 0) {
			startBookingQueryServer();
		} else if (item.getItemId() == 1) {

			favoriteRouteAdd(mBooking.getRouteLink(), false);
			startBookingQueryServer();

		} else if (item.getItemId() == 2) {
			favoriteRouteAdd(mBooking.getRouteLink(), true);
		} else {
			// print all routes and booking jobs
			List<MBRoute> routeList = mRtDb.getAllRoute();

			for (int i = 0; i < routeList.size(); i++) {
				MBRoute route = routeList.get(i);
				route.print();
			}

			List<MBBooking> bookList = mBkDb.getAllBookingJob();

			for (MBBooking bookJob : bookList) {
				bookJob.print();
			}

		}
		return super.onContextItemSelected(item);
	}

	@SuppressLint("NewApi")
	private void checkAndStartFareEstimate(MBAddress PUAddr, MBAddress DOAddr) {

		// Without network only a toast is shown. With both rates at zero the estimate would always
		// be zero, so no estimate is requested. Each end is sent as "latitude,longitude" with the
		// driving mode.
		if (!MobileBookerApp.isInternetConnected()) {
			Toast.makeText(getActivity(), getString(R.string.err_no_internet),
					Toast.LENGTH_LONG).show();
		} else {
			if (MBConfig.baseRate(getActivity()) == 0
					&& MBConfig.ratePerDist(getActivity()) == 0) {
				Logger.v(TAG,
						"base rate and rate/Dist both 0, disable fare estimate!!");
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new GetEstimateFareTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
									PUAddr.getLatitude() + ","
											+ PUAddr.getLongitude(),
									DOAddr.getLatitude() + ","
											+ DOAddr.getLongitude(), "driving" });
				} else {
					new GetEstimateFareTask().execute(new String[] {
							PUAddr.getLatitude() + ","
									+ PUAddr.getLongitude(),
							DOAddr.getLatitude() + "," + DOAddr.getLongitude(),
							"driving" });
				}

			}

		}
	}

	@Override
	public void handleBookMapData(Intent data) {
		Logger.v(TAG, "BookingTaxi:sendBookingData++");

		MBAddress addrObj;
		int addrId;
		MBRoute routeObj = null;

		Bundle addrBundle = data
				.getBundleExtra(MBDefinition.ADDRESS_BUNDLE);

		// remove Fare Estimate layout here
		LinearLayout llFEContainer = (LinearLayout) getActivity()
				.findViewById(R.id.ll_estimate_fare);
		// Any shown estimate is removed first because an address is changing. A new one is
		// requested at the end once both ends are set.
		llFEContainer.removeAllViews();

		if (addrBundle != null) {
			int addrType = addrBundle
					.getInt(MBDefinition.ADDRESS_TYPE);
			addrId = addrBundle.getInt(MBDefinition.ADDRESS_ID);

			Logger.v(TAG, "handleBookMapData: addrId=" + addrId);
			try {
				// A positive ID is a new or edited address; 0 means the map screen returned no
				// address.
				if (addrId > 0) {
					addrObj = mAddrDb.getAddressById(addrId);

					String countryCode = addrObj.getCountry();

					boolean isStreetNameFirst = checkAddressFormat(countryCode);

					Logger.v(TAG, "sendBookMapData....");
					Logger.v(TAG,
							"streetNum = " + addrObj.getHouseNumber());
					Logger.v(TAG,
							"streetName = " + addrObj.getStreetName());
					Logger.v(TAG,
							"city name = " + addrObj.getDistrict());

					if (addrType == MBDefinition.ADDRESS_TYPE_PICKUP) {
						// first update UI
						if (tvFromAddress != null) {
							String tmpStr;
							// Here a landmark replaces the pickup text in every country, before
							// the country format is checked.
							if (addrObj.getLandmark() != null) {
								tmpStr = addrObj.getLandmark();
							} else {
								if (!isStreetNameFirst) {
									if (addrObj.getLandmark() != null) {
										tmpStr = addrObj.getLandmark();
									} else if (addrObj.getUnit() != null) {
										tmpStr = addrObj.getUnit() + "-"
												+ addrObj.getHouseNumber()
												+ " "
												+ addrObj.getStreetName();
									} else {
										tmpStr = addrObj.getHouseNumber()
												+ " "
												+ addrObj.getStreetName();
									}
								} else {
									if (addrObj.getUnit() != null) {
										tmpStr = addrObj.getStreetName()
												+ " "
												+ addrObj.getHouseNumber()
												+ "/"
												+ addrObj.getUnit();
									} else {
										tmpStr = addrObj.getStreetName()
												+ " "
												+ addrObj.getHouseNumber();
									}
								}
							}

							// The label is set through checkTruncate so that text nearly as wide
							// as the view is shortened.
							checkTruncate(tmpStr, tvFromAddress);
						}

						// Without a route, a new one is added and its returned ID is linked both
						// ways; an ID of 0 or less is fatal. An existing link must resolve to a
						// route.
						int routeId = mBooking.getRouteLink();

						if (routeId == 0) {
							routeObj = new MBRoute();
							// allocate a new route id and link that
							routeId = mRtDb.addRoute(routeObj);

							if (routeId > 0) {
								routeObj.setId(routeId);
								mBooking.setRouteLink(routeId);
								routeObj.setRouteBookingLink(mBooking
										.getId());
							} else {
								Logger.e(TAG,
										"handleBookMapData: failed to addRoute");
								throw new RuntimeException();
							}
						} else {
							routeObj = mRtDb.getRouteById(routeId);
							if (routeObj == null) {
								Logger.e(
										TAG,
										"handleBookMapData: failed to retrieve route id="
												+ routeId);
								throw new RuntimeException();
							}
						}
						if (routeObj != null) {
							Logger.v(TAG, "route not null");
							// An empty pickup link takes the new address ID. A different non-zero
							// link means the map screen returned another address than the route's,
							// which throws and is caught below.
							if (routeObj.getPickupAddrLink() == 0) {
								routeObj.setPickupAddrLink(addrId);
								mRtDb.updateRoute(routeObj);
							} else if (routeObj.getPickupAddrLink() != addrId) {
								Logger.e(TAG,
										"handleBookMapData: Pickup address ID = "
												+ addrId);
								Logger.e(TAG,
										"route pickup ID = "
												+ routeObj
														.getPickupAddrLink());
								throw new RuntimeException();
							}

							// The two-way link must hold: the booking's route link equals the
							// route ID, and the route's booking link equals the booking ID.
							// Otherwise both are logged and the update is abandoned.
							if (mBooking.getRouteLink() == 0) {
								routeObj.setRouteBookingLink(mBooking
										.getId());
								mBooking.setRouteLink(routeObj.getId());
							} else if (mBooking.getRouteLink() != routeObj
									.getId()
									|| routeObj.getRouteBookingLink() != mBooking
											.getId()) {
								Logger.e(TAG,
										" book obj and route obj link broken");
								mBooking.print();
								routeObj.print();
								throw new RuntimeException();
							}
							// since all link are done, update database
							mBkDb.updateBookingJob(mBooking);
							mRtDb.updateRoute(routeObj);
						}

					} else {
						Logger.v(TAG, "dropoff Address");
						if (tvToAddress != null) {

							String tmpStr = null;
							if (addrObj.getUnit() != null) {
								tmpStr = addrObj.getUnit() + "-";
							}

							if (addrObj.getHouseNumber() != null) {
								if (tmpStr != null) {
									tmpStr = tmpStr
											+ addrObj.getHouseNumber();
								} else {
									tmpStr = addrObj.getHouseNumber();
								}
							}

							if (addrObj.getStreetName() == null) {
								// a drop off address without street name is invalid
								throw new RuntimeException();
							} else {
								if (!isStreetNameFirst) {
									if (addrObj.getLandmark() != null) {
										tmpStr = addrObj.getLandmark();
									} else {
										if (tmpStr != null) {
											tmpStr = tmpStr + " "
													+ addrObj.getStreetName();
										} else {
											tmpStr = addrObj.getStreetName();
										}
									}
								} else {
									if (tmpStr != null) {
										tmpStr = addrObj.getStreetName() + " "
												+ tmpStr;
									} else {
										tmpStr = addrObj.getStreetName();
									}
								}

							}

							checkTruncate(tmpStr, tvToAddress);
						}

						int routeId = mBooking.getRouteLink();

						// The drop-off path creates or checks the route in the same way as the
						// pickup path above.
						if (routeId == 0) {
							routeObj = new MBRoute();
							// allocate a new route id and link that
							routeId = mRtDb.addRoute(routeObj);

							if (routeId > 0) {

								routeObj.setId(routeId);
								mBooking.setRouteLink(routeId);
								routeObj.setRouteBookingLink(mBooking
										.getId());
							} else {
								Logger.e(TAG,
										"handleBookMapData: failed to addRoute");
								throw new RuntimeException();
							}
						} else {
							routeObj = mRtDb.getRouteById(routeId);
							if (routeObj == null) {
								Logger.e(
										TAG,
										"handleBookMapData: failed to retrieve route id="
												+ routeId);
								throw new RuntimeException();
							}
						}
						if (routeObj != null) {
							// An empty drop-off link takes the new ID; a different existing one
							// throws, as for the pickup.
							if (routeObj.getDropoffAddrLink() == 0) {
								routeObj.setDropoffAddrLink(addrId);
								mRtDb.updateRoute(routeObj);
							} else if (routeObj.getDropoffAddrLink() != addrId) {
								Logger.e(
										TAG,
										"handleBookMapData: Dropoff address ID = "
												+ addrId);
								Logger.e(TAG, "route Dropoff ID = "
										+ routeObj.getDropoffAddrLink());
								throw new RuntimeException();
							}

							if (mBooking.getRouteLink() == 0) {
								routeObj.setRouteBookingLink(mBooking
										.getId());
								mBooking.setRouteLink(routeObj.getId());
							} else if (mBooking.getRouteLink() != routeObj
									.getId()
									|| routeObj.getRouteBookingLink() != mBooking
											.getId()) {
								Logger.e(TAG,
										" book obj and route obj link broken");
								mBooking.print();
								routeObj.print();
								throw new RuntimeException();
							}

							// since all link are done, update database
							mBkDb.updateBookingJob(mBooking);
							mRtDb.updateRoute(routeObj);

						}
					}

				} else {
					// A pickup result without an address is only logged; the route and labels stay
					// unchanged.
					if (addrType == MBDefinition.ADDRESS_TYPE_PICKUP) {
						Logger.e(TAG,
								"handleBookMapData:receive invalid map data");

					} else {

						// A drop-off result without an address sets the route's drop-off link to 0
						// and resets the label, so the fare step below is skipped.
						int routeId = mBooking.getRouteLink();
						if (routeId != 0) {
							routeObj = mRtDb.getRouteById(routeId);
							if (routeObj == null) {
								Logger.e(
										TAG,
										"handleBookMapData: failed to retrieve route id="
												+ routeId);
								throw new RuntimeException();
							} else {
								routeObj.setDropoffAddrLink(addrId);
								mRtDb.updateRoute(routeObj);
							}
						}

						if (tvToAddress != null) {
							tvToAddress
									.setText(R.string.enter_address);
						}
					}

				}
			} catch (RuntimeException e) {
				// The consistency exceptions thrown above end here: they are logged, and the
				// method still continues to the fare step with whatever routeObj holds.
				Logger.e(TAG,
						"runtime exception in handleBookMapData : "
								+ e.toString());
				e.printStackTrace();
			}

			if (routeObj != null) {
				Log.v(TAG, "have route Obj");
				int dropOffLink = routeObj.getDropoffAddrLink();
				int pickUpLink = routeObj.getPickupAddrLink();
				// The estimate is requested only when both links are set on the route.
				if (dropOffLink != 0 && pickUpLink != 0) {
					MBAddress DOAddr = mAddrDb.getAddressById(dropOffLink);
					MBAddress PUAddr = mAddrDb.getAddressById(pickUpLink);
					checkAndStartFareEstimate(PUAddr, DOAddr);
				}
			}
		}

	}

	@Override
	public void handleAdditionalInfoData(Intent data) {

		// Non-empty text becomes the remarks and shows the marker. Empty text stores null, so the
		// label shows "none" and the request carries no user remark.
		Bundle infoBundle = data
				.getBundleExtra(MBDefinition.ADDITIONAL_INFO_BUNDLE);

		if (infoBundle != null) {
			TextView btnInfo = (TextView) this.getView().findViewById(
					R.id.btn_addition_info);
			String infoText = infoBundle.getString(MBDefinition.ADDITIONAL_INFO_TEXT);
			if (!infoText.equalsIgnoreCase("")) {
				btnInfo.setText("...");
				mBooking.setRemarks(infoText);
			} else {
				btnInfo.setText(getString(R.string.none));
				mBooking.setRemarks(null);
			}
		}
	}

	@Override
	public void handleTimeData(Intent data) {
		Bundle timeBundle = data
				.getBundleExtra(MBDefinition.TIME_BUNDLE);
		if (timeBundle != null) {
			// The time is also kept in tempPickupTime, so switching to "now" and back to "later"
			// reuses it without the picker.
			tempPickupTime = timeBundle
					.getLong(MBDefinition.TIME_SELECTED);
			String timeText;

			Boolean isAmPm = UserConfig.isAmPM(getActivity());

			if (isAmPm) {
				SimpleDateFormat sdformat = new SimpleDateFormat(
						"yyyy-MM-dd h:mm a", Locale.getDefault());
				timeText = sdformat.format(new Date(tempPickupTime));
			} else {
				SimpleDateFormat sdformat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm", Locale.getDefault());
				timeText = sdformat.format(new Date(tempPickupTime));
			}
			// A chosen time always turns the job into a scheduled one.
			mBooking.setAsap(0);
			mBooking.setPickupTime("" + tempPickupTime);
			Logger.v(TAG,
					"mBooking pickup time =" + mBooking.getPickupTime());
			getActivity().findViewById(R.id.ll_later_time).setVisibility(
					View.VISIBLE);
			tvLaterTime.setText(timeText);
		}

	}

	@Override
	public void onDestroy() {
		Logger.v(TAG, "BookingDetailFragment:onDestroy++");
		MainActivity act = (MainActivity) getActivity();

		// Unregisters from MainActivity so results no longer arrive at a destroyed fragment.
		act.iBD = null;
		super.onDestroy();
	}

	/**
	 * Sends the booked copy to the dispatch server while a non-cancellable progress dialog blocks
	 * the screen. The request's listener callbacks report success or the kind of failure.
	 */
	private class BookJobTask extends
			AsyncTask<Void, Integer, Void> implements
			BookJobRequest.IBookJobResponseListener, Request.IRequestTimerListener {

		BookJobRequest bjReq;

		/**
		 * The dialog is built when the task object is created, so the task must be created while
		 * the fragment is attached to its activity.
		 */
		Dialog progressDialog = new Dialog(getActivity());

		@Override
		protected void onPreExecute() {
			Logger.v(TAG, "onPreExecute: BookJob");
			// Set so that onStart does not start an attribute refresh during the booking; the
			// error paths clear it.
			isDialogVisible = true;

			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A fully transparent background, so only the custom layout of the dialog is visible.
			Drawable d = new ColorDrawable(Color.BLACK);
		    d.setAlpha(0);
			progressDialog.getWindow().setBackgroundDrawable(d);
			progressDialog.setContentView(R.layout.custom_dialog);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				bjReq = new BookJobRequest(this, this);

				bjReq.setSysID(MBDefinition.SYSTEM_ID);
				bjReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
				bjReq.setReqType("1");
				bjReq.setPhoneNum(mBooked.getPhoneNumber());
				// The passenger name is taken from the current account, not from the booked copy.
				bjReq.setPassengerName(UserAccount.userName(getActivity()));
				bjReq.setNumOfPassenger(Integer.toString(mBooked.getNumberOfPassengers()));
				bjReq.setNumOfTaxi(Integer.toString(mBooked.getNumTaxis()));
				bjReq.setAdviseArrival("1");
				bjReq.setForcedAddressFlag("Y");
				bjReq.setPriority("N");
				bjReq.setHardwareID(Installation.id(getActivity()));

				// The account code is sent only when the box is checked; validateBooking has
				// already refused an empty number in that case.
				if (cbBookByAccount.isChecked())
					bjReq.setAccountCode(etAccNum.getText().toString());

				// pass the pickup time of the booking
				if (mBooked.getPickupTime() != null) {

					// The time is formatted in the device's time zone as "yyyy-MM-dd HH:mm:ss".
					// ASAP jobs have no pickup time and send none.
					SimpleDateFormat sdformat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					long timeMilli = Long
							.parseLong(mBooked.getPickupTime());
					String timeStr = sdformat.format(new Date(timeMilli));
					Logger.e("SOAP-request",
							"timeStr=" + timeStr);
					bjReq.setPickUpTime(timeStr);
				}

				String addrLm;
				String addrUnitNum;
				String remark = "";

				// Each missing route or address throws. The catch below then reports the
				// booking as failed, since no request is sent.
				if (mBooked.getRouteLink() > 0) {
					MBRoute rtObj = mRtDb.getRouteById(mBooked.getRouteLink());
					if (rtObj != null) {
						MBAddress addrObj = mAddrDb.getAddressById(rtObj
								.getPickupAddrLink());

						if (addrObj != null) {
							addrUnitNum = addrObj.getUnit();
							if (addrUnitNum != null) {
								bjReq.setPickUpUnit(addrUnitNum);
							}
							addrLm = addrObj.getLandmark();
							// A pickup landmark starts the remark, followed by the req_remark text
							// as a separator.
							if (addrLm != null) {
								remark = addrLm
										+ getResources().getString(R.string.req_remark);
							}

							bjReq.setPickupHouseNum(addrObj.getHouseNumber());
							bjReq.setPickUpStreetName(addrObj.getStreetName());
							bjReq.setPickUpDistrict(addrObj.getDistrict());

							bjReq.setPickUpLatitude(addrObj.getLatitude());
							bjReq.setPickUpLongitude(addrObj.getLongitude());
							if(addrObj.getPostal() != null){
								bjReq.setPickup_postal(addrObj.getPostal());
							}

							// The drop-off address is optional, and each of its fields is sent
							// only when present.
							if (rtObj.getDropoffAddrLink() > 0) {
								addrObj = mAddrDb.getAddressById(rtObj
										.getDropoffAddrLink());
								if (addrObj != null) {
									addrObj.print();
									addrUnitNum = addrObj.getUnit();

									if (addrUnitNum != null) {
										bjReq.setDropOffUnit(addrUnitNum);
									}
									if (addrObj.getHouseNumber() != null) {
										bjReq.setDropOffHouseNum(addrObj
												.getHouseNumber());
									}
									if (addrObj.getStreetName() != null) {
										bjReq.setDropOffStreetName(addrObj
												.getStreetName());
									}
									if (addrObj.getDistrict() != null) {
										bjReq.setDropOffDistrict(addrObj
												.getDistrict());
									}
								} else {
									Logger.e(TAG, "addr id is invalid"
											+ rtObj.getDropoffAddrLink());
									throw new RuntimeException();
								}
							}

						} else {
							Logger.e(TAG, "addr id is invalid"
									+ rtObj.getPickupAddrLink());
							throw new RuntimeException();
						}
					} else {
						Logger.e(TAG, "route id is invalid"
								+ mBooking.getRouteLink());
						throw new RuntimeException();
					}
				} else {
					Logger.e(TAG,
							"Booking doesn't point to valid route");
					throw new RuntimeException();
				}

				// Attributes are sent by short name from the checked records, not from the links
				// stored in the database.
				if (mAttrRcd != null) {
					// send attribute id
					List<String> attrList = new ArrayList<String>();

					for (int i = 0; i < mAttrRcd.length; i++) {
						if (mAttrRcd[i].checked) {
							attrList.add(mAttrRcd[i].shortName);
						}
					}

					bjReq.setAttributeList(attrList);
				}

				List<MBAttribute> attrUpdatedList = mAttrDb
						.getAttributesByBookingJobID(mBooked.getId());
				Logger.v(TAG,
						"after send booking request attribut num ="
								+ attrUpdatedList.size());
				for (MBAttribute ab : attrUpdatedList) {
					ab.print();
				}

				// For example, landmark "Mall" with remarks "gate 3" gives "Mall", the separator
				// and then "gate 3". With no remarks the separator is cut off again, leaving
				// "Mall".
				if (mBooked.getRemarks() != null) {
					remark = remark + mBooked.getRemarks();
				} else {
					if (!remark.equalsIgnoreCase("")) {
						remark = remark.substring(
								0,
								remark.length()
										- getResources()
												.getString(
														R.string.req_remark)
												.length());
					}
				}

				// Each listed character is removed from the final remark.
				for (int i = 0; i < MBDefinition.SPECIAL_CHAR_TO_REMOVE.length; i++) {

					remark = remark
							.replace(MBDefinition.SPECIAL_CHAR_TO_REMOVE[i], "");
				}
				bjReq.setRemark(remark);
				bjReq.sendRequest(MBDefinition.NAME_SPACE,
						"https://mb.booking.example:7443/service.asmx?wsdl");

			} catch (Exception e) {
				e.printStackTrace();
				// No callback will come, so onCancelled ends the booking as onError does.
				cancel(false);
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			onError();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onResponseReady(BookJobResponse response) {
			Logger.v(TAG, "++BookingJob response");

			// update mBooked
			JobIDListItem[] jobResp = response.GetList();
			Logger.v(TAG, "**Book Job response =" + jobResp.length);
			// A response without job items is handled as a failure through onError.
			if (jobResp.length > 0) {
				Logger.v(TAG, "Taxi ride ID = " + response.getTRID());
				// Only a response with at least one job item stores the trip ID and status 11 and
				// gets the confirmation dialog. Without one no job was created.
				mBooked.setBookingType(MBDefinition.MB_JOB_BOOKEDWITHTRIPID);
				mBooked.setTaxiRideID(response.getTRID());
				mBooked.setTripStatus(MBDefinition.MB_STATUS_BOOKED);
				mBkDb.updateBookingJob(mBooked);
			} else {
				Logger.e(TAG, "no response found");
				onError();
				return;
			}

			List<MBAttribute> attrUpdatedList = mAttrDb
					.getAttributesByBookingJobID(mBooked.getId());
			Logger.v(TAG,
					"after receive booking response attribut num ="
							+ attrUpdatedList.size());
			Logger.v(TAG, "mBooked id =" + mBooked.getId());
			Logger.v(TAG,
					"trip id = " + mBooked.getTaxiRideID());
			for (MBAttribute ab : attrUpdatedList) {
				ab.print();
			}
			progressDialog.dismiss();
			bookResponseDialog(MBDefinition.MB_BOOK_SUCCESS);

		}

		@Override
		public void onErrorResponse(ResponseWrapper resWrapper) {

			// Status 3 shows the area-not-bookable message whatever the error code. Otherwise code
			// 41 denies access and offers a call button, the grouped codes show the area message,
			// 23 rejects the account, 36 and 40 show an account error, and any other code shows
			// the generic message with a call option.
			if (resWrapper.getStatus() == 3) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.booking_failed_title)
						.setMessage(
								R.string.err_msg_book_req_area_not_bookable)
						.setPositiveButton(R.string.positive_button, null)
						.create().show();
			} else {
				switch (resWrapper.getErrCode()) {
				case 41: {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.access_denied)
							.setMessage(R.string.lock_screen_text)
							.setCancelable(false)
							.setPositiveButton(R.string.call_us,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Uri uri = Uri.fromParts(
													"tel",
													FlavorConfig.INFO_PHONE, null);
											Intent callIntent = new Intent(
													Intent.ACTION_CALL, uri);
											callIntent
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(callIntent);
										}
									}).show();
				}
					break;
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 39:
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.booking_failed_title)
							.setMessage(
									R.string.err_msg_book_req_area_not_bookable)
							.setPositiveButton(R.string.positive_button, null)
							.create().show();
					break;
				case 23: {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.booking_failed_title)
							.setMessage(
									R.string.err_msg_book_req_invalid_account)
							.setPositiveButton(R.string.positive_button, null)
							.create().show();
					// Clears the rejected account number so it is not sent again as it stands.
					etAccNum.setText("");
				}
					break;
				case 36:
				case 40:
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.booking_failed_title)
							.setMessage(R.string.err_msg_book_req_account_err)
							.setPositiveButton(R.string.positive_button, null)
							.create().show();
					break;

				default:
					alertMsgWithCallOption(R.string.booking_failed_title, R.string.booking_failed_generic_msg);
					break;
				}
			}
			progressDialog.dismiss();
			isDialogVisible = false;
		}

		@Override
		public void onError() {
			// The generic failure message with a call option, also reached through onCancelled
			// when building the request threw.
			alertMsgWithCallOption(R.string.booking_failed_title, R.string.booking_failed_generic_msg);
			progressDialog.dismiss();
			isDialogVisible = false;
		}

		@Override
		public void onProgressUpdate(int progress) {
		}

	}

	/**
	 * Only the success code produces a dialog. The message depends on whether the booked copy has
	 * a pickup time, and OK leads to onBookResult.
	 */
	private void bookResponseDialog(final int bookCode) {

		if (bookCode == MBDefinition.MB_BOOK_SUCCESS) {
			int messageResId;
			if (mBooked.getPickupTime() == null) {
				// now!
				messageResId = R.string.book_taxi_confirmation_asap;
			} else {
				// later
				messageResId = R.string.book_taxi_confirmation_non_asap;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.Book_Taxi)
					.setCancelable(false)
					.setMessage(messageResId)
					.setPositiveButton(R.string.positive_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//Cleanup and launch to tracking
									onBookResult();
								}
							});
			builder.show();
		}
	}

	private void onBookResult() {
		Logger.v(TAG, "++onBookResult");
		MainActivity act = (MainActivity) getActivity();
		// The activity may be gone if the fragment was detached before OK was pressed; then
		// nothing happens.
		if (act != null) {
			act.enableSwitchToTracking();
			act.backStackPop();
		}
	}

	@Override
	public void handleNewBooking(int id) {
		// Replaces the working job with a copy of the given past trip and resets it the same way
		// onCreate does. The views are not redrawn here.
		mBkDb.deleteBookingJobById(mBooking.getId());
		mBooking = mBkDb.copyBookingJobByTripID(id);
		if (mBooking == null) {
			Logger.e(TAG, "Book onCreate: copy Book job failed" + id);
			throw new RuntimeException();
		}
		// reset the fields that must not be taken over from the copied
		// booking job
		mBooking.setBookingType(MBDefinition.MB_JOB_BOOKING);
		mBooking.setPickupTime(null);
		mBooking.setAsap(1);
		mBooking.setTripStatus(0);
		mBooking.setTaxiRideID(0);

		mBkDb.updateBookingJob(mBooking);

		MBRoute route = mRtDb.getRouteById(mBooking.getRouteLink());

		if (route != null) {
			int dropOffLink = route.getDropoffAddrLink();
			int pickUpLink = route.getPickupAddrLink();
			if (dropOffLink != 0 && pickUpLink != 0) {
				MBAddress DOAddr = mAddrDb.getAddressById(dropOffLink);
				MBAddress PUAddr = mAddrDb.getAddressById(pickUpLink);
				// since all basic condition are met, can start fare ratings
				checkAndStartFareEstimate(PUAddr, DOAddr);
			}
		}
	}

	// Input: void
	// Output: current time as "yyyy-MM-dd HH:mm:ss" style string
	private String convertTimeToStr() {
		Calendar bookClnd = Calendar.getInstance();
		StringBuilder result = new StringBuilder();

		result.append(Integer.toString(bookClnd.get(Calendar.YEAR)));
		result.append("-");
		appendTwoDigits(result, bookClnd.get(Calendar.MONTH)); // java calendar
																// uses 0-11
		result.append("-");
		appendTwoDigits(result, bookClnd.get(Calendar.DAY_OF_MONTH));
		result.append(' ');
		appendTwoDigits(result, bookClnd.get(Calendar.HOUR_OF_DAY));
		result.append(':');
		appendTwoDigits(result, bookClnd.get(Calendar.MINUTE));
		result.append(':');
		appendTwoDigits(result, bookClnd.get(Calendar.SECOND));

		Logger.v(TAG, "convertTimeToStr   " + result.toString());

		return result.toString();
	}

	/**
	 * Works on the booking's current route link. A duplicate shows a message only when popMsg is
	 * set. Otherwise a route with a pickup address is copied, detached from the booking (link 0)
	 * and flagged as favorite, leaving the booking's own route unchanged.
	 */
	private boolean favoriteRouteAdd(int routeObjId, boolean popMsg) {
		boolean bResult = false;

		MBRoute routeObj = mRtDb.getRouteById(mBooking.getRouteLink());
		MBRoute favRouteObj;

		if (routeObj != null) {
			// check duplicate here
			if (mRtDb.isRouteDuplicateInFavorite(routeObj)) {
				if (popMsg) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.favorite_route_title)
							.setMessage(R.string.favorite_route_msg)
							.setCancelable(false)
							.setPositiveButton(R.string.positive_button, null)
							.create().show();
				}
			} else {
				if (routeObj.getPickupAddrLink() > 0) {
					// store a copy of the route as a favorite route
					favRouteObj = mRtDb.copyRoute(mBooking.getRouteLink());
					favRouteObj.setRouteBookingLink(0);
					favRouteObj.setFavorite(MBDefinition.MB_IS_FAVORITE);
					mRtDb.updateRoute(favRouteObj);
				}
			}
		}
		return bResult;
	}

	private void alertMsgWithCallOption(int titleId, int msgId)
	{
		// The [company_phone] placeholder in the message is replaced with the configured phone
		// number. The call button dials the same number through ACTION_CALL.
		String msg = getResources().getString(msgId);
		msg = msg.replace("[company_phone]", FlavorConfig.INFO_PHONE);
		new AlertDialog.Builder(getActivity())
		.setTitle(titleId)
		.setMessage(msg)
		.setCancelable(true)
		.setPositiveButton(R.string.positive_button, null)
		.setNegativeButton(R.string.call, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Uri uri = Uri.fromParts(
						"tel",
						FlavorConfig.INFO_PHONE, null);
						Intent callIntent = new Intent(
								Intent.ACTION_CALL, uri);
						callIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callIntent);
			}
		}).create().show();
	}

	/**
	 * Asks the server for the current state of the open jobs and writes the statuses back to the
	 * local database before checkAllowBooking decides whether the new booking may go ahead.
	 */
	public class RecallJobTask extends
			AsyncTask<String, Integer, Boolean> implements
			RecallJobsRequest.IRecallJobsResponseListener, Request.IRequestTimerListener {
		RecallJobsRequest rjReq;
		boolean isCancelled = false;

		Dialog progressDialog = new Dialog(getActivity());

		@Override
		protected void onPreExecute() {
			Logger.v(TAG, "onPreExecute: RecallJob");

			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Drawable d = new ColorDrawable(Color.BLACK);
		    d.setAlpha(0);
			progressDialog.getWindow().setBackgroundDrawable(d);
			progressDialog.setContentView(R.layout.custom_dialog);
			progressDialog.setCancelable(false);

			// Tapping outside cancels the request and sets isCancelled, so a late response still
			// updates statuses but does not continue to booking.
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if (rjReq != null) {
						isCancelled = true;
						rjReq.cancelProgress();
					}
				}
			};
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				rjReq = new RecallJobsRequest(this, this);
				rjReq.setSysID(MBDefinition.SYSTEM_ID);
				rjReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
				rjReq.setCriteria("10");

				// An empty list sends nothing; returning false lets onPostExecute close the
				// dialog, since no callback will come.
				if (params[0].equalsIgnoreCase("")) {
					return false;
				} else {
					// Trims the trailing comma: "101,205," becomes "101,205".
					String trIDList = params[0].substring(0,
							params[0].length() - 1);
					rjReq.setJobList(trIDList);
				}
				
				rjReq.sendRequest(MBDefinition.NAME_SPACE,
						"https://mb.booking.example:7443/service.asmx?wsdl");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isReqSent) {
			if (!isReqSent) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onResponseReady(RecallJobsResponse response) {

			JobItem[] jTemp = response.GetList();

			boolean hasReDispatchJob = false;

			// For each job with a redispatch ID, the stored trip ID is replaced by that ID. The
			// whole recall then runs again through startBookingQueryServer with the new IDs,
			// before any status is updated.
			for (int i = 0; i < jTemp.length; i++) {
				if (!jTemp[i].redispatchJobID.equalsIgnoreCase("")) {
					MBBooking job = mBkDb.getBookingJobByTripID(Integer
							.parseInt(jTemp[i].taxi_ride_id));

					job.setTaxiRideID(Integer.parseInt(jTemp[i].redispatchJobID));
					mBkDb.updateBookingJob(job);
					hasReDispatchJob = true;
				}
			}

			if (hasReDispatchJob) {
				startBookingQueryServer();
			} else {
				List<MBBooking> bookingList = mBkDb
						.getBookingJobByBookingType(MBDefinition.MB_JOB_BOOKEDWITHTRIPID);
				if (response.GetList() != null) {
					for (int j = 0; j < bookingList.size(); j++) {
						boolean inResponse = false;
						for (int i = 0; i < response.GetList().length; i++) {
							if (bookingList.get(j).getTaxiRideID() == Integer
									.parseInt(response.GetList()[i].taxi_ride_id)) {
								inResponse = true;
								// An empty status code flags the job as unknown, which keeps it
								// out of the next open-job list in startBookingQueryServer.
								if (response.GetList()[i].tripStatusUniformCode
										.equals("")) {
									bookingList.get(j).setIsUnknown(1);
								} else {
									switch (Integer
											.parseInt(response.GetList()[i].tripStatusUniformCode)) {
									case MBDefinition.TRIP_STATUS_BOOKED:
									case MBDefinition.TRIP_STATUS_DISPATCHING:
										bookingList.get(j).setTripStatus(MBDefinition.MB_STATUS_BOOKED);
										break;
									
									case MBDefinition.TRIP_STATUS_ACCEPTED:
										// Accepted and arrived do not replace a status that is
										// already cancelled locally, and the car number is kept
										// only when the server sends one.
										if (bookingList.get(j).getTripStatus() != MBDefinition.MB_STATUS_CANCELLED) {
											bookingList
													.get(j)
													.setTripStatus(MBDefinition.MB_STATUS_ACCEPTED);
										}
										if (!response.GetList()[i].dispatchedCar
												.equalsIgnoreCase("")) {
											bookingList
													.get(j)
													.setDispatchedCar(
															response.GetList()[i].dispatchedCar);
										}
										break;
									case MBDefinition.TRIP_STATUS_ARRIVED:
										if (bookingList.get(j).getTripStatus() != MBDefinition.MB_STATUS_CANCELLED) {
											bookingList
													.get(j)
													.setTripStatus(MBDefinition.MB_STATUS_ARRIVED);
										}
										if (!response.GetList()[i].dispatchedCar
												.equalsIgnoreCase("")) {
											bookingList
													.get(j)
													.setDispatchedCar(
															response.GetList()[i].dispatchedCar);
										}
										break;
									case MBDefinition.TRIP_STATUS_COMPLETE:
										// A complete status is refined by the detail code: in
										// service, completed (with its end time), or cancelled for
										// cancel, no-show and force-complete.
										if (bookingList.get(j).getTripStatus() != MBDefinition.MB_STATUS_CANCELLED) {
											switch (Integer.parseInt(
													response.GetList()[i].detailTripStatusUniformCode)) {
											case MBDefinition.DETAIL_STATUS_IN_SERVICE:
												bookingList
														.get(j)
														.setTripStatus(MBDefinition.MB_STATUS_IN_SERVICE);
												break;
											case MBDefinition.DETAIL_STATUS_COMPLETE:
												// job terminated, also store the
												// trip completion time
												bookingList
														.get(j)
														.setTripStatus(MBDefinition.MB_STATUS_COMPLETED);
												bookingList
														.get(j)
														.setTripCompletionTime(
																response.GetList()[i].jobEndDateTime);
												break;
											case MBDefinition.DETAIL_STATUS_CANCEL:
												bookingList
														.get(j)
														.setTripStatus(MBDefinition.MB_STATUS_CANCELLED);
												break;
											case MBDefinition.DETAIL_STATUS_NO_SHOW:
											case MBDefinition.DETAIL_STATUS_FORCE_COMPLETE:
												bookingList
														.get(j)
														.setTripStatus(MBDefinition.MB_STATUS_CANCELLED);
												break;
											default:
												break;
											}
										}
										break;
									default:
										break;
									}
								}
							}
							mBkDb.updateBookingJob(bookingList.get(j));
						}
						if (!inResponse) {
							// job does not exist in dispatch
							// can't just delete it as we might need this
							// information later, so we will set a flag
							bookingList.get(j).setIsUnknown(1);
							mBkDb.updateBookingJob(bookingList.get(j));
						}
					}
				}
				// Booking continues only when the user did not cancel the recall dialog.
				if (!isCancelled) {
					checkAllowBooking();
				}
			}

		}

		@Override
		public void onErrorResponse(String errorString) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.err_error_response)
					.setMessage(R.string.err_msg_no_response)
					.setPositiveButton(R.string.positive_button, null).show();
			Logger.v(TAG, "error response: " + errorString);
			progressDialog.dismiss();
		}

		@Override
		public void onError() {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.err_no_response_error)
					.setMessage(R.string.err_msg_no_response)
					.setPositiveButton(R.string.positive_button, null).show();
			Logger.v(TAG, "no response");
			progressDialog.dismiss();
		}

		@Override
		public void onProgressUpdate(int progress) {
			publishProgress(progress);
			// onResponseReady does not close this dialog itself, so progress reaching 100 is what
			// dismisses it.
			if (progress >= 100) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * A round trip to the server before booking when there are no open jobs. The reply's content
	 * is not used; any reply leads to startBookRequest unless the user cancelled.
	 */
	private class GetVersionTask extends
			AsyncTask<Integer, Integer, Void> implements
			GetVersionRequest.IGetVersionResponseListener,
			Request.IRequestTimerListener {
		GetVersionRequest gvReq;
		boolean isCancelled = false;

		Dialog progressDialog = new Dialog(getActivity());

		@Override
		protected void onPreExecute() {
			Logger.v(TAG, "onPreExecute: GetVersion");

			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Drawable d = new ColorDrawable(Color.BLACK);
		    d.setAlpha(0);
			progressDialog.getWindow().setBackgroundDrawable(d);
			progressDialog.setContentView(R.layout.custom_dialog);
			progressDialog.setCancelable(false);

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if (gvReq != null) {
						isCancelled = true;
						gvReq.cancelProgress();
					}
				}
			};
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			try {
				gvReq = new GetVersionRequest(this, this);
				gvReq.sendRequest(MBDefinition.NAME_SPACE,
						"https://mb.booking.example:7443/service.asmx?wsdl");

			} catch (Exception e) {
				Logger.v(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onResponseReady(GetVersionResponse response) {
			progressDialog.dismiss();
			if (!isCancelled) {
				startBookRequest();

			}

		}

		@Override
		public void onErrorResponse(String res) {
			progressDialog.dismiss();
			new AlertDialog.Builder(getActivity()).setTitle(R.string.err_no_response_error)
					.setMessage(R.string.err_msg_no_response).setPositiveButton(R.string.positive_button, null)
					.show();
		}

		@Override
		public void onError() {
			progressDialog.dismiss();
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.err_no_response_error)
					.setMessage(R.string.err_msg_no_response)
					.setPositiveButton(R.string.positive_button, null).show();
			Logger.v(TAG, "no response");
		}

		@Override
		public void onProgressUpdate(int progress) {
			publishProgress(progress);
			if (progress >= 100) {
				progressDialog.dismiss();
			}
		}

	}

	/**
	 * Counts every stored job with an open status, including jobs flagged unknown, and compares
	 * each one's pickup address with the new job's through compareAddr. If same-location booking
	 * is off and a pickup matches, or multiple booking is off and any job is open, booking is
	 * refused. The duplicate message takes precedence over the active-job message.
	 */
	private void checkAllowBooking() {
		boolean allowBooking = true;
		boolean isDuplicated = false;

		int numOfOpenJob = 0;
		List<MBBooking> bookingList = mBkDb
				.getBookingJobByBookingType(MBDefinition.MB_JOB_BOOKEDWITHTRIPID);
		for (int i = 0; i < bookingList.size(); i++) {
			int stat = bookingList.get(i).getTripStatus();


			if ( (stat == MBDefinition.MB_STATUS_BOOKED) 
					|| (stat == MBDefinition.MB_STATUS_ACCEPTED) 
					|| (stat == MBDefinition.MB_STATUS_ARRIVED) 
					|| (stat == MBDefinition.MB_STATUS_IN_SERVICE)) {

				MBRoute tempRt = mRtDb.getRouteById(bookingList.get(i).getRouteLink());
				MBAddress tempAddr = mAddrDb.getAddressById(tempRt.getPickupAddrLink());

				MBRoute selectedRt = mRtDb.getRouteById(mBooking.getRouteLink());
				MBAddress selectedAddr = mAddrDb.getAddressById(selectedRt.getPickupAddrLink());

				if (tempAddr.compareAddr(selectedAddr)) {
					isDuplicated = true;
				}
				numOfOpenJob ++;
			}
		}

		if (!MBConfig.sameLocBookAllow(getActivity()) && isDuplicated) {
			allowBooking = false;
		} 
		if(!MBConfig.multiBookAllow(getActivity()) && numOfOpenJob > 0) {
			allowBooking = false;
		}
		

		if (allowBooking) {
			startBookRequest();
		} else if (isDuplicated) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.book_disallow)
					.setMessage(R.string.book_taxi_duplicated_PkAddress)
					.setCancelable(false)
					.setPositiveButton(R.string.positive_button, null)
					.create().show();
		} else{
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.book_disallow)
				.setMessage(R.string.book_taxi_job_active)
				.setCancelable(false)
				.setPositiveButton(R.string.positive_button, null)
				.create().show();
		}
	}
	/**
	 * Replaces the local attribute list with the one from the server, then realigns the records
	 * and stamps the query time that onStart uses to space out refreshes.
	 */
	private class GetAttributeInfoTask extends
			AsyncTask<Void, Integer, Void> implements
			AttrListRequest.IAttrResponseListener, Request.IRequestTimerListener {
		AttrListRequest alReq;

		Dialog progressDialog = new Dialog(getActivity());

		@Override
		protected void onPreExecute() {
			Logger.v(TAG, "onPreExecute: GetAttribute");
			isDialogVisible = true;
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Drawable d = new ColorDrawable(Color.BLACK);
		    d.setAlpha(0);
			progressDialog.getWindow().setBackgroundDrawable(d);
			progressDialog.setContentView(R.layout.custom_dialog);
			progressDialog.setCancelable(false);

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					isDialogVisible = false;
					dialog.dismiss();
					if (alReq != null) {
						alReq.cancelProgress();
					}
				}
			};
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
			LinearLayout llFEContainer = (LinearLayout) getActivity()
					.findViewById(R.id.ll_estimate_fare);
			// The attribute refresh also removes any shown fare estimate.
			llFEContainer.removeAllViews();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				alReq = new AttrListRequest(this, this);

				alReq.setSysID(MBDefinition.SYSTEM_ID);
				alReq.sendRequest(MBDefinition.NAME_SPACE,
						"https://mb.booking.example:7443/service.asmx?wsdl");

			} catch (Exception e) {
				Logger.v(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		public void onResponseReady(AttrListResponse response) {

			AttributeItem[] aTemp = response.GetList();
			boolean attrChanged = false;

			// use the server as master: remove all local attribute entries
			List<MBAttribute> attrList = mAttrDb.getAllAttributes();

			Logger.d(TAG, "Checking existing attribute entries with server response");

			// Every local attribute entry is deleted, so the list afterwards holds only what this
			// response adds.
			for (MBAttribute attr : attrList) {
				Logger.e(TAG, "delet attribut");
				Logger.e(TAG, "   long=" + attr.getAttrLongName());
				Logger.e(TAG,
						"   short=" + attr.getAttrShortName());
				mAttrDb.deleteAttributeByContent(attr.getAttrLongName(),
						attr.getAttrShortName());
				attrChanged = true;
			}

			// add the attributes of the server response for this company
			for (int i = 0; i < aTemp.length; i++) {
				// Only attributes for this company, company "0" or no company are kept.
				if ((aTemp[i].companyId.equalsIgnoreCase(FlavorConfig.TAXI_COMPANY_ID))
						|| (aTemp[i].companyId.equalsIgnoreCase("0"))
						|| (aTemp[i].companyId.equalsIgnoreCase(""))) {
					mAttrDb.addAttribute(new MBAttribute(aTemp[i].attrLN,
							aTemp[i].attrSN));
					Logger.e(TAG,
							"Insert: long= " + aTemp[i].attrLN
									+ " And short =" + aTemp[i].attrSN);
					attrChanged = true;
				}
			}
			// The flag is set whenever a local entry was deleted or a server entry added.
			// attrUpdate realigns mAttrRcd, but the label is not refreshed here.
			if (attrChanged == true) {
				attrUpdate();
			}

			MainActivity act = (MainActivity) getActivity();

			// Stamping the time stops onStart from querying again until the interval has passed.
			// onError does not stamp it, so the next start retries.
			act.setQueryServerTime();

			isDialogVisible = false;
			progressDialog.dismiss();

		}

		@Override
		public void onErrorResponse(String errorString) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.err_error_response)
					.setMessage(R.string.err_msg_no_response)
					.setNegativeButton(R.string.positive_button, null).show();

			isDialogVisible = false;
			progressDialog.dismiss();

			MainActivity act = (MainActivity) getActivity();
			act.setQueryServerTime();
		}

		@Override
		public void onError() {
			progressDialog.dismiss();
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.err_no_response_error)
					.setMessage(R.string.err_msg_no_response)
					.setNegativeButton(R.string.positive_button, null).show();

			isDialogVisible = false;
		}

		@Override
		public void onProgressUpdate(int progress) {
		}
	}

	/**
	 * Asks a directions web service for the driving distance between the two points in the
	 * background and, on the UI thread, adds a fare estimate view when a distance came back.
	 */
	private class GetEstimateFareTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			Integer distance;
			try {
				Logger.v(TAG,"from: "+params[0]+", to: "+params[1]);
				DefaultHttpClient hc = new DefaultHttpClient();
				ResponseHandler<String> res = new BasicResponseHandler();
				String url = "http://maps.googleapis.com/maps/api/directions/xml?origin="
						+ params[0]
						+ "&destination="
						+ params[1]
						+ "&sensor=false&units=metric&mode="
						+ params[2];
				// Spaces are replaced by '+' so the URI constructor accepts the query string.
				URI uri = new URI(url.replace(' ', '+'));
				HttpPost postMethod = new HttpPost(uri);
				String response = hc.execute(postMethod, res);
				InputSource inputSource = new InputSource();
				inputSource.setEncoding("UTF-8");
				inputSource.setCharacterStream(new StringReader(response));
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				// Selects every value node under a leg. The last one is taken as the trip distance
				// in meters, as requested by the metric units. When nothing matches, item receives
				// -1 and the result is null, the exception is caught and no estimate is shown.
				NodeList disNode = (NodeList) xpath.evaluate(
						"/DirectionsResponse/route/leg//value", inputSource,
						XPathConstants.NODESET);
				distance = Integer.parseInt(disNode.item(disNode.getLength() - 1)
						.getTextContent());
			} catch (XPathExpressionException ex) {
				Logger.e(TAG, "XPath ErrOr: " + ex.toString());
				distance = null;
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
				distance = null;
			}
			return distance;
		}

		@Override
		protected void onPostExecute(Integer distance) {
			if (isInBookTaxi) {
				LinearLayout llFEView = (LinearLayout) ((LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.layout_fare_estimate, null);

				TextView txvText = (TextView) llFEView
						.findViewById(R.id.fest_title);
				TextView txvEstimate = (TextView) llFEView
						.findViewById(R.id.fest_fare_estimate);
				TextView txvdisclaimer = (TextView) llFEView
						.findViewById(R.id.fest_disclaimer);

				LinearLayout llFEContainer = (LinearLayout) getActivity()
						.findViewById(R.id.ll_estimate_fare);

				if (distance != null) {
					double baseRateInCents = MBConfig.baseRate(getActivity());
					double dynamicRateCentPerKM = MBConfig.ratePerDist(getActivity());

					// The distance in meters times cents per km divided by 1000 gives the distance
					// charge in cents; the base rate is added and the total divided by 100 for
					// dollars. For example, 5000 m at 200 cents per km with a 300-cent base gives
					// (1000 + 300) / 100 = 13.0.
					double finalFare = ((distance.intValue() * dynamicRateCentPerKM)
									/ 1000 + baseRateInCents) / 100;

					txvdisclaimer
							.setText(R.string.book_taxi_fare_estimate_disclaimer);
					txvText.setText(R.string.fare_estimate);
					// "##.00" always prints two decimals: 13.0 shows as "$13.00", and a value
					// below one, such as 0.5, shows as "$.50".
					txvEstimate.setText("$"
							+ new DecimalFormat("##.00").format(finalFare));
					llFEContainer.addView(llFEView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

				}
			}
		}
	}
	
	/**
	 * Shortens text only when it is narrower than the view by less than the allowed difference. It
	 * then removes (allowed difference minus actual difference) divided by pixels per character,
	 * plus the replace count and one more character, and appends "...". Text as wide as or wider
	 * than the view, for example before layout when getWidth returns 0, is set unchanged.
	 */
	private void checkTruncate(String str, TextView view) {
		String tmpStr = str;
		int viewWidth = view.getWidth();
		
		Paint textPaint = view.getPaint();
		float textWidth = textPaint.measureText(tmpStr);
		
		int widthDifference = viewWidth - (int)textWidth;
		// shorten the text and append "..." when it nearly fills the view
		if (widthDifference < MBDefinition.TRUNCATE_ALLOWED_WIDTH_DIFFERENCE && widthDifference > 0) {
			int deletedChar = ((MBDefinition.TRUNCATE_ALLOWED_WIDTH_DIFFERENCE - widthDifference)
					/ MBDefinition.TRUNCATE_APPROXIMATE_PIXEL_PER_CHARACTER) + MBDefinition.TRUNCATE_NUMBER_OF_REPLACE_CHARACTER;
			tmpStr = tmpStr.substring(0, tmpStr.length() - 1 - deletedChar);
			tmpStr = tmpStr + "...";
		}
		
		view.setText(tmpStr);
	}

	/**
	 * Returns true when the country code, compared ignoring case, is in the street-name-first
	 * resource array. A null code gives false, so the house-number-first format is used.
	 */
	private boolean checkAddressFormat(String countryCode) {
		boolean isStreetNameFirst = false;
		
		String[] strFirstCountries = getResources().getStringArray(R.array.street_name_first_country_code);
        if (countryCode != null) {
            for (int i = 0; i < strFirstCountries.length; i++) {
                if (countryCode.equalsIgnoreCase(strFirstCountries[i])) {
                    isStreetNameFirst = true; break;
                }
            }
        }
        
        return isStreetNameFirst;
	}
	
}
