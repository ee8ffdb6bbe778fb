/*
 * Drives the SOAP request classes against DispatchServer the way the screens do. Each test sets a
 * request's fields, calls sendRequest with the namespace and URL, and waits until a Calls object
 * records a callback. Calls serves as both the response listener and the timer listener, and it
 * notes every result, every progress value and whether all of them arrived on the main looper. One
 * test lowers the static Request.timeoutSeconds and restores it in finally, since it is shared by
 * all requests.
 */
package digital.dispatch.soaplibraryv2;

import android.os.Looper;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import digital.dispatch.mobilebooker.AppTestBase;
import digital.dispatch.mobilebooker.FlavorConfig;
import digital.dispatch.mobilebooker.MBConfig;
import digital.dispatch.mobilebooker.MBDefinition;
import digital.dispatch.mobilebooker.MainActivity;
import digital.dispatch.soaplibraryv2.requests.BookJobRequest;
import digital.dispatch.soaplibraryv2.requests.RecallJobsRequest;
import digital.dispatch.soaplibraryv2.requests.Request;
import digital.dispatch.soaplibraryv2.responses.BookJobResponse;
import digital.dispatch.soaplibraryv2.responses.JobItem;
import digital.dispatch.soaplibraryv2.responses.RecallJobsResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;
import stubs.server.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The maker's SOAP library against the dispatch stand-in, as the screens call it. */
public class RequestTest extends AppTestBase {

    @Test
    public void eachStatusReachesItsCallbackOnTheMainThread() throws Exception {
        // The first booking gets trip id 101, and the recall test's later bookings are counted
        // from it.
        Calls ok = book("6045550100", "47.64");
        assertEquals(Arrays.asList("ready"), ok.results);
        // The last progress value is 100 once the answer is in.
        assertEquals(100, (int) ok.progress.get(ok.progress.size() - 1));
        BookJobResponse booked = (BookJobResponse) ok.response;
        assertEquals(101, booked.getTRID());
        assertEquals(1, booked.GetList().length);
        assertTrue(ok.onMain);

        // BookingDetailFragment reads status 3 first, then the error code
        ResponseWrapper blocked = (ResponseWrapper) book("6045550199", "47.64").response;
        // The phone number 6045550199 gets status 1 with error 41. A pickup latitude of 48.00 gets
        // status 3 instead.
        assertEquals(1, blocked.getStatus());
        assertEquals(41, blocked.getErrCode());
        assertEquals(3, ((ResponseWrapper) book("6045550100", "48.00").response).getStatus());

        // Unknown system id 998 comes back through the string error callback, recorded as "error "
        // plus the text.
        Calls refused = recall("101", "998");
        assertEquals(Arrays.asList("error invalid system ID"), refused.results);
        assertTrue(refused.onMain);
    }

    @Test
    public void noAnswerEndsInOnError() throws Exception {
        // a host that refuses the connection
        Calls refused = new Calls();
        // Port 1 on that host is used as a refused connection, which ends in onError with no
        // response object.
        new RecallJobsRequest(refused, refused).sendRequest(MBDefinition.NAME_SPACE, "https://mb.booking.example:1/service.asmx");
        waitFor(() -> !refused.results.isEmpty());
        assertEquals(Arrays.asList("no answer"), refused.results);
        // Progress still reaches 100 after a failure.
        assertEquals(100, (int) refused.progress.get(refused.progress.size() - 1));
        assertTrue(refused.onMain);

        // stopped progress (the caller was cancelled): the failure is not reported
        Calls cancelled = new Calls();
        RecallJobsRequest req = new RecallJobsRequest(cancelled, cancelled);
        req.sendRequest(MBDefinition.NAME_SPACE, "https://mb.booking.example:1/service.asmx");
        // Cancelling right after sending, then sleeping and idling, gives the failure time to
        // arrive, yet nothing is recorded.
        req.cancelProgress();
        Thread.sleep(500);
        idle();
        assertTrue(cancelled.results.isEmpty());

        // a host that takes the connection and never answers: the timer gives up
        String host = System.getProperty("stubs.address", "127.0.0.1");
        int saved = Request.timeoutSeconds;
        // Port 0 picks a free port. The socket accepts connections with a backlog of 5 but never
        // reads or answers.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName(host))) {
            // With a 4-second limit, progress arrives as 0, 25, 50, 75 within 3 seconds of
            // main-looper time, then 100 and onError at 4.
            Request.timeoutSeconds = 4;
            Calls late = new Calls();
            new RecallJobsRequest(late, late).sendRequest(MBDefinition.NAME_SPACE,
                    "https://" + host + ":" + silent.getLocalPort() + "/service.asmx");
            // idleFor advances Robolectric's clock for the main looper, so the timer runs without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(Arrays.asList(0, 25, 50, 75), late.progress);
            assertTrue(late.results.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(Arrays.asList("no answer"), late.results);
            assertEquals(100, (int) late.progress.get(4));
        } finally {
            // The static is shared, so it is restored even when an assertion fails.
            Request.timeoutSeconds = saved;
        }
    }

    @Test
    public void recallParsesEveryJob() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three bookings become trips 101, 102 and 103.
            book("6045550100", "47.64");
        }
        DispatchServer.accept(102, "42", 47.65, -101.25);
        DispatchServer.complete(103);
        // Trip 555 does not exist and is left out, so three jobs come back in request order.
        RecallJobsResponse r = (RecallJobsResponse) recall("101,102,103,555", "999").response;
        JobItem[] jobs = r.GetList();
        assertEquals(3, jobs.length);
        assertEquals("101", jobs[0].taxi_ride_id);
        assertEquals("1", jobs[0].tripStatusUniformCode);
        // Fields dispatch has no value for arrive as empty strings, not null.
        assertEquals("", jobs[0].dispatchedCar);
        assertEquals("", jobs[0].jobEndDateTime);
        assertFalse(jobs[0].bookingDateTime.isEmpty());
        // Trip 102, accepted with car 42, carries the car's position; trip 103, completed, has
        // code 5 with detail 2 and an end time.
        assertEquals("3", jobs[1].tripStatusUniformCode);
        assertEquals("42", jobs[1].dispatchedCar);
        assertEquals(47.65, Double.parseDouble(jobs[1].carLatitude), 1e-9);
        assertEquals(-101.25, Double.parseDouble(jobs[1].carLongitude), 1e-9);
        assertEquals("5", jobs[2].tripStatusUniformCode);
        assertEquals("2", jobs[2].detailTripStatusUniformCode);
        assertFalse(jobs[2].jobEndDateTime.isEmpty());
        assertEquals("", jobs[2].redispatchJobID);
    }

    @Test
    public void startStoresEveryParameter() throws Exception {
        // MainActivityTest checks the base rate; these are the other kinds of values
        MainActivity a = launch().get();
        // A baseRate of -1 means the parameters are not stored yet.
        waitFor(() -> MBConfig.baseRate(a) != -1);
        assertEquals(185, MBConfig.ratePerDist(a));
        assertEquals(1, MBConfig.useAccountPassword(a));
        assertEquals(15, MBConfig.tip1Btn(a));
        assertTrue(MBConfig.ccPayEnable(a));
        assertTrue(MBConfig.geofencingEnabled(a));
        assertFalse(MBConfig.multiPayAllow(a));
    }

    /** Books as BookingDetailFragment's BookJobTask does and waits for the outcome. */
    private Calls book(String phone, String lat) throws Exception {
        // The fields match BookJobTask's, with system id 999 and two attributes; phone and
        // latitude pick the outcome in DispatchServer.
        Calls c = new Calls();
        BookJobRequest req = new BookJobRequest(c, c);
        req.setSysID("999");
        req.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
        req.setReqType("1");
        req.setPhoneNum(phone);
        req.setPassengerName("Ann");
        req.setPickupHouseNum("12");
        req.setPickUpStreetName("Elm St");
        req.setPickUpLatitude(lat);
        req.setPickUpLongitude("-101.29");
        req.setAttributeList(Arrays.asList("PET", "VAN"));
        return send(req, c);
    }

    /**
     * Criteria "10" with a comma-separated job list; the sysID is a parameter so the refusal case
     * can pass 998.
     */
    private Calls recall(String jobs, String sysID) throws Exception {
        Calls c = new Calls();
        RecallJobsRequest req = new RecallJobsRequest(c, c);
        req.setSysID(sysID);
        req.setTaxiCompanyID(FlavorConfig.TAXI_COMPANY_ID);
        req.setCriteria("10");
        req.setJobList(jobs);
        return send(req, c);
    }

    private Calls send(Request req, Calls c) throws Exception {
        // The wait holds on results only; progress may still be arriving when it returns.
        req.sendRequest(MBDefinition.NAME_SPACE, FlavorConfig.URL);
        waitFor(() -> !c.results.isEmpty());
        return c;
    }

    /** Records the callbacks, the progress and whether all came on the main thread. */
    private static class Calls implements BookJobRequest.IBookJobResponseListener,
            RecallJobsRequest.IRecallJobsResponseListener, Request.IRequestTimerListener {
        final List<String> results = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        Object response;
        /**
         * This starts true and is ANDed on each callback, so one call off the main looper leaves
         * it false.
         */
        boolean onMain = true;

        private void call(String what, Object r) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            results.add(what);
            // Only the last response is kept.
            response = r;
        }

        public void onResponseReady(BookJobResponse r) { call("ready", r); }
        public void onErrorResponse(ResponseWrapper r) { call("error", r); }
        public void onResponseReady(RecallJobsResponse r) { call("ready", r); }
        /**
         * The string error keeps its text both in the result and as the response.
         */
        public void onErrorResponse(String s) { call("error " + s, s); }
        public void onError() { call("no answer", null); }

        public void onProgressUpdate(int p) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            progress.add(p);
        }
    }
}
