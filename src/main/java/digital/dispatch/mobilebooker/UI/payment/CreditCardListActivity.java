/*
 * Card list screen backed by the card table. onResume reloads every stored card into ccList and
 * builds a new ListView adapter from it, and the click handlers launch the card or PIN screens.
 * ccList and the labels are built in one pass over the same list, so a row position indexes the
 * matching card. The screen ignores the card screen's result; coming back triggers onResume, which
 * picks up any add, edit or delete.
 */
package digital.dispatch.mobilebooker.UI.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mobilebooker.GCM.CommonUtilities;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;

/**
 * Lists the stored cards. A tap opens the card in CreditCardInfoActivity (edit or delete there),
 * the add button opens it empty, and the PIN button opens PINProtectionActivity. The list is read
 * again in onResume, so it shows what the card screen stored.
 */
public class CreditCardListActivity extends Activity {

	private DatabaseHandler mDb;
	private MBCreditCardDBHandling mCCDb;
	/**
	 * Replaced on every onResume; its order matches the adapter rows, which the item click
	 * listener relies on.
	 */
	private List<MBCreditCard> ccList;
	private ListView lvCards;
	private BroadcastReceiver bcReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.page_credit_card_list);

		mDb = ((MobileBookerApp) getApplication()).getDatabase();
		if (mDb == null)
			mDb = new DatabaseHandler(this);
		mCCDb = new MBCreditCardDBHandling(mDb);

		ActionBar ab = (ActionBar) findViewById(R.id.credit_card_list_actionbar);
		ab.setTitle(R.string.cc_list_title);

		lvCards = (ListView) findViewById(R.id.lv_credit_card);
		// With no cards the adapter is empty, and txt_no_credit_card shows in place of the list.
		lvCards.setEmptyView(findViewById(R.id.txt_no_credit_card));
		lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The card goes by its database id, which CreditCardInfoActivity reads back.
				Bundle ccBundle = new Bundle();
				ccBundle.putInt(MBDefinition.CREDIT_CARD_ID, ccList.get(position).getId());
				Intent i = new Intent(CreditCardListActivity.this, CreditCardInfoActivity.class);
				i.putExtra(MBDefinition.CREDIT_CARD_BUNDLE, ccBundle);
				startActivityForResult(i, MBDefinition.CREDIT_CARD_REQUEST);
			}
		});

		// Started without a bundle, which puts CreditCardInfoActivity into add mode.
		findViewById(R.id.btn_add_credit_card).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CreditCardListActivity.this, CreditCardInfoActivity.class),
						MBDefinition.CREDIT_CARD_REQUEST);
			}
		});

		findViewById(R.id.btn_pin_protection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plain start: no result is expected from the PIN screen.
				startActivity(new Intent(CreditCardListActivity.this, PINProtectionActivity.class));
			}
		});

		bcReceiver = CommonUtilities.getGenericReceiver(this, mDb);
		LocalBroadcastManager.getInstance(this).registerReceiver(bcReceiver,
				new IntentFilter(CommonUtilities.gcmType.message.toString()));
	}

	@Override
	protected void onResume() {
		CommonUtilities.checkLateTrip(this, mDb, -1);
		// Labels as in PaymentActivity plus the brand: "<nickname> - ...<last digits> (<brand>)", or
		// "...<last digits> (<brand>)".
		ccList = mCCDb.getAllCreditCards();
		ArrayList<String> labels = new ArrayList<String>();
		for (MBCreditCard card : ccList) {
			String label = "..." + card.getCardNumber() + " (" + card.getCardBrand() + ")";
			// A blank nickname drops the prefix. For example, last digits 4242, brand B and
			// nickname "Work" give "Work - ...4242 (B)".
			labels.add(card.getNickname().equalsIgnoreCase("") ? label : card.getNickname() + " - " + label);
		}
		// A new adapter each time, so the rows always follow the freshly read ccList.
		lvCards.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bcReceiver);
		super.onDestroy();
	}
}
