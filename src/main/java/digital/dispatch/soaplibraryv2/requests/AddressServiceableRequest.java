/*
 * Request subclass for the AddressServiceable call. The setters put named fields for the Request
 * base to send, and deliver wraps the result element in an AddressServiceableResponse. Status 0
 * goes to onResponseReady, and any other status goes to onErrorResponse with the whole response.
 */
package digital.dispatch.soaplibraryv2.requests;

import org.w3c.dom.Element;

import digital.dispatch.soaplibraryv2.responses.AddressServiceableResponse;
import digital.dispatch.soaplibraryv2.responses.ResponseWrapper;

/** Asks whether a position is inside the service area; outside is an error answer. */
public class AddressServiceableRequest extends Request {

    public interface AddressServiceableResponseListener {
        void onResponseReady(AddressServiceableResponse response);

        void onErrorResponse(ResponseWrapper response);
    }

    /**
     * Receives exactly one of its two callbacks for each delivered result.
     */
    private final AddressServiceableResponseListener listener;

    public AddressServiceableRequest(AddressServiceableResponseListener listener,
            IRequestTimerListener timerListener) {
        super("AddressServiceable", timerListener);
        this.listener = listener;
    }

    public void setLatitude(String value) {
        put("latitude", value);
    }

    public void setLongitude(String value) {
        put("longitude", value);
    }

    public void setSystemID(String value) {
        put("systemID", value);
    }

    public void setSystemPassword(String value) {
        put("systemPassword", value);
    }

    public void setTaxiCompanyID(String value) {
        put("taxiCompanyID", value);
    }

    @Override
    protected void deliver(Element result) {
        AddressServiceableResponse r = new AddressServiceableResponse(result);
        // Only status 0 counts as success; every other value, negative ones included, goes to the
        // error callback.
        if (r.getStatus() == 0) listener.onResponseReady(r);
        else listener.onErrorResponse(r);
    }
}
