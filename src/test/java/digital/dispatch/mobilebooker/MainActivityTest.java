package digital.dispatch.mobilebooker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1: starting the app. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void freshStartShowsAgreementOverSettingsAndFetchesParameters() throws Exception {
        final MainActivity activity = launch().get();
        AlertDialog eula = shownAlert();
        assertNotNull(eula);
        assertEquals(app.getString(R.string.eula_title), shadowTitle(eula));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("settings"));
        waitFor(() -> MBConfig.baseRate(activity) != -1);
        assertEquals(app.getColor(R.color.WhiteSmoke), ((Button) activity.findViewById(R.id.btn_setting)).getCurrentTextColor());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        // accepted once: a new start shows no agreement
        launch();
        assertNull(shownAlert());
    }

    @Test
    public void decliningTheAgreementClosesTheApp() throws Exception {
        MainActivity activity = launch().get();
        shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void verifiedUserStartsOnNewBooking() throws Exception {
        app.getSharedPreferences("mobile_booker", 0).edit().putBoolean("REGISTER_DONE", true).commit();
        MainActivity activity = launchAccepted();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("new_booking"));
        assertNotEquals(-1, MBConfig.baseRate(activity));
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }
}
