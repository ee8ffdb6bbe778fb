/*
 * Tests SettingFragment inside MainActivity: phone registration with SMS verification against the
 * dispatch server, field checks, links and dialogs, saving changed settings, and which payment
 * buttons show for the stored parameters. view() looks up views inside the settings fragment, so
 * that fragment must have a view. click() dismisses any showing alert first, so assertMessage sees
 * only an alert the click raised. launchAccepted() or verifiedUser() sets the activity field
 * before any helper runs.
 */
package digital.dispatch.mobilebooker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import digital.dispatch.mobilebooker.UI.SettingFragment;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;
import digital.dispatch.mobilebooker.UI.payment.AccountInfoActivity;
import digital.dispatch.mobilebooker.UI.payment.CreditCardListActivity;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering and verifying the phone, and changing settings. */
public class SettingFragmentTest extends AppTestBase {

    /**
     * Set by each test before view(), type() or click() run.
     */
    private MainActivity activity;

    @Test
    public void registerAndVerifyThePhone() throws Exception {
        activity = launchAccepted();
        // Nothing is registered yet, so the settings fragment is in front. The GCM id must already
        // be stored.
        assertTrue(GCMRegistrar.getRegistrationId(app).length() >= 20);
        type(R.id.edt_userName, "Ann Lee");
        type(R.id.edt_phoneNum, "6045550101");
        click(R.id.btn_register);
        // REGISTER_WAITING turns true once the registration request has gone through. The
        // parameters (baseRate not -1) are also awaited before the verify panel is checked.
        waitFor(() -> prefs().getBoolean("REGISTER_WAITING", false) && MBConfig.baseRate(activity) != -1);
        assertEquals(View.VISIBLE, view(R.id.ll_verify).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_register).getVisibility());
        assertMessage(R.string.setting_instruction_verify);
        assertEquals("Ann Lee", UserAccount.userName(app));
        // The dispatch server keeps the SMS code it made for each number, so the test can type the
        // right one later.
        String code = DispatchServer.smsCode("6045550101");
        assertNotNull(code);

        // a wrong code: refused, nothing changes
        type(R.id.edt_sms_verify, "0000".equals(code) ? "1111" : "0000");
        // The typed code is chosen to differ from the real one, so it is always wrong.
        click(R.id.btn_verify_sms);
        waitFor(() -> shownAlert() != null);
        assertMessage(R.string.err_msg_verify_code);
        // A refused code leaves REGISTER_DONE false and keeps the verify panel open.
        assertFalse(prefs().getBoolean("REGISTER_DONE", false));
        assertEquals(View.VISIBLE, view(R.id.ll_verify).getVisibility());

        type(R.id.edt_sms_verify, code);
        click(R.id.btn_verify_sms);
        // The right code sets REGISTER_DONE. The waits that follow also require REGISTER_WAITING
        // to be cleared.
        waitFor(() -> prefs().getBoolean("REGISTER_DONE", false));
        // verified: the login (RegDev) goes through and the user lands on New Booking
        waitFor(() -> activity.checkIsLogin());
        assertFalse(prefs().getBoolean("REGISTER_WAITING", true));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("new_booking"));
        // The New Booking tab text turns WhiteSmoke once that fragment is in front.
        assertEquals(app.getColor(R.color.WhiteSmoke), ((Button) activity.findViewById(R.id.btn_new_booking)).getCurrentTextColor());
        // first login with card payment on and no card: the app offers to register one
        assertMessage(R.string.ask_register_cc);
    }

    @Test
    public void fieldChecksStopRegistration() throws Exception {
        // REGISTER_WAITING makes the verify panel show, and its request-again button runs the same
        // field checks as registration.
        prefs().edit().putBoolean("REGISTER_WAITING", true).commit();
        // parameters as a former start stored them (the settings view reads them when created)
        MBConfig.setCCPayEnable(app, true);
        // Card payment on and a password setting of 1 make both payment buttons present, so they
        // can be pressed below.
        MBConfig.setUseAccPassword(app, 1);
        activity = launchAccepted();
        // Each row holds: name, phone, the string id of the expected alert, the expected name
        // error and the expected phone error (null for none). The 40-character name exceeds the
        // limit of 39, the 16-digit number exceeds the limit of 15, "12345" is too short, and a
        // letter in the phone only raises the numeric-only alert.
        Object[][] cases = {
                {"", "6045550101", R.string.setting_invalid_name, app.getString(R.string.setting_usr_name_empty), null},
                {"Ann Lee Ann Lee Ann Lee Ann Lee Ann Leeo", "6045550101", R.string.setting_invalid_name,
                        app.getString(R.string.setting_usr_name_too_long) + " 39 " + app.getString(R.string.setting_usr_name_characters), null},
                {"O'Neil", "6045550101", R.string.setting_invalid_name, app.getString(R.string.setting_usr_name_invalid_chracter), null},
                {"Ann", "12345", R.string.setting_invalid_phone, null, app.getString(R.string.setting_phone_too_short)},
                {"Ann", "6045550101234567", R.string.setting_invalid_phone, null,
                        app.getString(R.string.setting_phone_too_long) + " 15 " + app.getString(R.string.setting_phone_digits)},
                {"Ann", "604555010a", R.string.setting_numeric_only_phone, null, null},
        };
        for (Object[] c : cases) {
            type(R.id.edt_userName, (String) c[0]);
            type(R.id.edt_phoneNum, (String) c[1]);
            // The field errors are expected right after the text is set, before any button is
            // pressed.
            assertEquals(c[3], error(R.id.edt_userName));
            assertEquals(c[4], error(R.id.edt_phoneNum));
            click(R.id.btn_request_again);
            assertMessage((Integer) c[2]);
            // No SMS code exists for the refused number, so no request reached the server.
            assertNull(DispatchServer.smsCode((String) c[1]));
        }
        // valid fields but no code
        type(R.id.edt_userName, "Ann");
        type(R.id.edt_phoneNum, "6045550101");
        click(R.id.btn_verify_sms);
        // Verifying with an empty code only puts an error on the code field.
        assertEquals(app.getString(R.string.setting_usr_sms_empty), error(R.id.edt_sms_verify));
        // payment screens need a saved user first
        click(R.id.btn_credit_card);
        assertMessage(R.string.setting_inst_not_setup_cc);
        click(R.id.btn_account_info);
        assertMessage(R.string.setting_inst_not_setup_acc);
        // Without a saved user, the card and account buttons only show alerts and start no
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void changeSettings() throws Exception {
        verifiedUser();
        assertEquals(View.VISIBLE, view(R.id.btn_save_setting).getVisibility());
        // the server's parameters (card payment on, account with optional password) show both
        assertEquals(View.VISIBLE, view(R.id.btn_credit_card).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_account_info).getVisibility());
        click(R.id.btn_credit_card);
        // assertStarted takes the next started intent off the queue, so each click is checked in
        // turn.
        assertStarted(CreditCardListActivity.class.getName(), null);
        click(R.id.btn_account_info);
        assertStarted(AccountInfoActivity.class.getName(), null);
        click(R.id.txt_ip);
        assertStarted(Intent.ACTION_VIEW, "http://www.northwind-cab.example/");
        click(R.id.txt_terms_of_use);
        assertStarted(Intent.ACTION_VIEW, app.getString(R.string.google_terms_of_use_url));
        click(R.id.txt_email);
        // The email action is wrapped in a chooser. The actual send intent is its EXTRA_INTENT.
        Intent send = assertStarted(Intent.ACTION_CHOOSER, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@northwind-cab.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(R.id.txt_privacy_policy);
        String policy = shadowOf(shownAlert()).getMessage().toString();
        assertTrue(policy.startsWith(app.getString(R.string.app_name) + " is provided by Northwind Cab Company."));
        ActionBar bar = (ActionBar) view(R.id.settings_actionbar);
        shownAlert().dismiss();
        ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(0).performClick();
        assertEquals("Northwind Cab Company\n\n(555) 010-0199\n\nhttp://www.northwind-cab.example/",
                shadowOf(shownAlert()).getMessage().toString());
        // The negative button of the contact alert places a call.
        shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The phone number is percent-encoded in the tel: data, so the space becomes %20.
        assertStarted(Intent.ACTION_CALL, "tel:(555)%20010-0199");

        click(R.id.btn_save_setting);
        // Saving with nothing changed only says the settings are already saved.
        assertMessage(R.string.setting_already_saved);
        // a new name only: saved without verification, then the app logs in again
        type(R.id.edt_userName, "Ann Smith");
        click(R.id.btn_save_setting);
        // A change to the name alone shows a summary of name and phone. The first argument is
        // ignored by assertMessage, so 0 is passed.
        assertMessage(0, app.getString(R.string.name) + " Ann Smith\n" + app.getString(R.string.phone) + " 6045550101");
        assertEquals("Ann Smith", UserAccount.userName(app));
        // Cleared so the wait sees only the toast from the login that follows OK.
        ShadowToast.reset();
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.reg_device_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs().getBoolean("REGISTER_DONE", false));

        // a new phone number needs verification again
        type(R.id.edt_phoneNum, "6045550102");
        // A new number cannot be saved directly: the server makes a new SMS code and the verify
        // panel opens again.
        click(R.id.btn_save_setting);
        waitFor(() -> prefs().getBoolean("REGISTER_WAITING", false));
        // Changing the phone clears REGISTER_DONE and sets REGISTER_WAITING.
        assertFalse(prefs().getBoolean("REGISTER_DONE", true));
        assertEquals(View.VISIBLE, view(R.id.ll_verify).getVisibility());
        assertNotNull(DispatchServer.smsCode("6045550102"));
    }

    @Test
    public void paymentButtonsFollowParameters() throws Exception {
        verifiedUser();
        // {useAccountPassword, card payment on, account shown, card shown}: 3 = no account, -1 = none fetched
        int[][] cases = {{3, 1, 0, 1}, {-1, 0, 0, 0}, {0, 0, 1, 0}};
        // Each row first switches to New Booking and stores the parameters. It then opens Settings
        // again so the fragment reads them anew.
        for (int[] c : cases) {
            activity.findViewById(R.id.btn_new_booking).performClick();
            idle();
            MBConfig.setUseAccPassword(app, c[0]);
            MBConfig.setCCPayEnable(app, c[1] == 1);
            activity.findViewById(R.id.btn_setting).performClick();
            idle();
            assertEquals(c[2] == 1, view(R.id.btn_account_info).getVisibility() == View.VISIBLE);
            assertEquals(c[3] == 1, view(R.id.btn_credit_card).getVisibility() == View.VISIBLE);
            // The payment heading shows whenever at least one of the two buttons shows.
            assertEquals(c[2] + c[3] > 0, view(R.id.payment_methods_text).getVisibility() == View.VISIBLE);
        }
    }

    /** A verified user starts on New Booking and opens the Settings tab once the parameters are in. */
    private void verifiedUser() throws Exception {
        prefs().edit().putBoolean("REGISTER_DONE", true).commit();
        UserAccount.setUserName(app, "Ann Lee");
        UserAccount.setPhoneNum(app, "6045550101");
        activity = launch().get();
        // Both the parameter fetch and the login must finish before the dialogs are answered.
        waitFor(() -> MBConfig.baseRate(activity) != -1 && activity.checkIsLogin());
        // accept the agreement; say no to the offer to register a card (shown in either order)
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                // Positive goes to the agreement and negative to the card offer, whichever shows
                // first.
                boolean eula = app.getString(R.string.eula_title).equals(shadowOf((AlertDialog) d).getTitle().toString());
                ((AlertDialog) d).getButton(eula ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        // Opens the Settings tab so view() has a fragment view to search.
        activity.findViewById(R.id.btn_setting).performClick();
        idle();
    }

    private Intent assertStarted(String actionOrClass, String data) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        // Compares the component's class name when the intent names one, otherwise its action. The
        // data string must match as well, and is null when absent.
        assertEquals(actionOrClass, started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        assertEquals(data, started.getDataString());
        return started;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("mobile_booker", 0);
    }

    private View view(int id) {
        SettingFragment settings = activity.getSettingFragment();
        // Throws NullPointerException when the settings fragment has no view.
        return settings.getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String error(int id) {
        CharSequence error = ((EditText) view(id)).getError();
        // Returns null when the field has no error, so an assertEquals against null means no error
        // is expected.
        return error == null ? null : error.toString();
    }

    private void click(int id) {
        // Dismissing any open alert first means a later shownAlert() can only return an alert
        // raised by this click.
        AlertDialog open = shownAlert();
        if (open != null) {
            open.dismiss();
        }
        view(id).performClick();
        idle();
    }

    private void assertMessage(int stringId) {
        // The expected text is the string resource itself.
        assertMessage(stringId, app.getString(stringId));
    }

    private void assertMessage(int unused, String message) {
        AlertDialog alert = shownAlert();
        assertNotNull(alert);
        // Only the message is compared. The title is not checked.
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }
}
