/*
 * Runs the three-tab main screen (booking, tracking, settings) by swapping fragments in one
 * container, and tracks the current tab in mCurrentTab and a small push count in mBackStackStatus.
 * On start it registers one local receiver for six GCM events, makes sure a GCM id exists and
 * sends a RegDevRequest. A successful reply marks the user logged in, shows the booking view,
 * stores the login time and starts loginChecker, which calls GCMRegistrar.register again whenever
 * that stored time has expired. GetMBParamTask copies server parameters into MBConfig, throttled
 * by a stored last-check time. Request failures show at most one alert at a time, guarded by
 * haveAlert.
 */
package digital.dispatch.mobilebooker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.BindString;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gcm.GCMRegistrar;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.UI.BookingFragment;
import digital.dispatch.mobilebooker.UI.SettingFragment;
import digital.dispatch.mobilebooker.UI.TrackingFragment;
import digital.dispatch.mobilebooker.UI.payment.CreditCardListActivity;
import digital.dispatch.mobilebooker.UI.payment.PaymentActivity;
import digital.dispatch.mobilebooker.Util.Constants;
import digital.dispatch.mobilebooker.Util.Installation;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.mobilebooker.Util.Utilities;
import digital.dispatch.soaplibraryv2.requests.GetMBParamRequest;
import digital.dispatch.soaplibraryv2.requests.RegDevRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.GetMBParamResponse;
import digital.dispatch.soaplibraryv2.responses.MGParam;
import digital.dispatch.soaplibraryv2.responses.RegDevResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the listener for its own RegDevRequest, so onResponseReady, onErrorResponse, onError
 * and onProgressUpdate below are the callbacks for registerDevice.
 */
public class MainActivity extends FragmentActivity implements RegDevRequest.IRegDevResponseListener,
        Request.IRequestTimerListener {
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Built with no arguments while the activity is constructed on the main thread, so
     * loginChecker's reposts run there.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in only by enableSwitchToBooking when mBackStackStatus is 1, together with
     * mSwitchToBooking, so the booking screen can pick the trip id up later.
     */
    public int mBookID = 0;
    /**
     * onActivityResult hands booking results to this field and throws if it is null, so whatever
     * starts those requests must set it first; enableSwitchToBooking also needs it when
     * mBackStackStatus is 2.
     */
    public ifBookingData iBD;
    /**
     * Receives PAYMENT_REQUEST results in onActivityResult, which throws if this is still null at
     * that point.
     */
    public ifTrackingData iTD;
    public ifSettingData iSD;
    /**
     * Created in onCreate and also handed to the application object, so onResume can reach the
     * same handler through the app.
     */
    public DatabaseHandler mDataHandler;
    private MBCreditCardDBHandling mMBCreditCardDBHandling;
    @Bind(R.id.btn_new_booking)
    Button btnNewBooking;
    @Bind(R.id.btn_track_booking)
    Button btnTrack;
    @Bind(R.id.btn_setting)
    Button btnSetting;

    @BindColor(R.color.WhiteSmoke)
    int colorWhiteSmoke;
    @BindColor(R.color.Gray)
    int colorGray;

    @BindString(R.string.version)
    String strVersion;

    /**
     * Starts true, is cleared in onPause and set again in onResume. The error handlers show alerts
     * only while it is true, and onResume runs the late-trip check only when it was false, so the
     * very first resume skips that check.
     */
    public boolean isForeGround = true;
    /**
     * Zero means unset; getQueryServerInterval reads zero as ten minutes elapsed.
     */
    private long queryServerTime;

    /**
     * Active only between onStart and onStop, where it is registered and unregistered. Each intent
     * is matched with filterEquals against a bare intent of each GCM action name, so only the
     * action string decides the branch.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.v(TAG, "GCM intent received");
            // Lets any dialog raised below appear over the lock screen and switch the display on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            final String newMessage = intent.getExtras().getString("message");
            // -1 is the default when no notification id came with the event, and the dialog button
            // checks for it before cancelling.
            final int gcmID = intent.getIntExtra("gcmID", -1);

            // payment request from dispatch, create additional intent to go to
            // PaymentActivity
            if (intent.getStringExtra("eID").equalsIgnoreCase("97")) {
                // Opens PaymentActivity with the tID extra passed on as trID. The check runs
                // before the action dispatch below, so it applies whatever GCM action carried the
                // intent.
                String tid = intent.getStringExtra("tID");
                Intent i = new Intent(context, PaymentActivity.class);
                i.putExtra("trID", tid);
                MainActivity.this.startActivity(i);
            }

            if (intent.filterEquals(new Intent(CommonUtilities.gcmType.register.toString()))) {
                // A fresh registration id now exists, so the device is registered with the server
                // right away through registerDevice.
                String regId = GCMRegistrar.getRegistrationId(MobileBookerApp.getContext());
                Logger.v(TAG, "GCM Registered: " + regId.substring(0, 20) + "...");
                registerDevice();
            } else if (intent.filterEquals(new Intent(CommonUtilities.gcmType.unregister.toString()))) {
                Logger.v(TAG, "GCM Unregistered");
            } else if (intent.filterEquals(new Intent(CommonUtilities.gcmType.message.toString()))) {
                Logger.v(TAG, "GCM message - " + newMessage);
                // The dialog appears only when the event carries message text and checkLateTrip
                // returns false for this gcmID.
                if (newMessage != null && !CommonUtilities.checkLateTrip(MainActivity.this, mDataHandler, gcmID)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.gcm)
                            .setMessage(newMessage).setCancelable(false)
                            .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing OK also removes the matching system notification,
                                    // so the user isn't left with a stale one after reading the
                                    // message in the app.
                                    NotificationManager notificationManager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (gcmID != -1) {
                                        notificationManager.cancel(gcmID);
                                    }
                                }
                            }).show();
                }
            } else if (intent.filterEquals(new Intent(CommonUtilities.gcmType.deletedMsg.toString()))) {
                Logger.v(TAG, "GCM Deleted Msg");
            } else if (intent.filterEquals(new Intent(CommonUtilities.gcmType.error.toString()))) {
                Logger.v(TAG, "GCM Error");
            } else if (intent.filterEquals(new Intent(CommonUtilities.gcmType.recoverableError.toString()))) {
                Logger.v(TAG, "GCM Recoverable Error");
            }
        }
    };
    /**
     * Reschedules itself on handler for as long as a login time is stored. A login that is still
     * valid waits out the remaining time. An expired login, or one stamped in the future, calls
     * GCMRegistrar.register and waits one full LOGIN_EXPIRE_TIME.
     */
    public Runnable loginChecker = new Runnable() {

        @Override
        public void run() {
            Logger.d(TAG, "loginChecker, checking time elapsed since last login...");

            // 0 means never logged in before
            long lastLoginTimeStamp = UserConfig.lastLoginTime(MainActivity.this);
            // The chain stops here without reposting; only scheduleLoginChecker after a successful
            // RegDev reply starts it again.
            if (lastLoginTimeStamp == 0) {
                Logger.d(TAG, "never logged in, wait for first time manual login");
            } else {
                long currentTimeStamp = System.currentTimeMillis();
                long timeElapsed = currentTimeStamp - lastLoginTimeStamp;
                Logger.v(TAG, "last login: " + lastLoginTimeStamp + ", current time: " + currentTimeStamp);

                // log in again once 2 hours have elapsed
                if (timeElapsed <= Constants.LOGIN_EXPIRE_TIME && timeElapsed >= 0) {
                    // The remaining validity of the login. If LOGIN_EXPIRE_TIME were 7,200,000 ms
                    // and 1,800,000 ms had passed, the next check would come 5,400,000 ms later.
                    // The timeElapsed >= 0 test sends a timestamp later than now (clock moved
                    // back) to the expired branch.
                    long nextLogin = Constants.LOGIN_EXPIRE_TIME - (currentTimeStamp - lastLoginTimeStamp);
                    Logger.v(TAG,
                            "last login still valid, next login scheduled at: " + nextLogin);
                    handler.postDelayed(loginChecker, nextLogin);
                } else {
                    Logger.v(TAG, "last login expired, login now");
                    // While the receiver is registered, the resulting register event leads to
                    // registerDevice and, on success, a new login time.
                    GCMRegistrar.register(getApplicationContext(), FlavorConfig.SENDER_ID);
                    handler.postDelayed(loginChecker, Constants.LOGIN_EXPIRE_TIME);
                }
            }
        }
    };
    /**
     * Counts tab pushes made while leaving the booking tab and runs from 0 to 2. backStackPush
     * raises it, backStackPop lowers it, and it is saved and restored with the instance state.
     */
    private int mBackStackStatus = 0;
    /**
     * Null until onCreate adds the first fragment or onRestoreInstanceState sets it;
     * tabPressedAction and the RegDev error handlers treat null as having no tab yet.
     */
    private String mCurrentTab = null;
    /**
     * Set true by a successful RegDev reply and false by either RegDev failure callback; read
     * through checkIsLogin.
     */
    private boolean isLogin = false;
    /**
     * Keeps more than one error alert from stacking. It is set when an alert is shown and cleared
     * only by alertOffListener.
     */
    private boolean haveAlert = false;
    /**
     * Read-and-clear flag: enableSwitchToTracking sets it, and isSwitchToTracking or
     * switchToTrackingView clears it.
     */
    private boolean mSwitchToTracking = false;
    private boolean mSwitchToBooking = false;
    /**
     * True after the last parameter fetch failed and false after a successful one;
     * alertOffListener reads it.
     */
    private boolean noParamRes = false;
    /**
     * Shared OK handler for the error alerts. If parameters failed to load and MBConfig has no
     * base rate (-1), it calls onBackPressed, which leaves the screen when nothing is on the back
     * stack. It always clears haveAlert so later alerts can show.
     */
    private DialogInterface.OnClickListener alertOffListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (noParamRes && MBConfig.baseRate(MainActivity.this) == -1) {
                MainActivity.this.onBackPressed();
            }
            haveAlert = false;
        }
    };

    /**
     * Butter Knife wires this to the three tab buttons, and each id is mapped to its tab constant
     * for tabPressedAction.
     */
    @OnClick({R.id.btn_new_booking, R.id.btn_track_booking, R.id.btn_setting})
    void tabOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_booking:
                tabPressedAction(MBDefinition.MB_TAB_BOOK);
                break;
            case R.id.btn_track_booking:
                tabPressedAction(MBDefinition.MB_TAB_TRACK);
                break;
            case R.id.btn_setting:
                tabPressedAction(MBDefinition.MB_TAB_SETTING);
                break;
        }
    }

    /**
     * The database is set up before anything else because the receiver and onResume use it.
     * ButterKnife.bind must follow setContentView so the buttons exist. A first fragment is added
     * only when there is no saved state, because the fragment manager restores the previous
     * fragments otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        mDataHandler = new DatabaseHandler(this);
        mMBCreditCardDBHandling = new MBCreditCardDBHandling(mDataHandler);
        MobileBookerApp.getInstance().setDatabase(mDataHandler);
        resetQueryServerTime();

        setContentView(R.layout.page_main);
        ButterKnife.bind(this);

        // take care of GCM
        Utilities.checkNotNull(FlavorConfig.SENDER_ID, "SENDER_ID");
        // verify if the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
        // verify if the manifest contains the proper permissions.
        GCMRegistrar.checkManifest(this);

        String sharedPrefName = "mobile_booker";
        SharedPreferences sharedPref = getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // The REGISTER_DONE flag in the private "mobile_booker" preferences picks the starting
        // tab: booking when verified, settings otherwise.
        boolean alreadyVerify = sharedPref.getBoolean(MBDefinition.REGISTER_DONE, false);

        if (savedInstanceState == null) {
            if (alreadyVerify) {
                Fragment newFragment = BookingFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.simple_fragment, newFragment, MBDefinition.MB_FGMT_TAG_NEW_BOOK).commit();

                switchTab(MBDefinition.MB_TAB_BOOK);
                mCurrentTab = MBDefinition.MB_TAB_BOOK;
            } else {
                // notify the user that the app is verified before use
                if (isUserAccountSet()) {
                    // Shown only when name and phone are already filled in but the account isn't
                    // verified, so a brand-new user doesn't get it.
                    Toast.makeText(this,
                            getString(R.string.need_to_verify_before_book),
                            Toast.LENGTH_LONG).show();
                }
                Fragment newFragment = SettingFragment.newInstance();

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.simple_fragment, newFragment, MBDefinition.MB_FGMT_TAG_SETTING).commit();

                switchTab(MBDefinition.MB_TAB_SETTING);
                mCurrentTab = MBDefinition.MB_TAB_SETTING;
            }
        }

        // getParam stamps the check time even when offline, so the checkParamTime call in the
        // onStart that follows finds the stamp fresh and doesn't fetch a second time.
        getParam();
    }

    /**
     * The receivers are registered before any GCM registration is started, so a register event
     * produced by that call is not missed. A user with no stored GCM id registers first, and the
     * registered event then calls registerDevice. Otherwise the RegDevRequest is sent directly.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");

        checkParamTime();

        registerGCMListners();

        String gcmId = Utilities.getGCMId();
        if (gcmId == null || gcmId.isEmpty()) {
            Logger.v(TAG, "first time user - registering GCM ID...");
            GCMRegistrar.register(this, FlavorConfig.SENDER_ID);
        } else {
            Logger.v(TAG, "already have GCM ID, checking register status...");
            registerDevice();
        }

        // EULA check before use app, 1st time only
        new SimpleEula(this).show();
    }

    private void registerGCMListners() {
        // One receiver instance serves all six action filters, so the single unregisterReceiver
        // call in onStop removes it from every one.
        LocalBroadcastManager locBCManager = LocalBroadcastManager.getInstance(this);
        locBCManager.registerReceiver(
                mHandleMessageReceiver, new IntentFilter(CommonUtilities.gcmType.deletedMsg.toString()));
        locBCManager.registerReceiver(
                mHandleMessageReceiver, new IntentFilter(CommonUtilities.gcmType.message.toString()));
        locBCManager.registerReceiver(
                mHandleMessageReceiver, new IntentFilter(CommonUtilities.gcmType.register.toString()));
        locBCManager.registerReceiver(
                mHandleMessageReceiver, new IntentFilter(CommonUtilities.gcmType.unregister.toString()));
        locBCManager.registerReceiver(
                mHandleMessageReceiver, new IntentFilter(CommonUtilities.gcmType.recoverableError.toString()));
        locBCManager.registerReceiver(
                mHandleMessageReceiver, new IntentFilter(CommonUtilities.gcmType.error.toString()));
    }


    /**
     * Runs the check at once on the calling thread; loginChecker then keeps itself going through
     * handler.
     */
    public void scheduleLoginChecker() {
        // Clears any pending run before starting a new chain. run() reposts itself while a login
        // time is stored, so without this each successful registration would add another chain
        // of checks.
        handler.removeCallbacks(loginChecker);
        loginChecker.run();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
        // Stops the login chain while the screen is hidden. It restarts only after the next
        // successful RegDev reply, which onStart's registerDevice can produce.
        handler.removeCallbacks(loginChecker);
        if (LocalBroadcastManager.getInstance(this) != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandleMessageReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume because isForeGround starts true, so the late-trip check
        // runs only when coming back from onPause.
        if (!isForeGround) {
            Logger.d(TAG, "onResume, isLogin: " + isLogin);
            isForeGround = true;

            MobileBookerApp app = (MobileBookerApp) getApplication();
            DatabaseHandler mDb = app.getDatabase();
            // Falls back to a new DatabaseHandler when the application no longer holds one.
            if (mDb == null) {
                mDb = new DatabaseHandler(this);
            }

            CommonUtilities.checkLateTrip(MainActivity.this, mDb, -1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isForeGround = false;
        Logger.d(TAG, "onPause, isLogin: " + isLogin);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.v(TAG, "MainAct:onDestroy");
        // Passes the application context to GCMRegistrar's own teardown.
        GCMRegistrar.onDestroy(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // Goes through backStackPop so the tab highlight and push count change before the
        // framework pops or finishes.
        backStackPop();
    }

    // fetch params now unless the last check is within paramTime (and not in the future)
    private void checkParamTime() {
        // The resource value is compared against currentTimeMillis, so it is read as milliseconds;
        // Long.parseLong throws if it isn't a plain number. With paramTime 3,600,000 and a last
        // check 1,000,000 ms ago, the test below is false and the log shows 2,600,000 ms left. A
        // stored time later than now also forces a fetch.
        long paramTime = Long.parseLong(getResources().getString(R.string.get_param_time));
        long lastCheckParam = UserConfig.lastCheckParamTime(this);
        if (lastCheckParam < System.currentTimeMillis() - paramTime || lastCheckParam > System.currentTimeMillis()) {
            getParam();
            Logger.v(TAG, "getParam now");
            return;
        }
        Logger.v(TAG, "getParam later: " + (paramTime - System.currentTimeMillis() + lastCheckParam));
    }

    /**
     * Returns true whenever an account number is stored and the account mode is not
     * ACC_NO_ACCOUNT. Otherwise it returns true only when at least one credit card is stored and
     * card payment is enabled.
     */
    private boolean checkPaymentRegistered() {
        if ((UserAccount.accountNum(this).equalsIgnoreCase("")) || (MBConfig.useAccountPassword(this) == MBDefinition.ACC_NO_ACCOUNT)) {
            if (mMBCreditCardDBHandling != null) {
                List<MBCreditCard> cardList = mMBCreditCardDBHandling.getAllCreditCards();
                if (cardList.size() <= 0 || !(MBConfig.ccPayEnable(this))) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * On Honeycomb and later, the thread-pool executor keeps this task from queuing behind other
     * AsyncTasks on the default serial executor. The check time is stamped even without a
     * connection, so an offline start doesn't retry until get_param_time has passed.
     */
    @SuppressLint("NewApi")
    private void getParam() {
        if (MobileBookerApp.isInternetConnected()) {
            // get AsyncTask working in background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new GetMBParamTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new GetMBParamTask().execute();
            }
        }
        UserConfig.setLastCheckParam(this, System.currentTimeMillis());
    }

    /**
     * send RegDevRequest, expect a RegDevResponse
     */
    public void registerDevice() {
        // Without a GCM id it only asks GCM for one, and the registered event calls this method
        // again. With an id, a request is sent only when name and phone are set and REGISTER_DONE
        // is stored. In every other case no callback follows, so isLogin keeps its old value.
        Logger.d(TAG, "registering device...");
        String gcmId = Utilities.getGCMId();
        if (Utilities.checkStringIsEmpty(gcmId)) {
            Logger.v(TAG, "no GCM ID yet!! Abort register device");
            GCMRegistrar.register(this, FlavorConfig.SENDER_ID);
        } else {
            // This activity serves as both the response listener and the timer listener.
            RegDevRequest rdReq = new RegDevRequest(this, this);

            String sharedPrefName = "mobile_booker";
            SharedPreferences sharedPref = getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
            boolean alreadyVerify = sharedPref.getBoolean(MBDefinition.REGISTER_DONE, false);

            boolean userAccountSet = isUserAccountSet();
            Logger.d(TAG, "userAccountSet: " + userAccountSet
                    + ", GCMId: " + gcmId.substring(0, 20) + "..."
                    + ", alreadyVerify: " + alreadyVerify);

            if (userAccountSet && !Utilities.checkStringIsEmpty(gcmId) && alreadyVerify) {
                // Stays empty if the package lookup throws, and is sent that way.
                String versionName = "";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                    Logger.e(TAG, e.toString());
                }
                Toast.makeText(getApplicationContext(), R.string.reg_device_start, Toast.LENGTH_SHORT).show();
                rdReq.setToken(gcmId);

                rdReq.setPhoneNum(UserAccount.phoneNum(getApplicationContext()));
                rdReq.setName(UserAccount.userName(getApplicationContext()));
                // Take care of languages, change language here if after UI
                // language is changed
                if (Locale.getDefault().getLanguage().compareToIgnoreCase("de") == 0) {
                    // Only German and French get their own locale; any other device language is
                    // sent as en-US.
                    rdReq.setLocale("de-DE");
                } else if (Locale.getDefault().getLanguage().compareToIgnoreCase("fr") == 0) {
                    rdReq.setLocale("fr-FR");
                } else {
                    rdReq.setLocale("en-US");
                }
                rdReq.setVersion(versionName);
                rdReq.setProtocol(MBDefinition.PROTOCOL);
                rdReq.setHardwareID(Installation.id(this));
                // Built from the OS release string, for example "Android 4.4.2".
                rdReq.settype("Android " + Build.VERSION.RELEASE);
                // TODO when implement sms verification!!!
                rdReq.setSmsverify("N");

                // check for internet connection
                if (!MobileBookerApp.isInternetConnected()) {
                    // Offline, a toast replaces the request, so none of the response callbacks
                    // run.
                    Toast.makeText(this, getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
                } else {
                    Logger.d(TAG, "sending RegDevRequest");
                    // The result arrives through onResponseReady, onErrorResponse or onError
                    // below.
                    rdReq.sendRequest("http://soap.service.example/",
                            "https://mb.booking.example:7443/service.asmx?wsdl");
                }
            }
        }
    }

    /**
     * returns true the first time this app version runs, and marks it as seen
     */
    private boolean isNewVersion() {
        // The flag key joins the version string resource with versionName, so each installed
        // version gets its own flag in the default preferences, and a missing key reads as new. If
        // the lookup fails, versionNum stays empty and every such run shares one key.
        String versionNum = "";
        PackageInfo pi;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            versionNum = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionKey = strVersion + versionNum;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean isNewVersion = prefs.getBoolean(versionKey, true);
        if (isNewVersion) {
            Logger.d(TAG, "this is new version: " + versionNum);
            // mark this version as read
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(versionKey, false);
            editor.apply();
        } else {
            Logger.d(TAG, "this is old version: " + versionNum);
            return false;
        }
        return true;
    }

    /**********************************************
     * Implementing RegDevRequest, IRegDevResponseListener
     **********************************************/
    @Override
    public void onResponseReady(RegDevResponse response) {
        // The login time is stored before scheduleLoginChecker, so the checker sees a fresh
        // timestamp and waits the full period instead of registering again at once.
        isLogin = true;
        switchToBookView();

        Toast.makeText(getApplicationContext(), R.string.reg_device_success, Toast.LENGTH_SHORT).show();
        // mark the login data member
        UserConfig.setLastLogin(this, System.currentTimeMillis());
        scheduleLoginChecker();
        // check payment
        boolean isFirstTimeLogin = UserConfig.isFirstTimeLogin(this);
        // The first-login flag is cleared once, right after it is read.
        if (isFirstTimeLogin) {
            Logger.d(TAG, "is first time after install");
            UserConfig.setFirstTimeLogin(this, false);
        }
        // Called even when isFirstTimeLogin is already true, so this version is also marked as
        // seen on the first login and the card prompt doesn't come back on the next login with the
        // same version.
        boolean isNewVersion = isNewVersion();
        if (isFirstTimeLogin || isNewVersion) {
            // The prompt appears only when card payment is enabled and checkPaymentRegistered
            // finds no account or card. Yes opens CreditCardListActivity, and No just closes the
            // dialog.
            if (MBConfig.ccPayEnable(this) && !checkPaymentRegistered()) {
                final MainActivity activity = this;

                // ask user to register a credit card
                new AlertDialog.Builder(this)
                        .setTitle(R.string.payment)
                        .setMessage(R.string.ask_register_cc)
                        .setCancelable(false)
                        .setPositiveButton(R.string.cancel_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                Intent creditCardListIntent = new Intent(activity,
                                        CreditCardListActivity.class);
                                startActivity(creditCardListIntent);
                            }
                        })
                        .setNegativeButton(R.string.cancel_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Reached when the server answered with an error. No alert is shown while the screen is in the
     * background, before any tab exists, on the tracking tab, or while another alert is up;
     * isLogin is cleared in every case.
     */
    @Override
    public void onErrorResponse(ResponseWrapper rWrapper) {
        Logger.v(TAG, "RegDev: ResponseError - "
                + rWrapper.getErrorString());
        isLogin = false;
        // don't post alert if there's one alert on the screen, no tab yet or on track tab
        if (!isForeGround || mCurrentTab == null || mCurrentTab.equalsIgnoreCase(MBDefinition.MB_TAB_TRACK) || haveAlert) {
            return;
        }
        haveAlert = true;

        new AlertDialog.Builder(this)
                .setTitle(R.string.err_error_response)
                .setMessage(R.string.err_msg_reg_device).setCancelable(false)
                .setPositiveButton(R.string.positive_button, alertOffListener)
                .show();
    }

    /**
     * Reached when no usable reply came back. The same four cases suppress the alert as in
     * onErrorResponse.
     */
    @Override
    public void onError() {
        Logger.v(TAG, "RegDev: Error");
        isLogin = false;

        // don't post alert if there's one alert on the screen, no tab yet or on track tab
        if (!isForeGround || mCurrentTab == null || mCurrentTab.equalsIgnoreCase(MBDefinition.MB_TAB_TRACK) || haveAlert) {
            return;
        }

        haveAlert = true;

        // The connection check picks the message: a network that is up points at the server not
        // answering, and no network points at the device being offline.
        if (checkConnection()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.err_no_response_error)
                    .setMessage(R.string.err_msg_no_response)
                    .setCancelable(false)
                    .setPositiveButton(R.string.positive_button, alertOffListener)
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.err_no_response_error)
                    .setMessage(R.string.err_msg_no_internet)
                    .setCancelable(false)
                    .setPositiveButton(R.string.positive_button, alertOffListener)
                    .show();
        }
    }

    /**
     * RegDevRequest progress is not shown anywhere.
     */
    @Override
    public void onProgressUpdate(int progress) {
        // do nothing
    }

    /**********************************************
     * TabBar button listeners
     **********************************************/

    /**
     * add function to onTabClick
     *
     * @param tab tab clicked
     */
    public void tabPressedAction(String tab) {
        // Re-pressing the current tab does nothing. Leaving settings while unverified is blocked
        // with one of three notes: waiting for verification, details filled in but not verified,
        // or details missing. When no tab is set yet, the fragment is added without these checks.
        SharedPreferences sharedPref = getSharedPreferences("mobile_booker",
                Context.MODE_PRIVATE);
        boolean alreadyVerify = sharedPref.getBoolean(MBDefinition.REGISTER_DONE, false);
        boolean waitingVerify = sharedPref.getBoolean(MBDefinition.REGISTER_WAITING, false);

        // if not already on the tab
        if (mCurrentTab != null) {
            if (!mCurrentTab.equalsIgnoreCase(tab)) {
                // user need to add user info before enter booking ui, so don't allow
                if (mCurrentTab.equalsIgnoreCase(MBDefinition.MB_TAB_SETTING) && !alreadyVerify) {
                    if (waitingVerify) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.setup)
                                .setMessage(R.string.setting_instruction_verify)
                                .setCancelable(false)
                                .setPositiveButton(R.string.positive_button, null)
                                .show();
                    } else if (isUserAccountSet()) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.setup)
                                .setMessage(R.string.setting_verify_instruction)
                                .setCancelable(false)
                                .setPositiveButton(R.string.positive_button, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.setup)
                                .setMessage(R.string.setting_instruction)
                                .setCancelable(false)
                                .setPositiveButton(R.string.positive_button, null)
                                .show();
                    }
                } else {
                    addFragmentToStack(tab);
                }
            }

            // protection, don't let user cannot load any tab
        } else {
            addFragmentToStack(tab);
        }
    }

    /**
     * Marks the chosen tab with the selected background, icon and WhiteSmoke text, and greys the
     * other two. Any value other than track or book highlights settings.
     */
    private void switchTab(String type) {
        if (type.equalsIgnoreCase(MBDefinition.MB_TAB_TRACK)) {
            btnTrack.setBackgroundResource(R.drawable.menu_tab_selected);
            btnNewBooking.setBackgroundResource(android.R.color.transparent);
            btnSetting.setBackgroundResource(android.R.color.transparent);

            btnTrack.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.trackbooking_tab_selected, 0, 0);
            btnNewBooking.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.newbooking_tab_unselected, 0, 0);
            btnSetting.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.setting_tab_unselected, 0, 0);

            btnTrack.setTextColor(colorWhiteSmoke);
            btnNewBooking.setTextColor(colorGray);
            btnSetting.setTextColor(colorGray);
        } else if (type.equalsIgnoreCase(MBDefinition.MB_TAB_BOOK)) {
            btnTrack.setBackgroundResource(android.R.color.transparent);
            btnNewBooking.setBackgroundResource(R.drawable.menu_tab_selected);
            btnSetting.setBackgroundResource(android.R.color.transparent);

            btnTrack.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.trackbooking_tab_unselected, 0, 0);
            btnNewBooking.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.newbooking_tab_selected, 0, 0);
            btnSetting.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.setting_tab_unselected, 0, 0);

            btnTrack.setTextColor(colorGray);
            btnNewBooking.setTextColor(colorWhiteSmoke);
            btnSetting.setTextColor(colorGray);
        } else {
            btnTrack.setBackgroundResource(android.R.color.transparent);
            btnNewBooking.setBackgroundResource(android.R.color.transparent);
            btnSetting.setBackgroundResource(R.drawable.menu_tab_selected);

            btnTrack.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.trackbooking_tab_unselected, 0, 0);
            btnNewBooking.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.newbooking_tab_unselected, 0, 0);
            btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_tab_selected, 0, 0);

            btnTrack.setTextColor(colorGray);
            btnNewBooking.setTextColor(colorGray);
            btnSetting.setTextColor(colorWhiteSmoke);
        }
    }

    /**
     * Returns null when no fragment with the settings tag has been added yet.
     */
    public SettingFragment getSettingFragment() {
        return (SettingFragment) this.getSupportFragmentManager().findFragmentByTag(MBDefinition.MB_FGMT_TAG_SETTING);
    }

    private void addFragmentToStack(String type) {
        // There must already be a fragment in the container, because its class name is logged
        // before anything else runs.
        Fragment currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
        Logger.v(TAG, "currentFragement == " + currentFragment.getClass().getSimpleName());

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        // Settings and tracking record a push through backStackPush first, then detach the current
        // fragment and reattach the tagged one, creating it only the first time, so earlier
        // instances keep their state.
        if (type.equalsIgnoreCase(MBDefinition.MB_TAB_SETTING)) {
            backStackPush(type, ft);
            Fragment newFragment = this.getSupportFragmentManager().findFragmentByTag(MBDefinition.MB_FGMT_TAG_SETTING);
            if (newFragment == null) {
                newFragment = SettingFragment.newInstance();
                ft.detach(currentFragment);
                ft.add(R.id.simple_fragment, newFragment, MBDefinition.MB_FGMT_TAG_SETTING);
            } else {
                ft.detach(currentFragment);
                ft.attach(newFragment);
            }
        } else if (type.equalsIgnoreCase(MBDefinition.MB_TAB_BOOK)) {
            // click book when not on book tab and stack is not empty
            if (mBackStackStatus > 0) {
                // backStackPop commits its own detach and lets the framework pop the entry that
                // leaving the booking tab added; this transaction then commits the detach made
                // here as well.
                ft.detach(currentFragment);
                backStackPop();
            } else {
                Fragment newFragment = this.getSupportFragmentManager().findFragmentByTag(MBDefinition.MB_FGMT_TAG_NEW_BOOK);
                if (newFragment == null) {
                    newFragment = BookingFragment.newInstance();
                    ft.detach(currentFragment);
                    ft.add(R.id.simple_fragment, newFragment, MBDefinition.MB_FGMT_TAG_NEW_BOOK);
                } else {
                    ft.detach(currentFragment);
                    ft.attach(newFragment);
                }
                // Reached only when nothing was pushed. The booking fragment is reattached or
                // created in place, and the tab is marked here because no pop will do it.
                switchTab(MBDefinition.MB_TAB_BOOK);
                mCurrentTab = MBDefinition.MB_TAB_BOOK;
            }
        } else if (type.equalsIgnoreCase(MBDefinition.MB_TAB_TRACK)) {
            backStackPush(type, ft);
            Fragment newFragment = this.getSupportFragmentManager().findFragmentByTag(MBDefinition.MB_FGMT_TAG_TRACK);
            if (newFragment == null) {
                newFragment = TrackingFragment.newInstance();
                ft.detach(currentFragment);
                ft.add(R.id.simple_fragment, newFragment, MBDefinition.MB_FGMT_TAG_TRACK);
            } else {
                ft.detach(currentFragment);
                ft.attach(newFragment);
            }
        } else {
            Logger.e(TAG, "addFragmentToStack, unknown type " + type);
            // Any type other than the three tab constants stops the app here.
            throw new RuntimeException();
        }

        // A RegDev reply may switch to the booking tab after the screen has saved its state.
        ft.commitAllowingStateLoss();
    }

    /*********************************************
     * Return data from different activities
     *********************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is routed to the fragment field that handles it. Results other than
        // RESULT_OK are ignored, and a missing handler throws instead of dropping the data.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MBDefinition.ADDRESS_MAP_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.v(TAG, "onActivityResult == ADDRESS_MAP_REQUEST");
                if (iBD == null) {
                    Logger.e(TAG, "Get Map data, but no booking fragment available");
                    throw new RuntimeException();
                }

                iBD.handleBookMapData(data);
            }
        } else if (requestCode == MBDefinition.TIME_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.v(TAG, "onActivityResult == TIME_REQUEST");
                if (iBD == null) {
                    Logger.e(TAG, "Get time data, but no booking fragment available");
                    throw new RuntimeException();
                }
                iBD.handleTimeData(data);
            }
        } else if (requestCode == MBDefinition.ADDITIONAL_INFO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.v(TAG, "onActivityResult == ADDITIONAL_INFO_REQUEST");
                if (iBD == null) {
                    Logger.e(TAG, "Get additional info, but no booking fragment available");
                    throw new RuntimeException();
                }

                iBD.handleAdditionalInfoData(data);
            }
        } else if (requestCode == MBDefinition.PAYMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.v(TAG, "onActivityResult == PAYMENT_REQUEST");
                if (iTD == null) {
                    Logger.e(TAG, "Get cc/account info, but no tracking fragment available");
                    throw new RuntimeException();
                }

                iTD.handlePaymentData(data);
            }
        }
    }

    /*********************************************
     * Helper function to track page
     *********************************************/
    public boolean checkIsLogin() {
        // Reflects only the most recent RegDev outcome in this activity instance and starts false.
        return isLogin;
    }

    public boolean isUserAccountSet() {
        String phoneNum = UserAccount.phoneNum(getApplicationContext());
        String userName = UserAccount.userName(getApplicationContext());

        // Both the phone number and the user name must be non-empty.
        if (!Utilities.checkStringIsEmpty(phoneNum) && !Utilities.checkStringIsEmpty(userName)) {
            return true;
        }
        return false;
    }

    public boolean checkConnection() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Returns false when there is no active network or it isn't connected.
        NetworkInfo ni = conMan.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected())
            return false;
        else
            return true;
    }

    public void backStackPush(String type, FragmentTransaction ft) {
        // Only a move away from the booking tab counts. From booking with a count of 0, opening
        // tracking makes it 1 and adds a back stack entry; moving on to settings from tracking
        // adds nothing, so back still returns to booking. At 2 nothing more is pushed, and any
        // other value throws.
        if (mCurrentTab.compareToIgnoreCase(MBDefinition.MB_TAB_BOOK) == 0) {
            if (mBackStackStatus == 0) {
                mBackStackStatus++;
                if (ft.isAddToBackStackAllowed()) {
                    // The entry is named with the literal text "null"; the name plays no part in
                    // popping.
                    ft.addToBackStack("null");
                } else {
                    Logger.e(TAG, "backStackPush error");
                }
            } else if (mBackStackStatus == 1) {
                mBackStackStatus++;
                if (ft.isAddToBackStackAllowed()) {
                    ft.addToBackStack("null");
                } else {
                    Logger.e(TAG, "backStackPush error");
                }
            } else if (mBackStackStatus == 2) {
                Logger.e(TAG, "backStackPush error2");
            } else {
                // unknown status
                throw new RuntimeException();
            }
        }

        // The tab highlight and mCurrentTab change even when no entry was pushed.
        switchTab(type);
        mCurrentTab = type;
    }

    public void backStackPop() {
        // Its own detach is committed before the counter changes. When something was pushed, the
        // count drops by one and the booking tab is marked. super.onBackPressed then pops the
        // framework back stack, or finishes the activity when that stack is empty, for example
        // when back is pressed on booking with a count of 0.
        if (mBackStackStatus < 0) {
            throw new RuntimeException();
        }

        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        Fragment currentFragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.simple_fragment);
        ft.detach(currentFragment);
        ft.commit();

        if (mBackStackStatus > 0) {
            mBackStackStatus--;
            switchTab(MBDefinition.MB_TAB_BOOK);
            mCurrentTab = MBDefinition.MB_TAB_BOOK;
        }

        // let the framework pop the back stack
        super.onBackPressed();
    }

    public void switchToBookView() {
        // Does nothing while a pushed tab is showing. At 0 the booking fragment is reattached
        // through addFragmentToStack.
        if (mBackStackStatus == 0) {
            addFragmentToStack(MBDefinition.MB_TAB_BOOK);
        }
    }

    public void switchToTrackingView() {
        // At 0 the flag is cleared and tracking is pushed over booking, so back returns to
        // booking.
        if (mBackStackStatus == 0) {
            Logger.d(TAG, "switching to track");
            mSwitchToTracking = false;
            addFragmentToStack(MBDefinition.MB_TAB_TRACK);
        }else {
            Logger.e(TAG,"should not come here");
        }
    }

    /**
     * Enable on Back Press to switch
     *
     * @param id booking id
     */
    public void enableSwitchToBooking(int id) {
        // At 2 the booking fragment handles the new trip at once through iBD. At 1 the id is kept
        // with mSwitchToBooking for later pickup through isSwitchToBooking. Any other count, 0
        // included, throws.
        if (mBackStackStatus == 2) {
            if (iBD == null) {
                Logger.e(TAG, "iBD is null??");
                throw new RuntimeException();
            }

            iBD.handleNewBooking(id);
        } else if (mBackStackStatus == 1) {
            mSwitchToBooking = true;
            mBookID = id;
        } else {
            Logger.e(TAG, "unknown mBackStackStatus");
            throw new RuntimeException();
        }
    }

    public boolean isSwitchToBooking() {
        // Read-once: returns the flag and resets it, so a second call returns false until
        // enableSwitchToBooking sets it again.
        boolean tTmp = mSwitchToBooking;
        mSwitchToBooking = false;
        return tTmp;
    }

    public void enableSwitchToTracking() {
        mSwitchToTracking = true;
    }

    public boolean isSwitchToTracking() {
        // Read-once like isSwitchToBooking; switchToTrackingView clears the same flag.
        boolean bTmp = mSwitchToTracking;
        mSwitchToTracking = false;
        return bTmp;
    }

    public void setQueryServerTime() {
        Calendar cldr = Calendar.getInstance();
        // Stamps the current wall-clock time in milliseconds; getQueryServerInterval measures from
        // this.
        queryServerTime = cldr.getTimeInMillis();
    }

    public void resetQueryServerTime() {
        queryServerTime = 0;
    }

    public long getQueryServerInterval() {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        long timeInterval;
        Logger.v(TAG, "currentTime = " + currentTime + " qST="+ queryServerTime);
        // Set 30,000 ms ago, it returns 30,000. After resetQueryServerTime or on a new activity,
        // it returns 600,000, the ten-minute default.
        if (queryServerTime == 0)
            timeInterval = 10 * 60 * 1000;
        else
            timeInterval  = (currentTime - queryServerTime);

        Logger.v(TAG, "interval = " + timeInterval);

        return timeInterval;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // outState['android:support:fragments'] holds the fragments' saved state
        outState.remove("andriod:support:fragments");
        // These two keys are what onRestoreInstanceState reads back to rebuild the tab bar and the
        // push count.
        outState.putString("CurrentTab", mCurrentTab);
        outState.putInt("BackStackStatus", mBackStackStatus);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onStart once the framework has restored the fragments, and re-applies the
        // highlight and push count saved in onSaveInstanceState.
        super.onRestoreInstanceState(savedInstanceState);
        int statusInt = savedInstanceState.getInt("BackStackStatus");
        String curTab = savedInstanceState.getString("CurrentTab");
        switchTab(curTab);
        mCurrentTab = curTab;
        mBackStackStatus = statusInt;
        Logger.v(TAG, "Current Tab: " + curTab + ", status: " + statusInt);
    }

    /*********************************************
     * Fetches MB params in the background
     *********************************************/
    private class GetMBParamTask extends AsyncTask<String, Integer, Void> implements GetMBParamRequest.IMGParamResponseListener, Request.IRequestTimerListener {

        /**
         * Created inside doInBackground with this task as both its response and timer listener.
         * Success copies every parameter into MBConfig, and failure raises the shared alert.
         */
        GetMBParamRequest gMBpReq;

        @Override
        protected Void doInBackground(String... params) {

            gMBpReq = new GetMBParamRequest(this, this);
            gMBpReq.setSysID(MBDefinition.SYSTEM_ID);
            gMBpReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
            gMBpReq.sendRequest("http://soap.service.example/",
                    "https://mb.booking.example:7443/service.asmx?wsdl");

            return null;
        }

        @Override
        public void onProgressUpdate(int progress) {
            // do nothing
        }

        @Override
        public void onResponseReady(GetMBParamResponse response) {
            // Clearing the flag here means a later alertOffListener press no longer closes the
            // screen, even if base rate is still -1.
            noParamRes = false;
            MGParam paramList = response.GetParams();

            MBConfig.setBaseRate(MainActivity.this, paramList.getBaseRate());
            MBConfig.setRatePerDist(MainActivity.this, paramList.getRatePerDistance());

            MBConfig.setUseAccPassword(MainActivity.this, paramList.getUseAccPW());
            MBConfig.setCCPayEnable(MainActivity.this, paramList.getCCPaymentEnabled());
            MBConfig.setDropOffMandatory(MainActivity.this, paramList.getDropOffMand());
            MBConfig.setSendMsgToDriver(MainActivity.this, paramList.getMsgToDriver());
            MBConfig.setMultiBookAllow(MainActivity.this, paramList.getMultiBookAllowed());
            MBConfig.setSameLocBookAllow(MainActivity.this, paramList.getSameLocBookAllowed());
            MBConfig.setPaymentTimeOut(MainActivity.this, paramList.getPaymentTimeOut());
            MBConfig.setTip1Btn(MainActivity.this, paramList.getTip1Btn());
            MBConfig.setMultiPayAllow(MainActivity.this, paramList.getMultiPayAllowed());
            MBConfig.setMandatoryCC(MainActivity.this, paramList.getMandatoryCC());
            MBConfig.setASAPOnly(MainActivity.this,paramList.isAsap_only());
            MBConfig.setGeofencing(MainActivity.this, paramList.isGeofence());
            MBConfig.setPassengerInitPay(MainActivity.this, paramList.isPassengerInitPay());
        }

        @Override
        public void onErrorResponse(String errorString) {
            // Alerts only while in the foreground with no other alert up. noParamRes is set only
            // along with the alert, and the error is logged in every case.
            if (isForeGround && !haveAlert) {
                haveAlert = true;
                noParamRes = true;
                new AlertDialog.Builder(MainActivity.this)

                        .setTitle(R.string.err_error_response)
                        .setMessage(R.string.err_msg_get_param)
                        .setCancelable(false)
                        .setPositiveButton(R.string.positive_button, alertOffListener)
                        .show();
            }
            Logger.v(TAG, "error response: " + errorString);
        }

        @Override
        public void onError() {
            // Same guard as onErrorResponse, with the no-response title.
            if (isForeGround && !haveAlert) {
                haveAlert = true;
                noParamRes = true;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.err_no_response_error)
                        .setMessage(R.string.err_msg_get_param)
                        .setCancelable(false)
                        .setPositiveButton(R.string.positive_button, alertOffListener)
                        .show();
            }
            Logger.v(TAG, "no response");
        }



    }

    /*********************************************
     * current alive fragment used in onActivityResult()
     *********************************************/
    // use to know which fragment current alive and how to respond to
    // onActivityResult
    public interface ifBookingData {
        /**
         * Implemented by the booking screen to receive map, time and additional-info results from
         * onActivityResult, and a new trip id from enableSwitchToBooking.
         */
        void handleBookMapData(Intent data);

        void handleTimeData(Intent data);

        void handleAdditionalInfoData(Intent data);

        void handleNewBooking(int tripID);
    }

    // same thing
    public interface ifTrackingData {
        /**
         * Implemented by the tracking screen to receive PAYMENT_REQUEST results.
         */
        void handlePaymentData(Intent data);
    }

    /**
     * Handler type held in iSD for user info results.
     */
    public interface ifSettingData {
        void handleUserInfoData(Intent data);
    }
}
