/*
 * Exercises the stored-card screens, the card PIN screen and the account details screen through
 * Robolectric, each built by hand from the intent that MainActivity or the card list recorded.
 * startVerified logs in a verified user and clears the login dialogs. save() imitates Android's
 * return to the list by finishing the card screen and cycling the list through pause and resume.
 * Results are checked both on screen and in stored state: cards through the database via cards(),
 * and the PIN through UserAccount and PIN.check. routeId is filled only when startVerified is
 * asked for a route.
 */
package digital.dispatch.mobilebooker.UI.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import digital.dispatch.mbsqldatabasev2.MBCreditCard;
import digital.dispatch.mbsqldatabasev2.MBCreditCardDBHandling;
import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.mobilebooker.MobileBookerApp;
import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UserAccount;
import digital.dispatch.mobilebooker.Util.PIN;

import static digital.dispatch.mobilebooker.UI.payment.PaymentActivityTest.alertWith;
import static digital.dispatch.mobilebooker.UI.payment.PaymentActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stored cards, the card PIN and account payment details. */
public class CreditCardActivitiesTest extends AppTestBase {

    /**
     * Expiry in MMYY form: December of the year two ahead, as two digits. A year ending in 99
     * gives (99+2)%100 = 1, which %02d formats as "01", so the result is "1201".
     */
    private static final String EXPIRY = String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);

    @Test
    public void manageCardsFromSettings() throws Exception {
        // Without a route, startVerified declines the card prompt, so the list starts with no
        // cards.
        MainActivity main = startVerified(false);
        ActivityController<CreditCardListActivity> list = Robolectric.buildActivity(CreditCardListActivity.class,
                fromSettings(main, R.id.btn_credit_card)).setup();
        // The empty-list notice is shown before any card exists.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.txt_no_credit_card).getVisibility());

        // add: the fields are checked before dispatch is asked
        ActivityController<CreditCardInfoActivity> info = startInfo(list, R.id.btn_add_credit_card, -1);
        // A card being added has nothing to delete.
        assertEquals(View.GONE, info.get().findViewById(R.id.btn_delete).getVisibility());
        // Each of these refusals comes from a check on the screen itself, so assertRefused reads
        // the alert right away without waiting.
        assertRefused(info, "", EXPIRY, R.string.cc_number_empty);
        assertRefused(info, "41111111", EXPIRY, R.string.cc_number_too_short);
        assertRefused(info, "4111111111111111", "1300", R.string.cc_expiry_invalid);
        // Year 20 is refused with the same message as month 13 in "1300".
        assertRefused(info, "4111111111111111", "0120", R.string.cc_expiry_invalid);
        // dispatch refuses a number that fails its check digit
        fill(info, "4111111111111112", EXPIRY);
        info.get().findViewById(R.id.btn_save).performClick();
        // This refusal comes from the server's reply, so unlike the checks above it has to be
        // awaited.
        waitFor(() -> shownAlert() != null);
        assertEquals("invalid card", shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        fill(info, "4111111111111111", EXPIRY);
        ((EditText) info.get().findViewById(R.id.edt_card_nickname)).setText("Work");
        save(list, info);
        info = startInfo(list, R.id.btn_add_credit_card, -1);
        fill(info, "5555555555554444", EXPIRY);
        ((Spinner) info.get().findViewById(R.id.sp_card_brand)).setSelection(1);
        save(list, info);
        List<MBCreditCard> cards = cards();
        assertEquals(2, cards.size());
        // Only the last four digits are stored for the second card.
        assertEquals("4444", cards.get(1).getCardNumber());
        assertTrue(cards.get(1).getToken().startsWith("TK"));
        // Each card gets its own token from dispatch.
        assertNotEquals(cards.get(0).getToken(), cards.get(1).getToken());
        // Labels read "nickname - ...last4 (brand)", and drop the nickname part when there is
        // none.
        assertEquals("[Work - ...1111 (Visa), ...4444 (MasterCard)]", labels(list));

        // edit: the number stays, the rest goes to dispatch under the card's token
        info = startInfo(list, 0, 0);
        EditText number = (EditText) info.get().findViewById(R.id.edt_card_number);
        // An existing card shows its masked number in a disabled field, so the number cannot be
        // edited.
        assertEquals("...1111", number.getText().toString());
        assertFalse(number.isEnabled());
        assertEquals("Work", ((EditText) info.get().findViewById(R.id.edt_card_nickname)).getText().toString());
        ((EditText) info.get().findViewById(R.id.edt_card_nickname)).setText("Home");
        ((EditText) info.get().findViewById(R.id.edt_card_expiry)).setText("0631");
        save(list, info);
        assertEquals("0631", cards().get(0).getExpiry());
        // The expiry changed while the token stayed the same, so the edit updated the existing
        // card.
        assertEquals(cards.get(0).getToken(), cards().get(0).getToken());

        // delete after asking
        info = startInfo(list, 0, 1);
        info.get().findViewById(R.id.btn_delete).performClick();
        assertEquals(app.getString(R.string.cc_delete_confirm), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        // A final copy for the lambda, since info is reassigned.
        final ActivityController<CreditCardInfoActivity> deleting = info;
        waitFor(() -> deleting.get().isFinishing());
        // The label check below depends on the list showing the deletion once it is resumed.
        list.pause().resume();
        assertEquals("[Home - ...1111 (Visa)]", labels(list));

        // The PIN button on the list opens the PIN screen.
        list.get().findViewById(R.id.btn_pin_protection).performClick();
        assertEquals(PINProtectionActivity.class.getName(),
                shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paymentPromptsLeadToTheCardScreens() throws Exception {
        // With a route, the card prompt is left open for the test to answer.
        final MainActivity main = startVerified(true);
        // first login without a way to pay: the app offers the card list
        click(alertWith(R.string.ask_register_cc), DialogInterface.BUTTON_POSITIVE);
        assertEquals(CreditCardListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a booking that needs a card
        MBConfig.setMandatoryCC(app, 1);
        // Selects the route that startVerified stored, so the booking has a route before Book Now
        // is tapped.
        main.findViewById(routeId).performClick();
        idle();
        main.findViewById(R.id.btn_book_now).performClick();
        assertEquals(app.getString(R.string.must_register_cc), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(CreditCardListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // paying a trip: the new card comes back with result 105 and payment opens with it
        PaymentActivityTest.stored(401, "Pine St", PaymentActivityTest.minutesAgo(3), 0);
        // Stores trip 401 as three minutes old; the tracking tab must then offer a pay button for
        // it.
        main.findViewById(R.id.btn_track_booking).performClick();
        waitFor(() -> main.findViewById(R.id.pay) != null);
        main.findViewById(R.id.pay).performClick();
        idle();
        // The neutral button of the payment alert starts the card screen for a result.
        click(shownAlert(), DialogInterface.BUTTON_NEUTRAL);
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<CreditCardInfoActivity> info = Robolectric.buildActivity(CreditCardInfoActivity.class, ask).setup();
        fill(info, "4111111111111111", EXPIRY);
        info.get().findViewById(R.id.btn_save).performClick();
        waitFor(() -> info.get().isFinishing());
        // Robolectric does not return results on its own; receiveResult hands the card screen's
        // result intent to main, which then starts payment.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(info.get()).getResultIntent());
        info.destroy();
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals("401", pay.getStringExtra("trID"));
        ActivityController<PaymentActivity> p = Robolectric.buildActivity(PaymentActivity.class, pay).setup();
        // Payment opens for trip 401 with the credit card option already chosen.
        assertTrue(((RadioButton) p.get().findViewById(R.id.rdb_credit_card)).isChecked());
        p.destroy();
    }

    @Test
    public void setChangeAndRemoveCardPin() throws Exception {
        startVerified(false);
        ActivityController<CreditCardListActivity> list = Robolectric.buildActivity(CreditCardListActivity.class).setup();
        list.get().findViewById(R.id.btn_pin_protection).performClick();
        Intent toPin = shadowOf(list.get()).getNextStartedActivity();

        // set: no old PIN asked; short or unequal entries are refused
        ActivityController<PINProtectionActivity> c = Robolectric.buildActivity(PINProtectionActivity.class, toPin).setup();
        // With no PIN stored, the old-PIN row is hidden.
        assertEquals(View.GONE, c.get().findViewById(R.id.ll_old_pin).getVisibility());
        pin(c, null, "12", "12");
        // A two-digit PIN is refused with an error on the field, not an alert.
        assertEquals(app.getString(R.string.pin_too_short), ((EditText) c.get().findViewById(R.id.edt_new_pin)).getError().toString());
        pin(c, null, "1234", "1243");
        assertEquals(app.getString(R.string.pin_not_the_same), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        pin(c, null, "1234", "1234");
        waitUntilFinished(c);
        String first = UserAccount.ccPIN(app);
        // The stored value is a salted hash: it does not contain the digits, yet PIN.check accepts
        // them.
        assertFalse(first.contains("1234"));
        assertTrue(PIN.check("1234", first));

        // change: the old PIN must be right
        c = Robolectric.buildActivity(PINProtectionActivity.class, toPin).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.ll_old_pin).getVisibility());
        pin(c, "4321", "5678", "5678");
        // A wrong old PIN is reported through an alert that has to be awaited, and the stored hash
        // stays unchanged.
        waitFor(() -> shownAlert() != null);
        assertEquals(app.getString(R.string.pin_not_correct), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(first, UserAccount.ccPIN(app));
        pin(c, "1234", "5678", "5678");
        waitUntilFinished(c);
        assertTrue(PIN.check("5678", UserAccount.ccPIN(app)));
        assertFalse(PIN.check("1234", UserAccount.ccPIN(app)));

        // remove: old PIN and both new fields empty
        c = Robolectric.buildActivity(PINProtectionActivity.class, toPin).setup();
        // Empty new fields, with the right old PIN, clear the stored PIN to "".
        pin(c, "5678", "", "");
        waitUntilFinished(c);
        assertEquals("", UserAccount.ccPIN(app));
    }

    @Test
    public void pinHashesAreSaltedAndChecked() throws Exception {
        String a = PIN.getSaltedHash("2468"), b = PIN.getSaltedHash("2468");
        // Two hashes of the same PIN differ because each gets its own salt, yet both verify.
        assertNotEquals(a, b);
        assertTrue(PIN.check("2468", a) && PIN.check("2468", b));
        assertFalse(PIN.check("2469", a));
        // Cutting away everything before the first colon, and keeping the colon, must make the
        // check fail.
        assertFalse(PIN.check("2468", a.substring(a.indexOf(':'))));
        assertFalse(PIN.check("2468", ""));
    }

    @Test
    public void accountDetailsFollowThePasswordPolicy() throws Exception {
        MainActivity main = startVerified(false);
        Intent toAccount = fromSettings(main, R.id.btn_account_info);
        // the server's policy 1: password optional
        ActivityController<AccountInfoActivity> c = Robolectric.buildActivity(AccountInfoActivity.class, toAccount).setup();
        assertEquals(app.getString(R.string.account_password_optional),
                ((TextView) c.get().findViewById(R.id.txt_account_password)).getText().toString());
        // Policy 1 accepts an empty password and the screen returns RESULT_OK.
        account(c, "10002", "");
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals("10002", UserAccount.accountNum(app));

        // Policy 2 requires a password: an empty one brings an alert and the screen stays open.
        MBConfig.setUseAccPassword(app, 2);
        c = Robolectric.buildActivity(AccountInfoActivity.class, toAccount).setup();
        // The saved account number is filled in when the screen reopens.
        assertEquals("10002", ((EditText) c.get().findViewById(R.id.edt_account_num)).getText().toString());
        account(c, "20500", "");
        assertEquals(app.getString(R.string.account_password_required), shadowOf(shownAlert()).getMessage().toString());
        click(shownAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(c.get().isFinishing());
        account(c, "20500", "s3cret");
        assertEquals("20500", UserAccount.accountNum(app));
        assertEquals("s3cret", UserAccount.accountPassword(app));

        // policy 0: no password field, none kept
        MBConfig.setUseAccPassword(app, 0);
        c = Robolectric.buildActivity(AccountInfoActivity.class, toAccount).setup();
        assertEquals(View.GONE, c.get().findViewById(R.id.ll_account_password).getVisibility());
        // Passing null leaves the hidden password field untouched.
        account(c, "20500", null);
        assertEquals("", UserAccount.accountPassword(app));
        // an empty number clears the account
        c = Robolectric.buildActivity(AccountInfoActivity.class, toAccount).setup();
        account(c, "", null);
        assertEquals("", UserAccount.accountNum(app));
        // policy 3: no account payment, so Settings offers no account button
        MBConfig.setUseAccPassword(app, 3);
        // The Settings tab is left and entered again, so its buttons are read after the policy
        // change.
        main.findViewById(R.id.btn_new_booking).performClick();
        idle();
        main.findViewById(R.id.btn_setting).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.btn_account_info).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_credit_card).getVisibility());
    }

    // ---- helpers ----

    private int routeId;

    /**
     * Stores a verified user and, if asked, a favourite route, then launches MainActivity and
     * accepts the licence dialog. Without a route it also declines the card prompt; callers that
     * ask for a route must answer that prompt themselves.
     */
    private MainActivity startVerified(boolean withRoute) throws Exception {
        PaymentActivityTest.verifiedUser(app);
        if (withRoute)
            routeId = PaymentActivityTest.favouriteRoute();
        final MainActivity main = launch().get();
        // Waits for login, a base rate other than -1 and the card prompt all at once, because the
        // dialogs are answered right after.
        waitFor(() -> main.checkIsLogin() && MBConfig.baseRate(main) != -1 && alertWith(R.string.ask_register_cc) != null);
        click(alertWith(R.string.eula_text), DialogInterface.BUTTON_POSITIVE);
        if (!withRoute)
            click(alertWith(R.string.ask_register_cc), DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    /** Opens the Settings tab and taps one of its payment buttons; returns the intent it starts. */
    private Intent fromSettings(MainActivity main, int button) {
        main.findViewById(R.id.btn_setting).performClick();
        // Lets the tab switch finish before the button inside it is looked up.
        idle();
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the list's add button (position -1) or a card, and opens the card screen it starts. */
    private ActivityController<CreditCardInfoActivity> startInfo(ActivityController<CreditCardListActivity> list,
            int button, int position) {
        // A negative position means tapping the add button; otherwise the button argument is
        // ignored and the card at that position is tapped.
        if (position < 0) {
            list.get().findViewById(button).performClick();
        } else {
            ListView lv = (ListView) list.get().findViewById(R.id.lv_credit_card);
            // getView builds the row that is passed as the clicked view; the row id passed is the
            // position.
            lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        }
        // Both paths start the card screen for a result; its intent is read from the shadow and
        // used to build that screen.
        Intent i = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CreditCardInfoActivity.class, i).setup();
    }

    private static void fill(ActivityController<CreditCardInfoActivity> info, String number, String expiry) {
        ((EditText) info.get().findViewById(R.id.edt_card_number)).setText(number);
        ((EditText) info.get().findViewById(R.id.edt_card_expiry)).setText(expiry);
    }

    /**
     * Fills the fields, taps save, and expects an alert with msg, which it dismisses so the screen
     * can be filled again.
     */
    private void assertRefused(ActivityController<CreditCardInfoActivity> info, String number, String expiry, int msg) {
        fill(info, number, expiry);
        info.get().findViewById(R.id.btn_save).performClick();
        AlertDialog d = shownAlert();
        assertEquals(app.getString(msg), shadowOf(d).getMessage().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Saves the card screen and hands its result back to the list, as Android does. */
    private void save(ActivityController<CreditCardListActivity> list, final ActivityController<CreditCardInfoActivity> info)
            throws Exception {
        info.get().findViewById(R.id.btn_save).performClick();
        // Saving is awaited because it waits for the dispatch reply before the screen finishes.
        waitFor(() -> info.get().isFinishing());
        // Only the result code is checked; the list picks up the change through the pause and
        // resume below.
        assertEquals(Activity.RESULT_OK, shadowOf(info.get()).getResultCode());
        info.destroy();
        list.pause().resume();
    }

    private static List<MBCreditCard> cards() {
        // Reads the cards from the app database directly rather than through the screens.
        return new MBCreditCardDBHandling(MobileBookerApp.getInstance().getDatabase()).getAllCreditCards();
    }

    /**
     * Joins the adapter items' toString values as "[a, b]"; an empty adapter gives "[]".
     */
    private static String labels(ActivityController<CreditCardListActivity> list) {
        ListView lv = (ListView) list.get().findViewById(R.id.lv_credit_card);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            sb.append(i > 0 ? ", " : "").append(lv.getAdapter().getItem(i));
        return sb.append(']').toString();
    }

    private void pin(ActivityController<PINProtectionActivity> c, String old, String pin, String confirm) {
        // A null old PIN skips that field, for when its row is hidden.
        if (old != null)
            ((EditText) c.get().findViewById(R.id.edt_old_pin)).setText(old);
        ((EditText) c.get().findViewById(R.id.edt_new_pin)).setText(pin);
        ((EditText) c.get().findViewById(R.id.edt_confirm_pin)).setText(confirm);
        c.get().findViewById(R.id.btn_save).performClick();
        // Lets the save's queued work run before the caller checks errors or alerts.
        idle();
    }

    private void waitUntilFinished(final ActivityController<? extends Activity> c) throws Exception {
        waitFor(() -> c.get().isFinishing());
        // Destroys the finished controller so the next PIN screen starts on its own.
        c.destroy();
    }

    private void account(ActivityController<AccountInfoActivity> c, String number, String password) {
        ((EditText) c.get().findViewById(R.id.edt_account_num)).setText(number);
        // A null password skips the field, for policy 0 where it is hidden.
        if (password != null)
            ((EditText) c.get().findViewById(R.id.edt_account_password)).setText(password);
        c.get().findViewById(R.id.btn_save).performClick();
        idle();
    }
}
