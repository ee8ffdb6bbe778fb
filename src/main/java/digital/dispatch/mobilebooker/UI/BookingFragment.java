/*
 * Shows the new-booking screen: a book-taxi button, an information dialog button, a rates view
 * shown only when its string is non-empty, and a stacked list of favourite-route buttons rebuilt
 * from the app database. createViewFromDatabase reads all favourite routes and their pickup
 * addresses, and createFavouriteView with createButtonView turns them into buttons styled by their
 * place in the stack. Tapping a favourite or the book button calls goToBooking, which swaps this
 * fragment for the booking detail fragment with a route or job id in its arguments. Long-pressing
 * a favourite offers deletion through the context menu and then rebuilds the list, and onResume
 * forwards to tracking or booking when the activity asks for it.
 */
package digital.dispatch.mobilebooker.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import digital.dispatch.mbsqldatabasev2.DatabaseHandler;
import digital.dispatch.mbsqldatabasev2.MBAddress;
import digital.dispatch.mbsqldatabasev2.MBAddressDBHandling;
import digital.dispatch.mbsqldatabasev2.MBRoute;
import digital.dispatch.mbsqldatabasev2.MBRouteDBHandling;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.Util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BookingFragment extends Fragment {
    // instance variables
    private static String TAG = BookingFragment.class.getSimpleName();
    /**
     * Kept so createViewFromDatabase can find the favourites container again when the list is
     * rebuilt after a deletion.
     */
    private View fragmentView;

    /**
     * These are refreshed on each createViewFromDatabase call; mRouteDb stays null if the database
     * was never reached, which onContextItemSelected checks before deleting.
     */
    private Activity mOwnerActivity;
    private DatabaseHandler mDb = null;
    private MBRouteDBHandling mRouteDb = null;
    private MBAddressDBHandling mAddrDb = null;

    public static BookingFragment newInstance() {
        BookingFragment f = new BookingFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // to use OptionsMenu callback
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.page_new_booking, container, false);
        // button to book taxi by new
        Button btnBookTaxi = (Button) v.findViewById(R.id.btn_book_taxi);
        Button btnInfo = (Button) v.findViewById(R.id.btn_new_book_info);

        btnBookTaxi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Route id 0 with isJob false, so both ids placed in the booking arguments are 0.
                goToBooking(0, false);
            }
        });
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.information)
                        .setMessage(R.string.new_booking_info)
                        .setCancelable(true).setPositiveButton(R.string.positive_button, null).
                        create().show();
            }
        });
        // Must be assigned before createViewFromDatabase, which looks up the favourites container
        // through this field.
        fragmentView = v;
        // A failed database read shows a non-cancelable error, but the view is still returned with
        // the favourites container left as inflated.
        if (!createViewFromDatabase()) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.err)
                    .setMessage(R.string.new_booking_err_database)
                    .setCancelable(false).setPositiveButton(R.string.positive_button, null).show();
        }

        // An empty rates string resource hides the rates view entirely; any text makes it visible.
        if (getActivity().getString(R.string.rates).length() == 0) {
            v.findViewById(R.id.rates).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.rates).setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header reads the remove string followed by the pressed button's label and a question
        // mark; the item id is the button's view id, which createButtonView set to the route id,
        // so the delete handler can use it directly.
        menu.setHeaderTitle(getString(R.string.remove) + ((Button) v).getText() + "?");
        menu.add(0, v.getId(), 0, getString(R.string.delete));
    }

//    used for favourite buttons on long pressed
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        // Items are matched by title, ignoring case, against the delete string; anything else
        // returns false so other handlers can take it.
        if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.delete))) {
            if (mRouteDb != null) {
                mRouteDb.deleteRouteById(item.getItemId());
            }
            // The rebuild runs even when mRouteDb was null, and it re-fetches the database
            // handlers itself.
            if (!createViewFromDatabase()) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.err)
                        .setMessage(R.string.new_booking_err_database)
                        .setCancelable(false).setPositiveButton(R.string.positive_button, null)
                        .show();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * numOfFav is addrList.size() from the only caller, and ids runs parallel to addrList. Zero
     * gives one placeholder button with no click handler or context menu; one gives a single
     * button; two give top and bottom; three or more give top, middles and bottom. With 4
     * favourites: index 0 is top, the loop makes indexes 1 and 2 middle, and index 3 becomes
     * bottom.
     */
    private void createFavouriteView(int numOfFav, View v, List<MBAddress> addrList,
                                     List<Integer> ids) {
        LinearLayout llFav = (LinearLayout) v.findViewById(R.id.ll_fav);
        // Clearing first stops a rebuild from appending a second copy of the buttons.
        llFav.removeAllViewsInLayout();

        // what to draw if no favourite buttons
        if (numOfFav <= 0) {
            LayoutInflater inflator = (LayoutInflater) this.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Button btnSingle = (Button) inflator.inflate(R.layout.btn_row_single, null);
            btnSingle.setText(getResources().getString(R.string.no_favourite));

            llFav.addView(btnSingle);
        } else if (numOfFav == 1) { // only 1 favourite
            createButtonView(position.single, ids.get(0),
                    llFav, addrList.get(0));
        } else if (numOfFav == 2) {
            createButtonView(position.top, ids.get(0), llFav,
                    addrList.get(0));
            createButtonView(position.bottom, ids.get(1), llFav,
                    addrList.get(1));
        } else {
            createButtonView(position.top, ids.get(0), llFav,
                    addrList.get(0));
            int buttonWeightOrder = 1;
            // The loop stops one short of the last index, leaving buttonWeightOrder on the final
            // entry for the bottom button.
            for (; buttonWeightOrder < (addrList.size() - 1); buttonWeightOrder++) {
                createButtonView(position.middle, ids.get(buttonWeightOrder),
                        llFav, addrList.get(buttonWeightOrder));
            }
            createButtonView(position.bottom, ids.get(buttonWeightOrder),
                    llFav, addrList.get(buttonWeightOrder));
        }
    }

    /**
     * pos only chooses the background layout. The label is the landmark when present, otherwise
     * the address text. The button's view id becomes the route id, which the context menu later
     * uses as the item id. btnId is a final copy so the click listener can capture it.
     */
    private void createButtonView(position pos, int id, LinearLayout ll, MBAddress address) {
        LayoutInflater inflator = (LayoutInflater) this.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final int btnId = id;
        Button btn;
        switch (pos) {
            case single:
                btn = (Button) inflator.inflate(R.layout.btn_row_single, null);
                break;
            case top:
                btn = (Button) inflator.inflate(R.layout.btn_row_top, null);
                break;
            case middle:
                btn = (Button) inflator.inflate(R.layout.btn_row_mid, null);
                break;
            case bottom:
                btn = (Button) inflator.inflate(R.layout.btn_row_bot, null);
                break;
            default: /* same as single */
                btn = (Button) inflator.inflate(R.layout.btn_row_single, null);
        }
        if (address.getLandmark() != null) {
            btn.setText(address.getLandmark());
        } else {
            btn.setText(address.toString());
        }
        btn.setId(id);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBooking(btnId, false);
            }
        });
        ll.addView(btn);
        // Registering enables the long-press delete menu for this button only.
        registerForContextMenu(btn);
    }

    /**
     * Read favorite items from database and build the favorite buttons
     */
    private boolean createViewFromDatabase() {
        // Returns true whenever the database handle is obtained, even with no favourites; a
        // missing activity, application or database is logged and returns false with the list
        // untouched.
        boolean ret = false;
        List<Integer> ids = new ArrayList<Integer>();
        List<MBAddress> addrList = new ArrayList<MBAddress>();
        mOwnerActivity = getActivity();
        if (mOwnerActivity != null) {
            MobileBookerApp mbApp = (MobileBookerApp) mOwnerActivity.getApplication();
            if (mbApp != null) {
                mDb = mbApp.getDatabase();
                if(mDb != null) {
                    mRouteDb = new MBRouteDBHandling(mDb);
                    mAddrDb = new MBAddressDBHandling(mDb);
                    List<MBRoute> routeList = mRouteDb.getAllFavoriteRoutes();
                    for (int i = 0; i < routeList.size(); i++) {
                        ids.add(routeList.get(i).getId());
                        // Each route contributes its own id and the address found through its
                        // pickup link, keeping both lists index-aligned.
                        addrList.add(mAddrDb.getAddressById(routeList.get(i).getPickupAddrLink()));
                    }
                    createFavouriteView(addrList.size(), fragmentView, addrList, ids);
                    ret = true;
                } else {
                    Logger.e(TAG, "NewTaxi-Favorite:Cannot get database");
                }
            } else {
                Logger.e(TAG, "NewTaxi-Favorite:Cannot get application");
            }
        } else {
            Logger.e(TAG, "NewTaxi-Favorite:Cannot get activity");
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes the hosting activity is MainActivity; the cast fails otherwise.
        MainActivity act = (MainActivity) this.getActivity();
        // keep the soft keyboard hidden
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A tracking request takes priority over a booking request; the booking branch passes the
        // activity's mBookID as a job id.
        if (act.isSwitchToTracking()) {
            act.switchToTrackingView();
        } else if (act.isSwitchToBooking()) {
            goToBooking(act.mBookID, true);
        }
    }

    /**
     * A button's place in the favourites stack, which selects the matching background layout.
     */
    private enum position {
        single, top, middle, bottom
    }

    /*
    isJob tells whether id is a taxi ride id or a favourite route id
     */
    private void goToBooking(int id, boolean isJob) {

        // intent to bookTaxi
        MainActivity act = (MainActivity) this.getActivity();
        Bundle arguments = new Bundle();
        // Exactly one argument carries the id and the other is 0: favourite route 7 gives ROUTE 7
        // and JOB 0, while a resumed job 12 gives ROUTE 0 and JOB 12.
        if (isJob) {
            arguments.putInt(MBDefinition.MB_TRANSFER_ROUTE, 0);
            arguments.putInt(MBDefinition.MB_TRANSFER_JOB, id);
        } else {
            arguments.putInt(MBDefinition.MB_TRANSFER_ROUTE, id);
            arguments.putInt(MBDefinition.MB_TRANSFER_JOB, 0);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // An existing booking fragment found by tag is reused; otherwise a new one is created.
        Fragment newFragment = getFragmentManager().findFragmentByTag(MBDefinition.MB_FGMT_TAG_BOOKING);
        if (newFragment == null) {
            newFragment = BookingDetailFragment.newInstance();
        }

        FragmentManager fm = act.getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.simple_fragment);
        // The transaction is handed to the activity's back-stack handling for the booking tab
        // before any operations are added or committed.
        act.backStackPush(MBDefinition.MB_TAB_BOOK, ft);

            /* fragment transaction and switch */
        newFragment.setArguments(arguments);
        // Detaching keeps the current fragment in the manager while the booking fragment is added
        // under the booking tag, so a later lookup by that tag finds it.
        ft.detach(currentFragment);
        ft.add(R.id.simple_fragment, newFragment, MBDefinition.MB_FGMT_TAG_BOOKING);
        ft.commit();
    }
}
