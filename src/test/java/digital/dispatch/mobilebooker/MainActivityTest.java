/*
 * Checks how MainActivity starts through launch(): the agreement dialog, the fragment that the
 * REGISTER_DONE preference selects, the parameter fetch that sets MBConfig.baseRate, and a login
 * reply that arrives after the activity has stopped.
 */
package digital.dispatch.mobilebooker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Starting the app. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void freshStartShowsAgreementOverSettingsAndFetchesParameters() throws Exception {
        final MainActivity activity = launch().get();
        AlertDialog eula = shownAlert();
        assertNotNull(eula);
        assertEquals(app.getString(R.string.eula_title), shadowTitle(eula));
        // With no REGISTER_DONE stored, the settings fragment lies under the agreement and the
        // settings tab text is WhiteSmoke.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("settings"));
        waitFor(() -> MBConfig.baseRate(activity) != -1);
        assertEquals(app.getColor(R.color.WhiteSmoke), ((Button) activity.findViewById(R.id.btn_setting)).getCurrentTextColor());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        // accepted once: a new start shows no agreement
        launch();
        // A second launch builds a new activity. The earlier acceptance is remembered, so no alert
        // shows.
        assertNull(shownAlert());
    }

    @Test
    public void decliningTheAgreementClosesTheApp() throws Exception {
        MainActivity activity = launch().get();
        shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining the agreement is expected to finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void verifiedUserStartsOnNewBooking() throws Exception {
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        MainActivity activity = launchAccepted();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("new_booking"));
        assertNotEquals(-1, MBConfig.baseRate(activity));
    }

    @Test
    public void loginAnswerAfterTheUserLeftIsTaken() throws Exception {
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        UserAccount.setUserName(app, "Ann Lee");
        UserAccount.setPhoneNum(app, "6045550123");
        // the device has its GCM id, so the start logs in at once
        GCMRegistrar.register(app, FlavorConfig.SENDER_ID);
        // Runs what register posted, so the id is stored before the activity starts.
        idle();
        ActivityController<MainActivity> c;
        // the dispatcher answers only after the user has left the app
        synchronized (DispatchServer.start()) {
            c = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            c.pause().stop().saveInstanceState(new Bundle());
        }
        waitFor(c.get()::checkIsLogin);
        // Destroyed by hand because the controller was not built through launch().
        c.destroy();
    }

    private static String shadowTitle(AlertDialog dialog) {
        // Fully qualified because this file has no static import of shadowOf.
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }
}
