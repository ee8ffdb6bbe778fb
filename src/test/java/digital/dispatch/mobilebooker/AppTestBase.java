package digital.dispatch.mobilebooker;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import digital.dispatch.mobilebooker.GCM.GCMIntentService;
import stubs.server.DispatchServer;
import stubs.server.GoogleServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the device would: the stand-ins are up, the main looper is run while the
 * app waits for answers, and services that the app starts are run as Android runs them.
 */
// the JDK, not Conscrypt, does TLS for the app and the dispatch stand-in in one JVM
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        DispatchServer.start();
        GoogleServer.start();
    }

    @Before
    public void resetServers() throws Exception {
        DispatchServer.reset();
        app = RuntimeEnvironment.getApplication();
        // the device has no platform geocoder, so the map screens use the web service
        ShadowGeocoder.setIsPresent(false);
        // a new LocalBroadcastManager, as in a new process: activities that earlier tests built
        // and never destroyed (payment, map, address screens) left their push receivers in the old one
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Ends the activities that launch() started, once the SOAP answers still on their way have
     * reached them: their receivers sit in the support library's static LocalBroadcastManager,
     * which outlives the test and would answer later tests' pushes.
     */
    @After
    public void closeActivities() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("soap-"))
                && shadowOf(Looper.getMainLooper()).isIdle());
        for (ActivityController<?> controller : launched) {
            controller.close();
        }
    }

    /** Runs the main looper and started services until the condition holds (fails after 10 s). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper and every service the app has started, until nothing is left. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app through the manifest's launcher intent. */
    protected ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /** Starts the app and accepts the agreement through its dialog, as a user does. */
    protected MainActivity launchAccepted() throws Exception {
        MainActivity activity = launch().get();
        String title = app.getString(R.string.eula_title);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        idle();
        return activity;
    }

    /** The newest alert dialog that is still showing, or null. */
    protected static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
