/*
 * Runs the payment screen for one booked trip, where the user enters a fare, picks a tip and pays
 * either from a registered account or with a stored credit card. onCreate wires the widgets and
 * the tip and payment radio groups. onResume loads the cards, picks the default payment method and
 * installs the cents-style text watchers. Every change to fare, tip or tip mode goes through
 * setTotalAmount, which writes the total label and finalTipAmount. The pay button confirms the
 * amount, optionally checks a PIN, then runs GetVersionTask, whose successful response starts
 * PayByAccountTask or PayByCreditCardTask; approval marks the booking paid and closes the screen.
 */
package digital.dispatch.mobilebooker.UI.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBBooking;
import digital.dispatch.mbsqldatabasev2.MBBookingJobDBHandling;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UI.map.BookingMapActivity;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.UserConfig;
import digital.dispatch.mobilebooker.Util.Installation;
import digital.dispatch.mobilebooker.Util.Logger;
import digital.dispatch.mobilebooker.Util.PIN;
import digital.dispatch.soaplibraryv2.requests.GetVersionRequest;
import digital.dispatch.soaplibraryv2.requests.PayByAccountRequest;
import digital.dispatch.soaplibraryv2.requests.PayByTokenRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.GetVersionResponse;
import digital.dispatch.soaplibraryv2.responses.PayByAccountResponse;
import digital.dispatch.soaplibraryv2.responses.PayByTokenResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the tip spinner's item listener, so spinner selections update tipPercentage and the
 * total through onItemSelected.
 */
public class PaymentActivity extends Activity implements AdapterView.OnItemSelectedListener{

    private static String TAG = "PAYMENT Activity";
    /**
     * The total label holds exactly this text when nothing payable is entered, and the pay button
     * refuses to pay while it does.
     */
    private static String DEFAULT_TOTAL = "0.00";
    private Context context;
    private payListener payBtnListener;
    private ccNameListener creditCardNameListener;
    private Spinner spTipPercentage;
    private RadioButton rbPercentageTip;
    private RadioButton rbAmountTip;
    /**
     * Fraction of the fare, e.g. 0.15 for a fifteen percent entry; set only by onItemSelected and
     * also used on approval to store the default spinner position.
     */
    private BigDecimal tipPercentage;
    private EditText fareAmount;
    private EditText tipAmount;
    private TextView txtTotalAmount;
    private String taxiRideID;
    private Button btnAccountNum;
    private TextView txtCCName;
    /**
     * Tip sent with the payment: the rounded percentage tip, the raw tip field text, or empty, in
     * which case the payment requests leave the tip unset.
     */
    private String finalTipAmount;
    private LinearLayout llCCList;
    /**
     * Display labels for the stored cards, built in onResume; it stays null when no card is
     * stored, and the null check is how the handlers detect that case.
     */
    private ArrayList<String> creditCardList;
    private List<MBCreditCard> ccList;
    /**
     * Position of the chosen card in both creditCardList and ccList; -1 means no card chosen,
     * which blocks credit card payment.
     */
    private int cardIndex = -1;
    /**
     * Position of the card whose id matches the last card saved after a successful payment; -1
     * when none matches.
     */
    private int lastUsedCardIndex = -1;
    /**
     * Holds the localized account or credit card type string; the pay and card-name handlers
     * compare against those same strings, and null means no method chosen yet.
     */
    private String paymentType;
    // The watchers of the last onResume, removed at the next one.
    private TextWatcher fareWatcher, tipWatcher;
    private MBBookingJobDBHandling mBkDb;
    private BroadcastReceiver bcReceiver;
    private MBCreditCardDBHandling mCCDb;
    private DatabaseHandler mDb;
    
    /**
     * Set in onDestroy so that callbacks of running tasks skip showing dialogs once the activity
     * is gone.
     */
    private boolean notInScreen;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        // Ignores the rotation sensor, so turning the device does not rotate this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        setContentView(R.layout.page_payment);
        
        context = this;
        
		// The shared database comes from the application object; without it neither the card nor
		// the booking handlers can be built, so startup stops with an exception.
		mDb = ((MobileBookerApp) getApplication()).getDatabase();
		if (mDb == null) {
			Logger.e(TAG, "mDataHandler = null ???");
			throw new RuntimeException();
		}		
		mCCDb = new MBCreditCardDBHandling(mDb);
		mBkDb = new MBBookingJobDBHandling(mDb);
                
        // Actionbar
        ActionBar actionbar = (ActionBar) findViewById(R.id.payment_actionbar);
        actionbar.setTitle(R.string.payment);
        
        // The trip id must be present in the extras and must be a decimal integer string, because
        // onResume and the approval handlers pass it to Integer.parseInt.
        taxiRideID= this.getIntent().getExtras().get("trID").toString();
        
        btnAccountNum = (Button)this.findViewById(R.id.btn_payment_account_num);
        txtCCName = (TextView)this.findViewById(R.id.btn_payment_credit_card);
        llCCList = (LinearLayout)this.findViewById(R.id.ll_payment_credit_card_list);
        creditCardNameListener = new ccNameListener();
        // Clicks go to OnCCNameClick, which opens the card chooser only while credit card is the
        // selected method.
        llCCList.setOnClickListener(creditCardNameListener);
        
        Button btnPay    = (Button) this.findViewById(R.id.btn_pay);
        Button btnCancel = (Button) this.findViewById(R.id.btn_cancel);
        
        payBtnListener = new payListener();
        
        btnPay.setOnClickListener(payBtnListener);
        btnCancel.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v){
                PaymentActivity.this.finish();
            }
        });
        
        fareAmount      = (EditText)this.findViewById(R.id.edt_fare_amount);
        tipAmount       = (EditText)this.findViewById(R.id.edt_tip_amount);
        txtTotalAmount  = (TextView)this.findViewById(R.id.txt_total_amount);        
        spTipPercentage = (Spinner) this.findViewById(R.id.sp_tip_percentage);
        
        rbPercentageTip = (RadioButton)this.findViewById(R.id.rdb_tip_percentage);
        rbAmountTip     = (RadioButton)this.findViewById(R.id.rdb_tip_amount);
        RadioGroup tipTypeRGroup = (RadioGroup) this.findViewById(R.id.rdg_tip_type);
        // Switching tip mode enables only the matching input: the tip field plus the soft keyboard
        // for a fixed amount, or the spinner for a percentage; the total is recomputed either way.
        tipTypeRGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup rdg, int checkedRadioButton) {
                if(checkedRadioButton == R.id.rdb_tip_amount){
                    tipAmount.setEnabled(true);
                    // Clearing focus before requesting it again makes the field take focus afresh,
                    // so the keyboard opened next attaches to it.
                    tipAmount.clearFocus();
                    tipAmount.requestFocus();
                    spTipPercentage.setEnabled(false);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(tipAmount, 0);
                }else if(checkedRadioButton == R.id.rdb_tip_percentage){
                    spTipPercentage.setEnabled(true);
                    tipAmount.setEnabled(false);
                    tipAmount.clearFocus();
                }
                setTotalAmount();
            }
        });
        
        // R.array.tip_percentage_list is the array of possible tip percentages
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.
                createFromResource(this, R.array.tip_percentage_list, R.layout.selector_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTipPercentage.setAdapter(adapter);
        spTipPercentage.setOnItemSelectedListener(this);
        
        // use the stored default tip if it is a valid index, else the spinner index closest to the tip button value
        int selection;
        // Example: a stored default of 3 is used directly. With no valid default and a first tip
        // button of 17, integer division gives 3; if index 3 is within the array, Math.round(3.4)
        // selects position 3, otherwise position 3 is used anyway.
        if (MBConfig.tipDefault(this) <= 10 && MBConfig.tipDefault(this) >= 0)
            selection = MBConfig.tipDefault(this);
        else if (MBConfig.tip1Btn(this)/5 > getResources().getStringArray(R.array.tip_percentage_list).length - 1)
            selection = 3;
        else
            selection = Math.round(MBConfig.tip1Btn(this)/5.0F);
    	// The selection reaches onItemSelected, which sets tipPercentage; until then tipPercentage
    	// is unset.
    	spTipPercentage.setSelection(selection);
    	
        // Runs before any tip radio is checked; if a field holds a number it takes the branch that
        // yields a zero total.
        setTotalAmount();
        // Checking this button fires the tip-type listener above, which enables the spinner,
        // disables the tip field and recomputes the total.
        rbPercentageTip.setChecked(true);
        
        final RadioButton rbCreditCard = (RadioButton)this.findViewById(R.id.rdb_credit_card);
        // Payment method listener
        RadioGroup paymentRGroup = (RadioGroup) this.findViewById(R.id.rdg_payment_method);
        paymentRGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup rdg, int checkedRadioButton) {
                // Choosing account needs a registered account number; without one an error is
                // shown and the selection falls back to credit card, which re-enters this listener
                // through rbCreditCard.setChecked.
                if(checkedRadioButton == R.id.rdb_account){
                    paymentType = getResources().getString(R.string.type_account);
                    String accNum = UserAccount.accountNum(PaymentActivity.this);
                    if (accNum.equalsIgnoreCase("")) {
                        new AlertDialog.Builder(PaymentActivity.this)
                        .setTitle(R.string.err)
                        .setMessage(R.string.account_not_yet_register)
                        .setCancelable(false)
                        .setPositiveButton(R.string.positive_button, null)
                        .show();
                        btnAccountNum.setVisibility(View.GONE);
                        llCCList.setVisibility(View.VISIBLE);
                        paymentType = getResources().getString(R.string.type_credit_card);
                        rbCreditCard.setChecked(true);
                    }
                    else {
                        btnAccountNum.setText(getResources().getString(R.string.account_number) + " " + accNum);
                        btnAccountNum.setVisibility(View.VISIBLE);                        
                        llCCList.setVisibility(View.GONE);
                    }
                }
                else if(checkedRadioButton == R.id.rdb_credit_card){
                    btnAccountNum.setVisibility(View.GONE);
                    llCCList.setVisibility(View.VISIBLE);
                    paymentType = getResources().getString(R.string.type_credit_card);
                    // A null list means no card is stored, so only the error is shown and
                    // cardIndex stays -1, which later blocks paying.
                    if (creditCardList == null) {
                        new AlertDialog.Builder(PaymentActivity.this)
                        .setTitle(R.string.err)
                        .setMessage(R.string.credit_card_not_yet_register)
                        .setCancelable(false)
                        .setPositiveButton(R.string.positive_button, null)
                        .show();
                    }
                    // set the default card to the last used card
                    else if (cardIndex == -1) {
                        if (lastUsedCardIndex != -1) {
							txtCCName.setText(creditCardList.get(lastUsedCardIndex));
							cardIndex = lastUsedCardIndex;
                        } else {
							txtCCName.setText(creditCardList.get(0));
							cardIndex = 0;
                        }
                    }
                }
            }
        });
        
        //Register GCM receiver
        bcReceiver = CommonUtilities.getGenericReceiver(this,mDb);
        // Receives the generic GCM message broadcasts while the activity exists; onDestroy
        // unregisters the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver, new IntentFilter(CommonUtilities.gcmType.message.toString()));
    }
    
    @Override
    protected void onResume(){

    	// Runs the shared late-trip check each time the screen comes to the front.
    	CommonUtilities.checkLateTrip(this, mDb, -1);
        
    	// clear the notification
    	String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
    	nMgr.cancel(1);
    	
    	
        // Get all credit cards
        if (mCCDb.getCreditCardCount() > 0) {
            ccList = mCCDb.getAllCreditCards();
    		creditCardList = new ArrayList<String>();
    		mCCDb.printAllCreditCards();
    		// Exactly one label is added per card, in ccList order. Because of this, an index into
    		// creditCardList, such as cardIndex or lastUsedCardIndex, is also an index into ccList.
    		for (final MBCreditCard card : ccList) {
    			// Matches the stored last-used card id; the recorded index is the position the
    			// label is about to take.
    			if (card.getId() == UserConfig.lastCreditCard(this))
    			    lastUsedCardIndex = creditCardList.size();
    			// Example: a card with nickname "Work" and stored number "1234" is labelled "Work
    			// - ...1234"; with an empty nickname it is "...1234".
    			if (card.getNickname().equalsIgnoreCase(""))
        			creditCardList.add("..." + card.getCardNumber());
        		else
        			creditCardList.add(card.getNickname() + " - ..." + card.getCardNumber());
    		}	
        }

		RadioButton rbAccount = (RadioButton) PaymentActivity.this.findViewById(R.id.rdb_account);
		RadioButton rbCreditCard = (RadioButton) PaymentActivity.this.findViewById(R.id.rdb_credit_card);
		// Credit card is tried first: checking it fires the payment listener, which sets
		// paymentType, so the account branch below only auto-selects account when no card was
		// selected.
		if (!MBConfig.ccPayEnable(this))
			rbCreditCard.setVisibility(View.GONE);		
		else if (mCCDb.getCreditCardCount() > 0)
			rbCreditCard.setChecked(true);
		
		// An account-type configuration with no account hides the account option entirely.
		if (MBConfig.useAccountPassword(this) == MBDefinition.ACC_NO_ACCOUNT)
			rbAccount.setVisibility(View.GONE);	
		else if(paymentType == null)
			rbAccount.setChecked(true);
		
        // onResume runs on every return to the screen, so the previous watchers are removed before
        // new ones are added; otherwise each resume would stack another formatter on the fields.
        fareAmount.removeTextChangedListener(fareWatcher);
        tipAmount.removeTextChangedListener(tipWatcher);
        fareWatcher = new TextWatcher() {
 
            // DecimalFormat follows the device locale, so the decimal separator may be a comma;
            // setTotalAmount and the payment tasks replace commas with dots before parsing or
            // sending.
            DecimalFormat dec = new DecimalFormat("0.00");
            // The last text this watcher wrote; seeing it again means the change came from the
            // watcher itself and needs no reformatting.
            private String current = "";
 
            @Override
            public void afterTextChanged(Editable s) {
                setTotalAmount();
            }
 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
 
            }
 
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Treats every keystroke as shifting digits in cents. Example: typing 5 into
                // "0.00" gives "0.005", digits 0005, 5 cents, shown "0.05"; typing 0 next gives
                // "0.050", digits 0050, shown "0.50".
                if (!s.toString().equals(current)) {
                	// keep digits only; the amount is entered in cents
                    String cleanString = s.toString().replaceAll("[^\\d]", ""); 
 
                    double price = 0.00;
                    try{
                        // With no digits left, as after deleting everything, parsing fails and the
                        // price stays zero, so the field shows 0.00.
                        price = Double.parseDouble(cleanString);
                    }catch(NumberFormatException nfe){}
                    String formated = dec.format(price / 100);
                    
                    current = formated;
                    // The watcher detaches itself before setText so that its own edit does not
                    // call onTextChanged again, then reattaches afterwards.
                    fareAmount.removeTextChangedListener(this);
                    
                    // Eight characters allow up to 99999.99; a ninth digit, as in 100000.00,
                    // resets the field to 0.00 with the cursor after its four characters.
                    if(formated.length() <= 8){
                        fareAmount.setText(formated);
                        fareAmount.setSelection(formated.length());
                    }else{
                        fareAmount.setText("0.00");
                        fareAmount.setSelection(4);
                    }
                    fareAmount.addTextChangedListener(this);
                }
            }
        };
        
        fareAmount.addTextChangedListener(fareWatcher);
        
        // Same cents-style formatting and eight-character limit as the fare watcher, applied to
        // the fixed tip field; the returned watcher is kept in tipWatcher for removal at the next
        // onResume.
        tipAmount.addTextChangedListener(tipWatcher = new TextWatcher() {
            
            DecimalFormat dec = new DecimalFormat("0.00");
            private String current = "";
            
            @Override
            public void afterTextChanged(Editable s) {
                setTotalAmount();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (!s.toString().equals(current)) {
                	
                	// keep digits only; the amount is entered in cents
                    String cleanString = s.toString().replaceAll("[^\\d]", "");
                    
                    double price = 0.00;
                    try{
                        price = Double.parseDouble(cleanString);
                    }catch(NumberFormatException nfe){}
                    final String formated = dec.format(price / 100);
                    
                    current = formated;
                    tipAmount.removeTextChangedListener(this);
                    if(formated.length() <= 8){
                        tipAmount.setText(formated);
                        tipAmount.setSelection(formated.length());
                    }else{
                        tipAmount.setText("0.00");
                        tipAmount.setSelection(4);
                    }
                    tipAmount.addTextChangedListener(this);
                }
            }
        });
        
        notInScreen = false;
        
        // check whether a paid amount is already stored for this trip
        MBBooking paidBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(taxiRideID));
        // A booking with a stored paid amount fixes the fare: the value is written with the
        // watcher detached so it is not reread as cents, and the field no longer takes focus.
        if (paidBooking != null && !TextUtils.isEmpty(paidBooking.getPaidAmount())) {
        	fareAmount.removeTextChangedListener(fareWatcher);
        	fareAmount.setText(paidBooking.getPaidAmount());
            // make the EditText not editable
            fareAmount.setFocusable(false);
            fareAmount.addTextChangedListener(fareWatcher);
        }
        
        // The superclass call comes last, after the lists, method selection and watchers are set
        // up.
        super.onResume();
    }
    
    @Override
    protected void onDestroy(){
        // Pairs with the registration in onCreate; notInScreen then keeps late task callbacks from
        // opening dialogs on this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
        notInScreen = true;
        super.onDestroy();
    }

    private void OnCCNameClick (View v) {
        // The chooser only opens while credit card is the payment type; with account selected,
        // clicks on the card area do nothing.
        if (getResources().getString(R.string.type_credit_card).equalsIgnoreCase(paymentType)) {
            if (creditCardList == null) {
                new AlertDialog.Builder(PaymentActivity.this)
                .setTitle(R.string.err)
                .setMessage(R.string.credit_card_not_yet_register)
                .setCancelable(false)
                .setPositiveButton(R.string.positive_button, null)
                .show();
            }
            else {
                // The dialog's position "which" matches the list position, so it can be stored as
                // cardIndex and used to index ccList.
                final String[] ccNameList = creditCardList.toArray(new String[creditCardList.size()]);
        
                new AlertDialog.Builder(this)
                        .setTitle(R.string.credit_card_list)
                        .setItems(ccNameList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                txtCCName.setText(ccNameList[which]);
                                cardIndex = which;
                            }
                        })
                        .create().show();
            }
        }
    }
    
    /**
     * The click listener for pay button
     */
    private void OnPaymentButtonClick (View v) {
        // The total label is only ever written as DEFAULT_TOTAL or as a BigDecimal string with two
        // decimals and a dot, so comparing text is enough to detect a zero total.
        if (!txtTotalAmount.getText().toString().equalsIgnoreCase(DEFAULT_TOTAL)) {
            if (getResources().getString(R.string.type_credit_card).equalsIgnoreCase(paymentType)){
                if (cardIndex >= 0) {
                    // With a card PIN set, the amount is confirmed together with PIN entry and
                    // CheckPINTask verifies it before any request; without a PIN a plain
                    // confirmation starts the request directly.
                    if (!UserAccount.ccPIN(this).equalsIgnoreCase("")) {
                        String msg = getResources().getString(R.string.total_amount) + txtTotalAmount.getText().toString() + "\n" + getResources().getString(R.string.payment_cc_enter_pin);
        
                        // pop up pin edit text
                        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final EditText input = (EditText) layoutInflater.inflate(R.layout.layout_pin_edittext, null);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open so the PIN can be typed as soon as the
                        // dialog appears.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.cc_pin)
                                .setMessage(msg)
                                .setView(input)
                                .setNegativeButton(R.string.negative_button, null)
                                .setPositiveButton(R.string.pay_confirm, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new CheckPINTask().execute(input.getText().toString());
                                    }
                                })
                                .show();
        
        
                    }
                    else {
                        String msg = getResources().getString(R.string.total_amount) + txtTotalAmount.getText().toString() + "\n" + getResources().getString(R.string.payment_confirm_pay);
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.payment)
                                .setMessage(msg)
                                .setNegativeButton(R.string.negative_button, null)
                                .setPositiveButton(R.string.pay_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Payment requests start only when the app reports an
                                        // internet connection; otherwise a toast is shown and
                                        // nothing is sent.
                                        if (!MobileBookerApp.isInternetConnected())
                                            Toast.makeText(context, getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
                                        else
                                            new GetVersionTask().execute(MBDefinition.PAYMENT_CREDIT_CARD);
                                    }
                                })
                                .show();
                    }
                }
                else {
                    new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle(R.string.err)
                    .setMessage(R.string.credit_card_not_yet_chosen)
                    .setCancelable(false)
                    .setPositiveButton(R.string.positive_button, null)
                    .show();
                }
            }
            else if (getResources().getString(R.string.type_account).equalsIgnoreCase(paymentType)){
                String msg = getResources().getString(R.string.total_amount) + txtTotalAmount.getText().toString() + "\n" + getResources().getString(R.string.payment_confirm_pay);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.payment)
                        .setMessage(msg)
                        .setNegativeButton(R.string.negative_button, null)
                        .setPositiveButton(R.string.pay_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (!MobileBookerApp.isInternetConnected())
                                    Toast.makeText(context, getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
                                else
                                    new GetVersionTask().execute(MBDefinition.PAYMENT_ACCOUNT);
                            }
                        })
                        .show();
            }
        }
        else {
            new AlertDialog.Builder(PaymentActivity.this)
            .setTitle(R.string.err)
            .setMessage(R.string.payment_cannot_pay_zero)
            .setCancelable(false)
            .setPositiveButton(R.string.positive_button, null)
            .show();
        }
    }
    
    /**
     * Fields holding non-numeric text on both sides give the default total; otherwise the fare, or
     * zero when empty, is combined with the tip of the checked tip mode. Example with fare 12.34
     * at 15%: tip 1.851 rounds up to 1.86, total 14.191 rounds up to 14.20.
     */
    private void setTotalAmount(){
        if (!BookingMapActivity.isNumeric(fareAmount.getText().toString()) && 
                !BookingMapActivity.isNumeric(tipAmount.getText().toString())) {
            txtTotalAmount.setText(DEFAULT_TOTAL);
        }
        else {
            BigDecimal totalFare;
            BigDecimal enteredFare;
            
            // an empty fare field counts as zero
            if ((fareAmount.getText() != null)  && !(fareAmount.getText().toString().equalsIgnoreCase(""))) {
            		// Commas become dots because the watchers format with the locale, and
            		// BigDecimal only parses a dot separator.
            		enteredFare = new BigDecimal(fareAmount.getText().toString().replace(",", "."));
            }
            else {
                enteredFare = new BigDecimal("0.00");
            }
            
            if(rbPercentageTip.isChecked()){
                Log.e(TAG, "enteredFare: " + enteredFare + "tipPercentage: " + tipPercentage);
                totalFare = enteredFare.add(enteredFare.multiply(tipPercentage));
                // The tip and the total are rounded up separately from the exact product, so the
                // tip sent can differ by a cent from the total minus the fare.
                finalTipAmount = enteredFare.multiply(tipPercentage).setScale(2, RoundingMode.CEILING).toString();
            }else if(rbAmountTip.isChecked()){
                if (BookingMapActivity.isNumeric(tipAmount.getText().toString())) {
                    BigDecimal enteredTip = new BigDecimal(tipAmount.getText().toString().replace(",", "."));
                    totalFare = enteredFare.add(enteredTip);
                    // The raw field text is kept as the tip; the payment tasks replace its comma
                    // before sending.
                    finalTipAmount = tipAmount.getText().toString();
                }
                else {
                    totalFare = enteredFare;
                    finalTipAmount = "";
                }
            }else{
                // Reached when neither tip radio is checked, as during the first call in onCreate.
                totalFare = BigDecimal.valueOf(0.00);
                finalTipAmount = "";
            }
            txtTotalAmount.setText(totalFare.setScale(2, RoundingMode.CEILING).toString());
        }
    }
    
    private class payListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            OnPaymentButtonClick(v);
        }
    }
    
    private class ccNameListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            OnCCNameClick(v);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.e(TAG,"onItemSelected");
        
        String[] percentList = getResources().getStringArray(R.array.tip_percentage_list);
        // Drops the last character of the entry and divides the number by 100; e.g. an entry "15%"
        // gives 15, then 0.15. Division by 100 always terminates, so the unscaled divide cannot
        // throw.
        tipPercentage = (new BigDecimal(
                Integer.parseInt(percentList[position].substring(0, percentList[position].length() - 1))
                )).divide(BigDecimal.valueOf(100));
        Log.e(TAG,"tipPercentage: " + tipPercentage);
        setTotalAmount();
    }
    
    

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

    /**
     * Shared non-cancelable alert for declined payments, titled as not approved, with the given
     * message resource.
     */
    private void notApproveAlert (int msgID) {
        new AlertDialog.Builder(this)
        .setTitle(R.string.payment_not_approve)
        .setMessage(msgID)
        .setCancelable(false)
        .setPositiveButton(R.string.positive_button, null)
        .show();
    }

    /**
     * Runs a version request before paying; only its successful, uncancelled response starts the
     * payment task for the type passed as the first execute argument.
     */
    private class GetVersionTask extends AsyncTask<Integer, Integer, Void> implements GetVersionRequest.IGetVersionResponseListener, Request.IRequestTimerListener {
        GetVersionRequest gvReq;
        Dialog progressDialog;
        /**
         * Payment type chosen by the caller, MBDefinition.PAYMENT_ACCOUNT or PAYMENT_CREDIT_CARD;
         * it shadows the activity's string field of the same name.
         */
        int paymentType;
        boolean isCancelled = false;
        
        @Override
        protected void onPreExecute(){
            
            progressDialog = new Dialog(PaymentActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Drawable d = new ColorDrawable(Color.BLACK);
            d.setAlpha(0);
            progressDialog.getWindow().setBackgroundDrawable(d);
            progressDialog.setContentView(R.layout.custom_dialog);
            // Although marked not cancelable here, setCanceledOnTouchOutside(true) below makes the
            // dialog cancelable, so a touch outside it cancels the request through this listener.
            progressDialog.setCancelable(false);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (gvReq != null) {
                        // The flag is set before cancelling, so a response arriving afterwards
                        // dismisses the dialog without starting a payment.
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
                // The type is stored before sending, since onResponseReady reads it when the
                // response arrives.
                paymentType = params[0];
                gvReq = new GetVersionRequest(this, this);
                gvReq.sendRequest(MBDefinition.NAME_SPACE,
                        "https://booking.dispatch-service.example:7443/service.asmx?wsdl");
            }
            catch (Exception e) {
                // A failure while building or sending is only logged; the progress dialog then
                // stays until a callback or a touch outside closes it.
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
            
            // start the chosen payment unless the request was cancelled
            if (!isCancelled) {
            	if (paymentType == MBDefinition.PAYMENT_ACCOUNT) {
                	new PayByAccountTask().execute();
            	}
            	else if (paymentType == MBDefinition.PAYMENT_CREDIT_CARD) {
                	new PayByCreditCardTask().execute();
            	}
            	else
            		Logger.e(TAG, "Should not come to here");
            }
        }
        
        @Override
        public void onErrorResponse(String res) {
            progressDialog.dismiss();
            
            // The error dialog is skipped once the activity has been destroyed, as it would have
            // no live window to attach to.
            if (!notInScreen) {
                new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle(R.string.err_no_response_error)
                    .setMessage(R.string.err_msg_no_response)
                    .setPositiveButton(R.string.positive_button, null)
                    .show();
            }
        }
        
        @Override
        public void onError() {
            progressDialog.dismiss();
            if (!notInScreen) {
                new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle(R.string.err_no_response_error)
                    .setMessage(R.string.err_msg_no_response)
                    .setPositiveButton(R.string.positive_button, null)
                    .show();
            }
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
     * Compares the entered PIN with the stored card PIN off the UI thread; any exception counts as
     * a failed check.
     */
    private class CheckPINTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isPass = false;
            try {
                isPass = PIN.check(params[0], UserAccount.ccPIN(PaymentActivity.this));
            }
            catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
            return isPass;
        }
        
        @Override
        protected void onPostExecute(final Boolean isPass) {
            if (!notInScreen) {
                // A matching PIN leads into the same connection check and version request as the
                // no-PIN confirmation.
                if (isPass) {
                    if (!MobileBookerApp.isInternetConnected())
                        Toast.makeText(context, getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
                    else
                        new GetVersionTask().execute(MBDefinition.PAYMENT_CREDIT_CARD);
                }
                else {
                    new AlertDialog.Builder(PaymentActivity.this)
                            .setTitle(R.string.err)
                            .setMessage(R.string.pin_not_correct)
                            .setCancelable(false)
                            .setPositiveButton(R.string.positive_button, null)
                            .show();
                }
            }
            
        }
        
    }
    
    /**
     * Sends the account payment with the total, trip id, account number and device id, then
     * handles approval or a coded decline.
     */
    private class PayByAccountTask extends AsyncTask<Void, Integer, Void> implements PayByAccountRequest.IPayByAccountResponseListener, Request.IRequestTimerListener {
        PayByAccountRequest pbaReq;
        Dialog progressDialog;
        
        @Override
        protected void onPreExecute(){
            
            progressDialog = new Dialog(PaymentActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Drawable d = new ColorDrawable(Color.BLACK);
            d.setAlpha(0);
            progressDialog.getWindow().setBackgroundDrawable(d);
            progressDialog.setContentView(R.layout.custom_dialog);
            // This dialog has no cancel listener and cannot be cancelled, so it stays until a
            // callback or the timer dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                pbaReq = new PayByAccountRequest(this, this);
                pbaReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
                pbaReq.setDeviceID(Installation.id(PaymentActivity.this));
                // The label text is sent as the amount and always uses a dot, as setTotalAmount
                // writes it with BigDecimal.toString.
                pbaReq.setTotalAmount(txtTotalAmount.getText().toString());
                pbaReq.setTRID(taxiRideID);
                pbaReq.setAccountCode(UserAccount.accountNum(PaymentActivity.this));
                
                // The tip is only sent when one was computed; an empty finalTipAmount leaves it
                // unset.
                if(!finalTipAmount.equalsIgnoreCase("")){
                    pbaReq.setTip(finalTipAmount.replace(",", "."));
                }
                
                pbaReq.sendRequest(MBDefinition.NAME_SPACE,
                        "https://booking.dispatch-service.example:7443/service.asmx?wsdl");
            }
            catch (Exception e) {
                Logger.v(TAG, e.toString());
            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
        
        @Override
        public void onResponseReady(PayByAccountResponse response) {
            progressDialog.dismiss();
            if (!notInScreen) {
                String msg =
                        getResources().getString(R.string.payment_approve_line_1_1)
                        + txtTotalAmount.getText().toString()
                        + " " + getResources().getString(R.string.payment_approve_line_1_2)
                        + "\n" + getResources().getString(R.string.payment_account_approve_line_2_acc_num)
                        + " " + UserAccount.accountNum(PaymentActivity.this);
                
                new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle(R.string.payment_approve)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The booking must exist in the local database for this trip id, since
                            // the result is used without a null check.
                            MBBooking paidBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(taxiRideID));
                            paidBooking.setAlready_paid(1);
                            mBkDb.updateBookingJob(paidBooking);
                            // Stores the spinner position for the tip as percent divided by five,
                            // e.g. 0.15 × 20 = 3; onCreate reuses any stored value from 0 to 10 as
                            // the spinner index. The spinner value is stored even when a fixed tip
                            // was used.
                            BigDecimal selection = tipPercentage.multiply(new BigDecimal("20"));
                            Logger.v(TAG, "setting default tip percentage selection to: " + selection);
                            MBConfig.setTipDefault(PaymentActivity.this, selection.intValue());
                            PaymentActivity.this.finish();
                        }
                    })
                    .show();
            }
        }
        
        @Override
        public void onErrorResponse(PayByAccountResponse res) {
            progressDialog.dismiss();
            
            int repCode = res.getErrCode();
            
            if (!notInScreen) {
            	
            	// Several cases have no break and fall through: e.g. code 0x02 logs its own
            	// message and those of 0x04 and 0x63, then shows the server configuration alert.
            	switch (repCode) {
            	case 0x01:
            		Logger.e(TAG, "accPayment - invalid system ID/password");
            	case 0x02:
            		Logger.e(TAG, "accPayment - Invalid <deviceID>");
            	case 0x04:
            		Logger.e(TAG, "accPayment - invalid company id");
            	case 0x63:
            		Logger.e(TAG, "accPayment - default");
                    // Service Configuration Error
                    notApproveAlert(R.string.payment_acc_err_server_config);
                    break;
                // Code 0x03 logs its message, then falls into 0x08 and shows the invalid trip
                // alert.
                case 0x03:
                	Logger.e(TAG, "accPayment - No matched trip found");
                case 0x08:
                	Logger.e(TAG, "accPayment - Invalid <taxi_ride_id>");
                    notApproveAlert(R.string.payment_acc_err_invalid_trip_id);
                    break;
                case 0x09:
                    // Invalid total amount 
                    notApproveAlert(R.string.payment_acc_err_invalid_amount);
                    break;
                case 0x0A:
                    // Invalid tip 
                    notApproveAlert(R.string.payment_acc_err_invalid_tip);
                    break;
                 // duplication from PF
                case 0x0D:
                    notApproveAlert(R.string.payment_cc_err_duplicate_from_pf);
                    break;
                case 0x17:
                    // Invalid <accountCode>
                    notApproveAlert(R.string.payment_acc_err_invalid_acc_num);
                    break;
                    
                // Codes 0x24, 0x2B, 0x2C and 0x30 fall through one another, logging each remaining
                // message, and end in the inactive account alert.
                case 0x24:
                	Logger.e(TAG, "accPayment - Account inactive");
                case 0x2B:
                	Logger.e(TAG, "accPayment - Account expired");
                case 0x2C:
                	Logger.e(TAG, "accPayment - Account closed");
                case 0x30:
                	Logger.e(TAG, "accPayment - Account disabled");
                    // inactive/expired/closed/disabled
                    notApproveAlert(R.string.payment_acc_err_inactive);
                    break;
                    
                case 0x26:
                    // Duplicate Taxi Ride ID (taxi_ride_id)
                    notApproveAlert(R.string.payment_acc_err_duplicate);
                    break;
            	case 0x27:
            		// Not authorized operation
                    notApproveAlert(R.string.payment_acc_err_not_authorized);
                    break;
            	// Codes 0x28, 0x29 and 0x2A fall through to the incorrect account type alert,
            	// logging each remaining message.
            	case 0x28:
            		Logger.e(TAG, "accPayment - Cash Account");
            	case 0x29:
            		Logger.e(TAG, "accPayment - Credit Card Account");
            	case 0x2A:
            		Logger.e(TAG, "accPayment - Prepaid Account");
            		// Cash/credit card/prepaid account, cannot be used
                    notApproveAlert(R.string.payment_acc_err_incorrect_type);
                    break;
            	case 0x2D:
                    // Suspended
                    notApproveAlert(R.string.payment_acc_err_suspended);
                    break;
            	case 0x2E:
                	// Max trips reached
                    notApproveAlert(R.string.payment_acc_err_max_trip_reach);
                    break;
            	case 0x2F:
                    // Over limit amount
                    notApproveAlert(R.string.payment_acc_err_over_limit);
                    break;
            	case 0x31: 
                    // Not enough funds for the transaction
                    notApproveAlert(R.string.payment_acc_err_no_funds);
                    break;
                    
            	case 0x32: 
                    // Invalid state, cannot use this account for mobile app transactions
                    notApproveAlert(R.string.payment_acc_err_invalid_state);
                    break;
                    
                // Any unlisted code gets the server configuration alert.
                default:
                	notApproveAlert(R.string.payment_acc_err_server_config);
                    break;
            	}
            }
        }
        
        @Override
        public void onError() {
            progressDialog.dismiss();
            if (!notInScreen) {
                new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle(R.string.err_no_response_error)
                    .setMessage(R.string.err_msg_no_response)
                    .setPositiveButton(R.string.positive_button, null)
                    .show();
            }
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
     * Pays with the token of the card at cardIndex; cardIndex must be a valid position in ccList,
     * which the pay button ensures by requiring it to be zero or more.
     */
    private class PayByCreditCardTask extends AsyncTask<Void, Integer, Void> implements PayByTokenRequest.IPayByTokenResponseListener, Request.IRequestTimerListener {
        PayByTokenRequest pbtReq;
        Dialog progressDialog;
        
        @Override
        protected void onPreExecute(){
            
            progressDialog = new Dialog(PaymentActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Drawable d = new ColorDrawable(Color.BLACK);
            d.setAlpha(0);
            progressDialog.getWindow().setBackgroundDrawable(d);
            progressDialog.setContentView(R.layout.custom_dialog);
            // Unlike the other tasks, this dialog keeps the default cancelable setting, so the
            // back key can dismiss it without stopping the request.
            progressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Picks a sequence number from 0 to 255 at random for each request.
                Integer sequenceNum = (int) (Math.random() * 256);
                pbtReq = new PayByTokenRequest(this, this);
                pbtReq.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
                pbtReq.setDeviceID(Installation.id(PaymentActivity.this));
                pbtReq.setSeqenceNum(sequenceNum.toString());
                pbtReq.setReqType("1");
                // cardIndex indexes ccList in the same order as the labels in creditCardList, so the
                // token, number and brand all come from the selected card.
                pbtReq.setToken(ccList.get(cardIndex).getToken());
                pbtReq.setAmount(txtTotalAmount.getText().toString());
                pbtReq.setJobID(taxiRideID);
                pbtReq.setCardNum(ccList.get(cardIndex).getCardNumber());
                pbtReq.setCardBrand(ccList.get(cardIndex).getCardBrand());
                
                if(!finalTipAmount.equalsIgnoreCase("")){
                    pbtReq.setTip(finalTipAmount.replace(",", "."));
                }
                
                pbtReq.sendRequest(MBDefinition.NAME_SPACE,
                        "https://booking.dispatch-service.example:7443/service.asmx?wsdl");
            }
            catch (Exception e) {
                Logger.v(TAG, e.toString());
            }
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            
        }
        
        @Override
        public void onResponseReady(PayByTokenResponse response) {
            progressDialog.dismiss();
            Logger.v(TAG, "-------------------creadit card task respond ready--------------------");
            Logger.v(TAG, response.toString());
            
            // save the last credit card that was successfully used
            UserConfig.setLastCreditCard(PaymentActivity.this, ccList.get(cardIndex).getId());
            
            if (!notInScreen) {
                String msg =
                        getResources().getString(R.string.payment_approve_line_1_1)
                        + txtTotalAmount.getText().toString()
                        + " " + getResources().getString(R.string.payment_approve_line_1_2)
                        + "\n" + getResources().getString(R.string.payment_cc_approve_line_2_card_num)
                        + "\n" + creditCardList.get(cardIndex)
                        + "\n" + getResources().getString(R.string.payment_cc_approve_line_3_auth_code) 
                        + " " + response.GetAuthorizationCode();
                
                
                // The receipt email address is appended only when the response says an email was
                // sent.
                if (response.GetEmailSent()) {
                    msg += "\n" + getResources().getString(R.string.payment_cc_approve_email_sent) + "\n" + response.GetEmail();
                }
                
                new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle(R.string.payment_approve)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MBBooking paidBooking = mBkDb.getBookingJobByTripID(Integer.parseInt(taxiRideID));
                            paidBooking.setAlready_paid(1);
                            Logger.v(TAG, "paymeng activity: getAlreadyPaid, TRID, : " + paidBooking.getAlready_paid() + ", " + taxiRideID + ", " + paidBooking.getTaxiRideID());
                            mBkDb.updateBookingJob(paidBooking);
                            // Same stored tip position as in the account approval: percent divided
                            // by five from the spinner value.
                            BigDecimal selection = tipPercentage.multiply(new BigDecimal("20"));
                            Logger.v(TAG, "setting default tip percentage selection to: " + selection);
                            MBConfig.setTipDefault(PaymentActivity.this, selection.intValue());
                            PaymentActivity.this.finish();
                        }
                    })
                    .show();
            }
        }
        
        @Override
        public void onErrorResponse(PayByTokenResponse res) {
            progressDialog.dismiss();
            
            int repCode = res.GetResponseCode();
            String errCode = res.GetErrorCode();
            
            // An empty error code is treated as "0", so the response code alone decides the alert.
            if (errCode.equalsIgnoreCase(""))
            	errCode = "0";
            // Logs the full response so declines can be traced in the device log.
            Log.v(TAG, "-------------------creadit card task on error--------------------");
            Log.v(TAG, res.toString());

            if (!notInScreen) {
                // With error code "0", the response code picks the alert, and an unlisted one gets
                // the generic alert. Error code "13" has its own alert, and any other error code
                // gets the generic one.
                if ("0".equals(errCode)){
                    if (repCode == 0 || repCode == 7 || repCode == 25) {
                        notApproveAlert(R.string.payment_cc_err_generic_unknown);
                    }
                    else if (repCode == 12 || repCode == 23) {
                        // duplicate transaction
                        notApproveAlert(R.string.payment_cc_err_duplicate);
                    }
                    else if (repCode == 19) {
                        // no such card
                        notApproveAlert(R.string.payment_cc_err_no_such_card);
                    }
                    else if (repCode == 20 || repCode == 21 || repCode == 28) {
                        // connection time out 
                        notApproveAlert(R.string.payment_cc_err_connection_tout);
                    }
                    else if (repCode == 24) {
                        notApproveAlert(R.string.payment_cc_err_fraud_alert);
                    }
                    else if (repCode == 22 || repCode == 26 || repCode == 27) {
                        notApproveAlert(R.string.payment_cc_err_server_config);
                    }
                    else if (repCode == 29) {
                        // card invalid
                        notApproveAlert(R.string.payment_cc_err_card_invalid);
                    }
                    else if (repCode == 30) {
                        notApproveAlert(R.string.payment_cc_err_unauthorized);
                    }
                    else if (repCode == 31) {
                        notApproveAlert(R.string.payment_cc_err_limit);
                    }
                    else {
                        notApproveAlert(R.string.payment_cc_err_generic_unknown);
                    }
                }
                else if (errCode.equalsIgnoreCase("13")) {
                    notApproveAlert(R.string.payment_cc_err_duplicate_from_pf);
                }
                else {
                    notApproveAlert(R.string.payment_cc_err_generic_unknown);
                }
            }
        }
        
        @Override
        public void onError() {
            progressDialog.dismiss();
            if (!notInScreen) {
                new AlertDialog.Builder(PaymentActivity.this)
                    .setTitle(R.string.err_no_response_error)
                    .setMessage(R.string.err_msg_no_response)
                    .setPositiveButton(R.string.positive_button, null)
                    .show();
            }
            Logger.v(TAG, "no response");
        }
        
        @Override
        public void onProgressUpdate(int progress) {
            publishProgress(progress);
            // Progress of 100 or more means the request timer has run out, so the dialog is
            // dismissed even if no response or error callback follows.
            if (progress >= 100) {
                progressDialog.dismiss();
            } 
        }
        
    }
}
